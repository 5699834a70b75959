// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;

public class StringField extends SFieldMeta {
    public StringField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name);
    }

    public StringField setDefault(String value) {
        defaultValue = value;
        return this;
    }

    @Override
    public Object parse(String text) {
        return text;
    }
}
