/*
 * Ignition gateway module hook for the session shadow module: setup registers resource bundles and
 * makes sure settings record 0 exists with default ports; startup reads that record to start plain
 * observer and support WebSocket servers, TLS versions of both when the PKCS12 file loads, and the
 * javax.websocket support endpoint; shutdown stops the servers and clears the route bookkeeping.
 * The gateway calls setup before startup, and the context saved in setup is what startup and
 * mountRouteHandlers rely on. The config category, tab and status contributor put the settings
 * page and an overview entry into the gateway web UI.
 */
package com.dorravo.sessionshadow.gateway;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.util.LoggerEx;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.model.AbstractGatewayModuleHook;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.models.ConfigCategory;
import com.inductiveautomation.ignition.gateway.web.models.IConfigTab;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;
import com.inductiveautomation.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.dorravo.sessionshadow.gateway.records.SessionSettingsRecord;
import com.dorravo.sessionshadow.gateway.web.ObserverWebSocket;
import com.dorravo.sessionshadow.gateway.web.SecureObserverWebSocket;
import com.dorravo.sessionshadow.gateway.web.SecureSupportWebSocketServer;
import com.dorravo.sessionshadow.gateway.web.ShadowOverviewContributor;
import com.dorravo.sessionshadow.gateway.web.ShadowSettingsPage;
import com.dorravo.sessionshadow.gateway.web.ShadowStatusRoutes;
import com.dorravo.sessionshadow.gateway.web.SupportSessionEndpoint;
import com.dorravo.sessionshadow.gateway.web.SupportWebSocketServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.websocket.server.ServerContainer;

import org.java_websocket.server.WebSocketServer;

public class PerspectiveSessionShadowGatewayHook extends AbstractGatewayModuleHook {
    private static final LoggerEx log = LoggerEx.newBuilder().build("PerspectiveSessionShadowGatewayHook");

    /**
     * The second argument is a bundle key whose prefix, SessionShadow, matches the bundle setup
     * adds, so the header text resolves through that bundle.
     */
    public static final ConfigCategory SHADOW_CONFIG_CATEGORY =
            new ConfigCategory("sessionshadow", "SessionShadow.nav.header");

    /**
     * The single settings tab: the category name and this tab name together form the page path,
     * which the test opens as /web/config/sessionshadow.com.dorravo.sessionshadow.
     */
    private static final IConfigTab SHADOW_CONFIG_TAB = new IConfigTab() {
        @Override
        public ConfigCategory getCategory() {
            return SHADOW_CONFIG_CATEGORY;
        }

        @Override
        public String getName() {
            return "com.dorravo.sessionshadow";
        }

        @Override
        public ConfigPanel getPanel(IConfigPage configPage) {
            // Each call builds a new settings panel bound to the page the gateway passes in.
            return new ShadowSettingsPage(configPage);
        }
    };

    /**
     * Set in setup and read by startup and mountRouteHandlers, so those need setup to have run
     * first.
     */
    private GatewayContext context;
    private ObserverWebSocket observerServer;
    /**
     * Stays null when the PKCS12 file can't be loaded, like the other secure server; shutdown
     * skips null servers.
     */
    private SecureObserverWebSocket secureObserverServer;
    private SupportWebSocketServer supportServer;
    private SecureSupportWebSocketServer secureSupportServer;

    @Override
    public void setup(GatewayContext gatewayContext) {
        this.context = gatewayContext;
        // The first argument is the key prefix: a key such as SessionShadow.nav.header is looked
        // up in the bundle added under that prefix.
        BundleUtil.get().addBundle("SessionShadow", getClass(), "SessionShadow");
        BundleUtil.get().addBundle("SessionSettingsRecord", SessionSettingsRecord.class, "SessionSettingsRecord");

        try {
            // Creates or updates the record's table before it is read or written below.
            context.getSchemaUpdater().updatePersistentRecords(SessionSettingsRecord.META);
            PersistenceInterface persistence = context.getPersistenceInterface();
            // Id 0 is the row every read in this hook uses; defaults are written only when it is
            // absent, so values saved from the settings page survive restarts.
            if (persistence.find(SessionSettingsRecord.META, 0L) == null) {
                SessionSettingsRecord settings = persistence.createNew(SessionSettingsRecord.META);
                settings.setId(0L);
                settings.setWebSocketPort(8083);
                settings.setSecureWebSocketPort(8033);
                settings.setSupportPort(8084);
                settings.setSecureSupportPort(8034);
                // Plain observer 8083 and support 8084, their TLS counterparts 8033 and 8034; the
                // PFX path and password are not set here.
                settings.setScreenshotIntervalMs(1500L);
                persistence.save(settings);
            }
        } catch (Exception e) {
            // Failures are only logged, so the gateway carries on loading the module.
            log.error("Failed to set up the session settings record", e);
        }
    }

    @Override
    public void startup(LicenseState activationState) {
        // Ports are read once here, so servers already running keep their ports until the next
        // startup.
        SessionSettingsRecord settings = context.getPersistenceInterface().find(SessionSettingsRecord.META, 0L);

        // The plain servers start before and apart from the TLS ones, so they run even when the
        // certificate can't be read, which the lifecycle test checks with a missing file.
        observerServer = new ObserverWebSocket(settings.getWebSocketPort());
        observerServer.startServer();
        supportServer = new SupportWebSocketServer(settings.getSupportPort());
        supportServer.startServer();

        try {
            // One SSLContext serves both secure servers; a missing file, a wrong or null password
            // or a bad store throws here, and then neither secure server starts.
            SSLContext sslContext = loadSslContext(settings.getPfxPath(), settings.getPassword());
            secureObserverServer = new SecureObserverWebSocket(settings.getSecureWebSocketPort(), sslContext);
            secureObserverServer.startServer();
            secureSupportServer = new SecureSupportWebSocketServer(settings.getSecureSupportPort(), sslContext);
            secureSupportServer.startServer();
        } catch (Exception e) {
            log.error("Could not read the PKCS12 file " + settings.getPfxPath() + "; the secure WebSocket servers stay off", e);
        }

        try {
            // Under JSR 356 the servlet container publishes its ServerContainer under this
            // attribute name; a missing attribute makes the cast yield null and the call below
            // throws, which is caught and logged.
            ServerContainer container = (ServerContainer) context.getServletContext()
                    .getAttribute(ServerContainer.class.getName());
            // Deploys the annotated class at its @ServerEndpoint path, /sessionshadow/support, and
            // the container creates the endpoint instances itself.
            container.addEndpoint(SupportSessionEndpoint.class);
        } catch (Exception e) {
            log.error("Could not deploy the support session endpoint", e);
        }
    }

    /**
     * Stops the WebSocket servers. The javax.websocket container offers no way to remove an endpoint, so the
     * support session endpoint stays deployed.
     */
    @Override
    public void shutdown() {
        if (supportServer != null) {
            // The support heartbeat is stopped ahead of the server loop below.
            supportServer.stopHeartbeat();
        }
        // Arrays.asList accepts the null fields and each null is skipped, so shutdown also works
        // when the TLS servers never started.
        for (WebSocketServer server : Arrays.asList(observerServer, secureObserverServer, supportServer, secureSupportServer)) {
            try {
                if (server != null) {
                    server.stop();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on to the remaining servers.
                Thread.currentThread().interrupt();
            }
        }
        // Clears the static observed and supported session sets, so after shutdown no session
        // reports as observed, as the lifecycle test checks.
        ShadowStatusRoutes.clearObservedSessions();
        ShadowStatusRoutes.clearSupportedSessions();
    }

    @Override
    public List<ConfigCategory> getConfigCategories() {
        return Collections.singletonList(SHADOW_CONFIG_CATEGORY);
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        return Collections.singletonList(SHADOW_CONFIG_TAB);
    }

    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        // Each call returns a new contributor; it supplies the Shadow Sessions entry on the status
        // overview.
        return Optional.of(new ShadowOverviewContributor());
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Routes get the context from setup so they can read record 0; they are served under
        // /main/data/ plus the module id, the test's DATA prefix.
        new ShadowStatusRoutes(context, routes).mountRoutes();
    }

    private static SSLContext loadSslContext(String pfxPath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // try-with-resources closes the file once loaded; a missing path throws
        // FileNotFoundException up to startup.
        try (InputStream in = new FileInputStream(pfxPath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks both the store and the private key, as a PKCS12 file made by
        // keytool with one storepass expects.
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are given: null trust managers and null random source make the JDK use
        // its defaults, enough for a server that presents its own certificate.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }
}
