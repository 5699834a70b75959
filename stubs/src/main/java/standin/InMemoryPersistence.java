// Stand-in for the Ignition 8.1 gateway's internal database, not its code: records kept in memory by type and id.
package standin;

import com.inductiveautomation.ignition.gateway.localdb.SchemaUpdater;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;

public class InMemoryPersistence implements PersistenceInterface, SchemaUpdater {
    private final Map<SRecordMeta<?>, Map<Object, SRecordInstance>> tables = new ConcurrentHashMap<>();

    @Override
    public void updatePersistentRecords(RecordMeta<?>... metas) {
        for (RecordMeta<?> meta : metas) {
            tables.putIfAbsent(meta, new ConcurrentHashMap<>());
        }
    }

    private Map<Object, SRecordInstance> table(SRecordMeta<?> meta) {
        Map<Object, SRecordInstance> table = tables.get(meta);
        if (table == null) {
            throw new IllegalStateException("No table " + meta.getTableName() + ": its records were never registered");
        }
        return table;
    }

    @Override
    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta) {
        try {
            T record = meta.getRecordClass().getDeclaredConstructor().newInstance();
            for (SFieldMeta field : meta.getFields()) {
                record.setObject(field, field.getDefault());
            }
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + meta.getTableName(), e);
        }
    }

    @Override
    public <T extends PersistentRecord> T find(RecordMeta<T> meta, Object id) {
        return meta.getRecordClass().cast(table(meta).get(id));
    }

    @Override
    public void save(PersistentRecord record) {
        // No id is generated here: the record is stored under whatever id it already holds, while
        // the gateway's database assigns a new record's identity when it is saved.
        SFieldMeta id = record.getMeta().getFields().stream()
                .filter(IdentityField.class::isInstance).findFirst().orElseThrow();
        table(record.getMeta()).put(record.getObject(id), record);
    }

    @Override
    public PersistenceSession getSession() {
        return new PersistenceSession() {
            @Override
            public <T extends SRecordInstance> List<T> query(SQuery<T> query) {
                List<T> result = new ArrayList<>();
                table(query.getMeta()).values().forEach(record -> result.add(query.getMeta().getRecordClass().cast(record)));
                return result;
            }

            @Override
            public void close() {
            }
        };
    }
}
