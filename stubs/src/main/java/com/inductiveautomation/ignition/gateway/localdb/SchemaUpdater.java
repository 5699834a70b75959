// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb;

import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

import java.sql.SQLException;

public interface SchemaUpdater {
    /** Makes the tables for these record types, where they are missing. */
    void updatePersistentRecords(RecordMeta<?>... metas) throws SQLException;
}
