// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.pages.status.overviewmeta;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

/** Adds entries to the "Systems" section of the gateway's status overview. */
public interface OverviewContributor {
    Iterable<SystemsEntry> getSystemsEntries(GatewayContext context);
}
