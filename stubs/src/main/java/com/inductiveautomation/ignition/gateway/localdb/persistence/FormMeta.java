// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import com.inductiveautomation.ignition.gateway.web.components.editors.IEditorSource;

/** How a field shows on a record form. */
public class FormMeta {
    private String fieldNameKey;
    private IEditorSource editorSource;

    public FormMeta setCategory(String categoryKey, int order) {
        return this;
    }

    public FormMeta setFieldNameKey(String fieldNameKey) {
        this.fieldNameKey = fieldNameKey;
        return this;
    }

    public FormMeta setEditorSource(IEditorSource editorSource) {
        this.editorSource = editorSource;
        return this;
    }

    public FormMeta setShowDefault(boolean showDefault) {
        return this;
    }

    public String getFieldNameKey() { return fieldNameKey; }
    public IEditorSource getEditorSource() { return editorSource; }
}
