// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

/** A string field kept encoded in the gateway's database; this in-memory stand-in keeps it as it is. */
public class EncodedStringField extends StringField {
    public EncodedStringField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    @Override
    public EncodedStringField setDefault(String value) {
        super.setDefault(value);
        return this;
    }
}
