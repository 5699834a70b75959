// Stand-in for the simpleorm classes of the Ignition 8.1 SDK, not their code: only the members the module calls.
package simpleorm.dataset;

/** A query for all records of one type. */
public class SQuery<T extends SRecordInstance> {
    private final SRecordMeta<T> meta;

    public SQuery(SRecordMeta<T> meta) {
        this.meta = meta;
    }

    public SRecordMeta<T> getMeta() {
        return meta;
    }
}
