// Stand-in for the simpleorm classes of the Ignition 8.1 SDK, not their code: only the members the module calls.
package simpleorm.dataset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One record: its values by field. */
public abstract class SRecordInstance {
    private final Map<SFieldMeta, Object> values = new ConcurrentHashMap<>();

    public Object getObject(SFieldMeta field) {
        return values.get(field);
    }

    public void setObject(SFieldMeta field, Object value) {
        if (value == null) {
            values.remove(field);
        } else {
            values.put(field, value);
        }
    }
}
