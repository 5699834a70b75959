// Stand-in for the simpleorm classes of the Ignition 8.1 SDK, not their code: only the members the module calls.
package simpleorm.dataset;

import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;

/** A field of a record type; it adds itself to its record meta. */
public abstract class SFieldMeta {
    private final String fieldName;
    protected Object defaultValue;
    private FormMeta formMeta;

    protected SFieldMeta(SRecordMeta<?> meta, String fieldName) {
        this.fieldName = fieldName;
        meta.getFields().add(this);
    }

    public String getFieldName() { return fieldName; }
    public Object getDefault() { return defaultValue; }

    /** The field's value from its text in a form. */
    public abstract Object parse(String text);

    public FormMeta getFormMeta() {
        if (formMeta == null) {
            formMeta = new FormMeta();
        }
        return formMeta;
    }

    /** Whether the field is shown on record forms, that is, whether it has a form meta. */
    public boolean hasFormMeta() {
        return formMeta != null;
    }
}
