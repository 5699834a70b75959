// Stand-in for the Ignition 8.1 gateway, not its code: loads one module hook and serves its routes, its config tabs,
// its status overview entries and the javax.websocket container on Jetty, bound to 127.0.0.1.
package standin;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.localdb.SchemaUpdater;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.model.AbstractGatewayModuleHook;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.models.IConfigTab;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;
import com.inductiveautomation.perspective.gateway.api.PerspectiveContext;
import com.inductiveautomation.perspective.gateway.api.PerspectiveSessionMonitor;
import com.inductiveautomation.perspective.gateway.api.PerspectiveSessionMonitor.SessionInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.ThreadContext;
import org.apache.wicket.util.string.Strings;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class StandInGateway implements GatewayContext {
    private final InMemoryPersistence persistence = new InMemoryPersistence();
    private final Map<String, Object> modules = new ConcurrentHashMap<>();
    private final IgnitionWebApp webApp = new IgnitionWebApp(this);
    private final RouteGroup routes = new RouteGroup();
    private final ServletContextHandler web = new ServletContextHandler();
    private final Server server;
    private AbstractGatewayModuleHook hook;

    public StandInGateway(int port, String moduleId, List<SessionInfo> perspectiveSessions) throws Exception {
        modules.put(PerspectiveContext.MODULE_ID, new PerspectiveContext(new PerspectiveSessionMonitor(perspectiveSessions)));
        web.addServlet(new ServletHolder(routes), "/main/data/" + moduleId + "/*");
        web.addServlet(new ServletHolder(new ConfigServlet()), "/web/config/*");
        web.addServlet(new ServletHolder(new StatusServlet()), "/web/status");
        WebSocketServerContainerInitializer.configure(web, null);
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(web);
    }

    /** Starts the web server, then loads the module hook and calls its setup. */
    public void setup(String hookClass) throws Exception {
        server.start();
        hook = (AbstractGatewayModuleHook) Class.forName(hookClass).getDeclaredConstructor().newInstance();
        hook.setup(this);
    }

    /** Starts the module and mounts its routes. */
    public void startup() {
        hook.startup(new LicenseState());
        hook.mountRouteHandlers(routes);
    }

    public void stop() throws Exception {
        hook.shutdown();
        server.stop();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public PersistenceInterface getPersistenceInterface() {
        return persistence;
    }

    @Override
    public SchemaUpdater getSchemaUpdater() {
        return persistence;
    }

    /**
     * Only the Perspective entry is registered, so any other module id, this module's own
     * included, gives null, where a gateway with that module installed would return it.
     */
    @Override
    public Object getModule(String moduleId) {
        return modules.get(moduleId);
    }

    @Override
    public ServletContext getServletContext() {
        return web.getServletContext();
    }

    /** /web/config/&lt;category&gt;.&lt;tab&gt;: the tab's panel, built with the web app attached; a POST saves its form first. */
    private class ConfigServlet extends HttpServlet {
        /**
         * No login is asked for here, whereas the gateway's config section needs a user with
         * config rights.
         */
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            IConfigTab tab = hook.getConfigPanels().stream()
                    .filter(t -> ("/" + t.getCategory().getName() + "." + t.getName()).equals(req.getPathInfo()))
                    .findFirst().orElse(null);
            if (tab == null) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            ThreadContext.setApplication(webApp);
            try {
                ConfigPanel panel = tab.getPanel(new IConfigPage() { });
                if ("POST".equals(req.getMethod())) {
                    panel.submit(req.getParameterMap());
                }
                res.setContentType("text/html;charset=utf-8");
                res.getWriter().write(panel.render());
            } finally {
                ThreadContext.detach();
            }
        }
    }

    /** /web/status: the systems entries of the hook's status overview contributor. */
    private class StatusServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            StringBuilder html = new StringBuilder("<html><body><h1>Status</h1><h2>Systems</h2><ul>");
            hook.getStatusOverviewContributor().ifPresent(contributor ->
                    contributor.getSystemsEntries(StandInGateway.this).forEach(entry -> html.append("<li><a href=\"")
                            .append(Strings.escapeMarkup(entry.getLink())).append("\">").append(Strings.escapeMarkup(entry.getLabel()))
                            .append("</a>: ").append(Strings.escapeMarkup(entry.getInfo().getText()))
                            .append(entry.getInfo().isWarning() ? " (warning)" : "").append("</li>")));
            res.setContentType("text/html;charset=utf-8");
            res.getWriter().write(html.append("</ul></body></html>").toString());
        }
    }

    /**
     * Arguments: the module's hook class and its module id. Settings: -Dgateway.port (8088) and
     * -Dperspective.sessions=id:project:scope[:user],... for the Perspective sessions that are open.
     */
    public static void main(String[] args) throws Exception {
        List<SessionInfo> sessions = new ArrayList<>();
        for (String session : System.getProperty("perspective.sessions", "").split(",")) {
            if (!session.isBlank()) {
                String[] parts = session.split(":");
                sessions.add(new SessionInfo(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : null));
            }
        }
        StandInGateway gateway = new StandInGateway(Integer.getInteger("gateway.port", 8088), args[1], sessions);
        gateway.setup(args[0]);
        gateway.startup();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                gateway.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        gateway.server.join();
    }
}
