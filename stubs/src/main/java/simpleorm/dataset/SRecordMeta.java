// Stand-in for the simpleorm classes of the Ignition 8.1 SDK, not their code: only the members the module calls.
package simpleorm.dataset;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A record type: its class, table name and fields. */
public class SRecordMeta<T extends SRecordInstance> {
    private final Class<T> recordClass;
    private final String tableName;
    private final List<SFieldMeta> fields = new CopyOnWriteArrayList<>();

    public SRecordMeta(Class<T> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    public Class<T> getRecordClass() { return recordClass; }
    public String getTableName() { return tableName; }
    public List<SFieldMeta> getFields() { return fields; }
}
