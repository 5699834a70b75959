// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.components;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.inductiveautomation.ignition.gateway.web.models.LenientResourceModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.Map;

import org.apache.wicket.Application;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

/** Edits the fields that have a form meta, of each record given, and saves them through the persistence. */
public abstract class RecordEditForm extends ConfigPanel {
    private final IModel<String> title;
    private final SRecordInstance[] records;

    /**
     * configPage and returnPanel go unused here; the SDK form goes back to returnPanel after a
     * save.
     */
    protected RecordEditForm(IConfigPage configPage, ConfigPanel returnPanel, IModel<String> title, SRecordInstance[] records) {
        this.title = title;
        this.records = records;
    }

    @Override
    public String render() {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(Strings.escapeMarkup(title.getObject()))
                .append("</h1><form method=\"post\">");
        for (SRecordInstance instance : records) {
            PersistentRecord record = (PersistentRecord) instance;
            html.append("<h2>").append(Strings.escapeMarkup(new LenientResourceModel(record.getMeta().getNounKey()).getObject())).append("</h2>");
            for (SFieldMeta field : record.getMeta().getFields()) {
                if (!field.hasFormMeta()) {
                    continue;
                }
                boolean password = isPassword(field);
                Object value = record.getObject(field);
                html.append("<p><label>").append(Strings.escapeMarkup(new LenientResourceModel(field.getFormMeta().getFieldNameKey()).getObject()))
                        .append(" <input name=\"").append(field.getFieldName())
                        .append(password ? "\" type=\"password\" value=\"" : "\" value=\"")
                        .append(password || value == null ? "" : Strings.escapeMarkup(value.toString()))
                        .append("\"></label></p>");
            }
        }
        return html.append("<button type=\"submit\">Save</button></form></body></html>").toString();
    }

    /** A password left empty keeps its value. */
    @Override
    public void submit(Map<String, String[]> parameters) {
        for (SRecordInstance instance : records) {
            PersistentRecord record = (PersistentRecord) instance;
            for (SFieldMeta field : record.getMeta().getFields()) {
                String[] sent = parameters.get(field.getFieldName());
                if (!field.hasFormMeta() || sent == null || (sent[0].isEmpty() && isPassword(field))) {
                    continue;
                }
                // Nothing is validated first: mandatory flags are not enforced, and text that
                // parse cannot read, such as letters or an empty box for an int field, throws
                // rather than giving a form error.
                record.setObject(field, field.parse(sent[0]));
            }
            ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().save(record);
        }
    }

    private static boolean isPassword(SFieldMeta field) {
        return field.getFormMeta().getEditorSource() instanceof PasswordEditorSource;
    }
}
