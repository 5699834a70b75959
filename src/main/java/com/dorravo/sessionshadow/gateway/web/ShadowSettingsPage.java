package com.dorravo.sessionshadow.gateway.web;

import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.models.LenientResourceModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;
import com.dorravo.sessionshadow.gateway.PerspectiveSessionShadowGatewayHook;
import com.dorravo.sessionshadow.gateway.records.SessionSettingsRecord;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;

import simpleorm.dataset.SRecordInstance;

/**
 * A page for viewing and editing module settings.
 * <p>
 * This class extends {@link RecordEditForm} to provide a built-in form for managing persistent records.
 * It is configured to display the settings for the {@link SessionSettingsRecord}.
 */
public class ShadowSettingsPage extends RecordEditForm {

    /**
     * Defines the menu item's parent category and its display name.
     * The format is a {@link Pair} where:
     * <ul>
     * <li>The left element is the category.</li>
     * <li>The right element is the specific name of the page.</li>
     * </ul>
     */
    public static final Pair<String, String> MENU_LOCATION =
        Pair.of(PerspectiveSessionShadowGatewayHook.SHADOW_CONFIG_CATEGORY.getName(), "com.dorravo.sessionshadow");

    /**
     * Constructs the settings page.
     * <p>
     * The constructor retrieves the single settings record from the database (with ID 0) and
     * passes it to the superclass to initialize the form.
     *
     * @param configPage the {@link IConfigPage} instance that provides context to the page, such as navigation.
     */
    public ShadowSettingsPage(final IConfigPage configPage) {
        super(configPage, null,
                // A localized title for the panel.
                new LenientResourceModel("SessionShadow.nav.settings.panelTitle"),
                // Fetches the single settings record from the persistence interface.
                new SRecordInstance[]{((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface()
                        .find(SessionSettingsRecord.META, 0L)});
    }

    /**
     * Overrides the base implementation to specify the page's location within the Ignition web UI.
     *
     * @return The {@link #MENU_LOCATION} pair defining the page's position in the menu.
     */
    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_LOCATION;
    }
}
