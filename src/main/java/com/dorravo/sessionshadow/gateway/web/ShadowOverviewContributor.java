package com.dorravo.sessionshadow.gateway.web;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.web.pages.status.overviewmeta.InfoLine;
import com.inductiveautomation.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.inductiveautomation.ignition.gateway.web.pages.status.overviewmeta.SystemsEntry;
import com.dorravo.sessionshadow.gateway.records.SessionSettingsRecord;

import java.util.Collections;
import java.util.List;

import simpleorm.dataset.SQuery;

/**
 * Contributes information to the gateway's status overview page.
 *
 * <p>This class implements the {@link OverviewContributor} interface to add
 * entries to the "Systems" section of the gateway status page. In this case,
 * it adds a line to display the title and current status of the SessionShadow module.</p>
 */
public class ShadowOverviewContributor implements OverviewContributor {

    /**
     * Provides information to the "Systems" section of the gateway status overview page.
     *
     * <p>This method uses the {@link GatewayContext} to access persistent data
     * and counts the stored {@link SessionSettingsRecord} entries. It then creates a {@link SystemsEntry}
     * to display this information on the overview page, along with a link to the module's
     * dedicated status page.</p>
     *
     * @param context The {@link GatewayContext} provides access to the Ignition gateway services,
     * including the persistence interface.
     * @return An {@link Iterable} containing a single {@link SystemsEntry} with the module's
     * current status.
     */
    @Override
    public Iterable<SystemsEntry> getSystemsEntries(GatewayContext context) {
    	// Count the session settings records by querying the persistence layer.
    	int shadowSessionCount = 0;
    	PersistenceSession session = context.getPersistenceInterface().getSession();
    	try {
    	  SQuery<SessionSettingsRecord> query = new SQuery<>(SessionSettingsRecord.META);
    	  List<SessionSettingsRecord> sessionList = session.query(query);
    	  if(sessionList != null) shadowSessionCount = sessionList.size();
    	} finally {
    	  session.close();
    	}
    	
    	// Create the overview entry with the location of the UI page and the message.
        SystemsEntry shadowSessionsEntry = new SystemsEntry(
                "Shadow Sessions", // The label for the entry
                new InfoLine(String.format("%d active",shadowSessionCount), false), // The text to display.
                "/web/status/sys.com.dorravo.sessionshadow" // The URL path to the module's status page.
        );

        // Return as a collection (required by OverviewContributor interface)
        return Collections.singletonList(shadowSessionsEntry);
    }
}
