// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.model;

import com.inductiveautomation.ignition.gateway.localdb.SchemaUpdater;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;

import javax.servlet.ServletContext;

public interface GatewayContext {
    PersistenceInterface getPersistenceInterface();

    SchemaUpdater getSchemaUpdater();

    /** The hook object of another module, or null. */
    Object getModule(String moduleId);

    /** Stand-in only: the gateway web server's servlet context. */
    ServletContext getServletContext();
}
