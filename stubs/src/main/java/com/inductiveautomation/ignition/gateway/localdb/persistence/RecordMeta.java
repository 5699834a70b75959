// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SRecordMeta;

public class RecordMeta<T extends PersistentRecord> extends SRecordMeta<T> {
    private String nounKey;

    public RecordMeta(Class<T> recordClass, String tableName) {
        super(recordClass, tableName);
    }

    public RecordMeta<T> setNounKey(String nounKey) {
        this.nounKey = nounKey;
        return this;
    }

    public RecordMeta<T> setNounPluralKey(String nounPluralKey) {
        return this;
    }

    public String getNounKey() {
        return nounKey;
    }
}
