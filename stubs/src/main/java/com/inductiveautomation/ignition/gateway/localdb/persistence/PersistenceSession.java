// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public interface PersistenceSession {
    <T extends SRecordInstance> List<T> query(SQuery<T> query);

    void close();
}
