/*
 * Defines the persisted gateway settings row for the module: four ports, a screenshot interval, a
 * certificate file path and an encoded password, stored through Ignition's local persistence layer
 * and described by META. Each field descriptor registers itself against META when the class loads.
 * The static block then attaches form metadata: localized group names with ordering values, field
 * label keys, and text or password editors. Typed getters and setters read and write columns by
 * passing the shared descriptors to PersistentRecord's accessors.
 */
package com.dorravo.sessionshadow.gateway.records;

import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EncodedStringField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IntField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;
import com.inductiveautomation.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.inductiveautomation.ignition.gateway.web.components.editors.TextFieldEditorSource;

import java.io.File;

import simpleorm.dataset.SFieldFlags;

public class SessionSettingsRecord extends PersistentRecord {
    /**
     * Binds the class to the table name and localized noun keys; static fields initialize in
     * textual order, so this must stay above every field that takes META.
     */
    public static final RecordMeta<SessionSettingsRecord> META =
            new RecordMeta<>(SessionSettingsRecord.class, "SessionSettingsRecord")
                    .setNounKey("SessionSettingsRecord.Noun")
                    .setNounPluralKey("SessionSettingsRecord.Noun.Plural");

    /**
     * Primary key column; ShadowSettingsPage loads the row whose id is 0.
     */
    public static final IdentityField Id = new IdentityField(META);
    //settings categories
    static final Category GeneralConfig = new Category("SessionShadow.SettingsRecord.Category.General", 1000);
    static final Category NetworkConfig = new Category("SessionShadow.SettingsRecord.Category.NetworkHTTP", 1000);
    static final Category NetworkSecureConfig = new Category("SessionShadow.SettingsRecord.Category.NetworkHTTPS", 1000);
    //settings variables
    public static final IntField WEBSOCKET_PORT = new IntField(META, "ServerPort", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    /**
     * All four ports and the interval carry the same mandatory and descriptive flags.
     */
    public static final IntField SECURE_WEBSOCKET_PORT = new IntField(META, "SecureServerPort", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final IntField SUPPORT_PORT = new IntField(META, "SupportPort", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final IntField SECURE_SUPPORT_PORT = new IntField(META, "SecureSupportPort", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    /**
     * Stored as a long count of milliseconds between screenshots.
     */
    public static final LongField SCREENSHOT_INTERVAL_MS = new LongField(META, "ScreenshotIntervalMs", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    /**
     * Built through File so the separator matches the platform, giving webserver/ssl.pfx on
     * Unix-like systems and webserver\ssl.pfx on Windows; being relative, it resolves against the
     * gateway's working directory when opened as a file.
     */
    public static final StringField PFX_PATH = new StringField(META, "PfxPath")
            .setDefault(String.valueOf(new File("webserver" + File.separator + "ssl.pfx")));
    /**
     * Kept in an EncodedStringField rather than a plain StringField; the static block hides its
     * default on the form.
     */
    public static final EncodedStringField PASSWORD = new EncodedStringField(META, "Password")
            .setDefault("ignition");

    static {
        // The ordering values 900, 1000 and 1100 sequence the General, HTTP and HTTPS groups on
        // the form.
        SCREENSHOT_INTERVAL_MS.getFormMeta().setCategory("SessionShadow.SettingsRecord.Category.General", 900)
                .setFieldNameKey("SessionShadow.SessionSettingsRecord.ScreenshotIntervalMs.Name");
        WEBSOCKET_PORT.getFormMeta().setCategory("SessionShadow.SettingsRecord.Category.NetworkHTTP", 1000)
                .setFieldNameKey("SessionShadow.SessionSettingsRecord.ServerPort.Name");
        SUPPORT_PORT.getFormMeta().setCategory("SessionShadow.SettingsRecord.Category.NetworkHTTP", 1000)
                .setFieldNameKey("SessionShadow.SessionSettingsRecord.SupportPort.Name");
        SECURE_WEBSOCKET_PORT.getFormMeta().setCategory("SessionShadow.SettingsRecord.Category.NetworkHTTPS", 1100)
                .setFieldNameKey("SessionShadow.SessionSettingsRecord.SecureServerPort.Name");
        SECURE_SUPPORT_PORT.getFormMeta().setCategory("SessionShadow.SettingsRecord.Category.NetworkHTTPS", 1100)
                .setFieldNameKey("SessionShadow.SessionSettingsRecord.SecureSupportPort.Name");
        // No category is set here, so the path field falls outside the three groups above.
        PFX_PATH.getFormMeta()
                .setEditorSource(TextFieldEditorSource.getSharedInstance())
                .setFieldNameKey("SessionShadow.SessionSettingsRecord.PfxPath.Name");
        // setShowDefault(false) keeps the default value out of the form, and the password editor
        // masks typed input.
        PASSWORD.getFormMeta()
                .setShowDefault(false)
                .setEditorSource(PasswordEditorSource.getSharedInstance())
                .setFieldNameKey("SessionShadow.SessionSettingsRecord.Password.Name");
    }

    // --- Setters ---
    public void setId(Long id) { setLong(Id, id); }
    /**
     * Boxed parameters let callers pass null straight through to the record.
     */
    public void setWebSocketPort(Integer port) { setInt(WEBSOCKET_PORT, port); }
    public void setSupportPort(Integer port) { setInt(SUPPORT_PORT, port); }
    public void setSecureWebSocketPort(Integer port) { setInt(SECURE_WEBSOCKET_PORT, port); }
    public void setSecureSupportPort(Integer port) { setInt(SECURE_SUPPORT_PORT, port); }
    public void setScreenshotIntervalMs(Long timeMs) { setLong(SCREENSHOT_INTERVAL_MS, timeMs); }

    // --- Getters ---
    public Long getId() { return getLong(Id); }
    public Integer getWebSocketPort() { return getInt(WEBSOCKET_PORT); }
    public Integer getSupportPort() { return getInt(SUPPORT_PORT); }
    public Integer getSecureWebSocketPort() { return getInt(SECURE_WEBSOCKET_PORT); }
    public Integer getSecureSupportPort() { return getInt(SECURE_SUPPORT_PORT); }
    public Long getScreenshotIntervalMs() { return getLong(SCREENSHOT_INTERVAL_MS); }
    /**
     * On a new record these two start from the defaults declared above.
     */
    public String getPfxPath() { return getString(PFX_PATH); }
    public String getPassword() { return getString(PASSWORD); }

    /**
     * Returning the shared META lets the persistence layer map every instance to the same table
     * and fields.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
