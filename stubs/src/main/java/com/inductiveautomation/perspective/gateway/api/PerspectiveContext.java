// Stand-in for the Perspective module of Ignition 8.1, not its code: what the module reaches by reflection.
package com.inductiveautomation.perspective.gateway.api;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

/** The Perspective module object that GatewayContext.getModule returns for its id. */
public class PerspectiveContext {
    public static final String MODULE_ID = "com.inductiveautomation.perspective";
    private final PerspectiveSessionMonitor sessionMonitor;

    public PerspectiveContext(PerspectiveSessionMonitor sessionMonitor) {
        this.sessionMonitor = sessionMonitor;
    }

    public static PerspectiveContext get(GatewayContext context) {
        return (PerspectiveContext) context.getModule(MODULE_ID);
    }

    public PerspectiveSessionMonitor getSessionMonitor() {
        return sessionMonitor;
    }
}
