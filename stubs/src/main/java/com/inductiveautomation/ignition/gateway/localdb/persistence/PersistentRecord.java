// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public abstract class PersistentRecord extends SRecordInstance {
    public abstract RecordMeta<?> getMeta();

    public void setLong(SFieldMeta field, Long value) { setObject(field, value); }
    public void setInt(SFieldMeta field, Integer value) { setObject(field, value); }
    public Long getLong(SFieldMeta field) { return (Long) getObject(field); }
    public Integer getInt(SFieldMeta field) { return (Integer) getObject(field); }
    public String getString(SFieldMeta field) { return (String) getObject(field); }
}
