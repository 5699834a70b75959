// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

/** The record's id, a long under the name "Id". */
public class IdentityField extends LongField {
    public IdentityField(RecordMeta<?> meta) {
        super(meta, "Id");
    }
}
