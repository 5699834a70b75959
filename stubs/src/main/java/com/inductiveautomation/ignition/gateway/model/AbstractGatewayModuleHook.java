// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.web.models.ConfigCategory;
import com.inductiveautomation.ignition.gateway.web.models.IConfigTab;
import com.inductiveautomation.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook {
    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    public List<ConfigCategory> getConfigCategories() {
        return Collections.emptyList();
    }

    public List<? extends IConfigTab> getConfigPanels() {
        return Collections.emptyList();
    }

    public Optional<OverviewContributor> getStatusOverviewContributor() {
        return Optional.empty();
    }

    /** Routes mount under /main/data/&lt;module id&gt;/. */
    public void mountRouteHandlers(RouteGroup routes) {
    }
}
