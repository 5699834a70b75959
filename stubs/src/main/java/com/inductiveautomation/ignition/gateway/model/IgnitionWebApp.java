// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.model;

import org.apache.wicket.Page;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebApplication;

public class IgnitionWebApp extends WebApplication {
    private final GatewayContext context;

    public IgnitionWebApp(GatewayContext context) {
        this.context = context;
    }

    public GatewayContext getContext() {
        return context;
    }

    @Override
    public Class<? extends Page> getHomePage() {
        return WebPage.class;
    }
}
