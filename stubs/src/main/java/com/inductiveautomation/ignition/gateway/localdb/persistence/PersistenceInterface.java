// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

public interface PersistenceInterface {
    /** A new record with its fields' defaults, not yet saved. */
    <T extends PersistentRecord> T createNew(RecordMeta<T> meta);

    /** The record with that id, or null. */
    <T extends PersistentRecord> T find(RecordMeta<T> meta, Object id);

    void save(PersistentRecord record);

    PersistenceSession getSession();
}
