/*
 * Integration tests that load the hook into StandInGateway, write free ports and a freshly
 * generated PKCS12 file into record 0, start it, then drive it over the network. One shared
 * gateway, started once in startGateway, serves most tests through plain and TLS WebSocket
 * clients, a javax.websocket client for the support endpoint and an HTTP client for data routes,
 * the settings page and the status page. The lifecycle test builds a gateway of its own to see the
 * defaults, the TLS servers staying off with a missing file, and shutdown. Tests share the static
 * gateway, record and session sets, so state one test leaves can reach another; the settings test
 * puts its port back.
 */
package com.dorravo.sessionshadow.gateway;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inductiveautomation.perspective.gateway.api.PerspectiveSessionMonitor.SessionInfo;
import com.dorravo.sessionshadow.gateway.records.SessionSettingsRecord;
import com.dorravo.sessionshadow.gateway.web.ShadowStatusRoutes;
import com.dorravo.sessionshadow.gateway.web.SupportWebRTCManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInGateway;

/** The module as the stand-in gateway loads it: hook setup and startup with free ports written into record 0. */
class PerspectiveSessionShadowGatewayHookTest {
    /**
     * The hook class is handed to StandInGateway.setup by name.
     */
    private static final String HOOK = PerspectiveSessionShadowGatewayHook.class.getName();
    private static final String MODULE_ID = "com.dorravo.sessionshadow";
    /**
     * Data-route prefix: the module's RouteGroup is served under /main/data/ followed by the
     * module id.
     */
    private static final String DATA = "/main/data/" + MODULE_ID;

    /**
     * Static, so JUnit gives the whole class one directory, which holds the generated PKCS12 file.
     */
    @TempDir
    static Path dir;
    /**
     * Trusts only the self-signed certificate made in startGateway, so wss clients accept the
     * secure servers.
     */
    private static SSLContext clientSsl;
    private static StandInGateway gateway;
    private static SessionSettingsRecord settings;

    @BeforeAll
    static void startGateway() throws Exception {
        Path pfx = dir.resolve("ssl.pfx");
        // keytool from the running JDK makes a two-day self-signed RSA key for localhost with a
        // matching SAN so TLS hostname checks pass; the password ignition matches record 0's
        // default, which useFreePorts leaves unchanged.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "shadow", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", pfx.toString(), "-storepass", "ignition")
                .inheritIO().start();
        // Exit code 0 means the store was written; anything else fails before the gateway starts.
        assertEquals(0, keytool.waitFor());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The PKCS12 store itself serves as the trust store, its key entry's certificate becoming
        // the trusted one.
        trust.init(KeyStore.getInstance(pfx.toFile(), "ignition".toCharArray()));
        clientSsl = SSLContext.getInstance("TLS");
        clientSsl.init(null, trust.getTrustManagers(), null);

        // Two Perspective sessions: s1 in a browser and d1 in the designer, which the session
        // routes leave out.
        gateway = new StandInGateway(0, MODULE_ID, List.of(
                new SessionInfo("s1", "demo", "browser", "ann"), new SessionInfo("d1", "demo", "designer", "dev")));
        gateway.setup(HOOK);
        // Order matters: setup writes record 0 with defaults, this overwrites ports and PFX path,
        // and only then does startup read it, so the servers bind free ports rather than 8083 and
        // its neighbours.
        settings = useFreePorts(gateway, pfx);
        gateway.startup();
    }

    @AfterAll
    static void stopGateway() throws Exception {
        gateway.stop();
    }

    private static SessionSettingsRecord useFreePorts(StandInGateway target, Path pfx) throws Exception {
        SessionSettingsRecord record = target.getPersistenceInterface().find(SessionSettingsRecord.META, 0L);
        // Four sockets are held open together so the four ports differ; closing them frees the
        // ports for startup to bind.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0);
             ServerSocket c = new ServerSocket(0); ServerSocket d = new ServerSocket(0)) {
            record.setWebSocketPort(a.getLocalPort());
            record.setSecureWebSocketPort(b.getLocalPort());
            record.setSupportPort(c.getLocalPort());
            record.setSecureSupportPort(d.getLocalPort());
        }
        // Sets the PFX path through setObject on the record's field, which the lifecycle test also
        // uses to point at a missing file.
        record.setObject(SessionSettingsRecord.PFX_PATH, pfx.toString());
        return record;
    }

    @Test
    void lifecycleWritesDefaultsRunsPlainServersWithoutPfxAndShutdownStopsAll() throws Exception {
        // A second gateway with no sessions, so it sees record 0 as setup freshly writes it.
        StandInGateway other = new StandInGateway(0, MODULE_ID, List.of());
        other.setup(HOOK);
        SessionSettingsRecord record = other.getPersistenceInterface().find(SessionSettingsRecord.META, 0L);
        // Ports and interval as setup writes them; the PFX path webserver/ssl.pfx and password
        // ignition are present although setup does not set them.
        assertEquals(List.of(8083, 8033, 8084, 8034, 1500L, new File("webserver", "ssl.pfx").toString(), "ignition"),
                List.of(record.getWebSocketPort(), record.getSecureWebSocketPort(), record.getSupportPort(),
                        record.getSecureSupportPort(), record.getScreenshotIntervalMs(), record.getPfxPath(), record.getPassword()));
        // The PFX file does not exist, so startup logs the failure and runs only the plain
        // servers.
        useFreePorts(other, dir.resolve("missing.pfx"));
        other.startup();
        assertNotNull(connect("ws", record.getWebSocketPort(), "?sessionId=a"));
        assertNotNull(connect("ws", record.getSupportPort(), "?sessionId=a"));
        // tryConnect gives null at once when no server answers, where connect would retry and then
        // fail the test.
        assertNull(tryConnect("wss", record.getSecureWebSocketPort(), "?sessionId=a"));
        assertNull(tryConnect("wss", record.getSecureSupportPort(), "?sessionId=a"));
        // Marks session gone as observed; shutdown must clear it, checked below.
        assertEquals(200, http(other, "POST", DATA + "/shadowsession/demo/gone", null).statusCode());

        other.stop();
        assertNull(tryConnect("ws", record.getWebSocketPort(), "?sessionId=a"));
        assertNull(tryConnect("ws", record.getSupportPort(), "?sessionId=a"));
        // Shutdown cleared the static observed-session set that ShadowStatusRoutes keeps.
        assertFalse(ShadowStatusRoutes.isSessionObserved("gone"));
    }

    @Test
    void screenRelayReachesOnlyViewersOfTheSessionAndDropsMessagesWithoutHtmlOrFromOtherSessions() throws Exception {
        // Viewer and sender on s1, otherViewer on s2; a message naming s1 but sent on an s2
        // connection, and one without html, must not reach viewer.
        Client viewer = connect("ws", settings.getWebSocketPort(), "?sessionId=s1");
        Client otherViewer = connect("ws", settings.getWebSocketPort(), "?sessionId=s2");
        Client sender = connect("ws", settings.getWebSocketPort(), "?sessionId=s1");
        String screen = "{\"sessionId\":\"s1\",\"html\":\"<p>screen</p>\"}";
        otherViewer.send("{\"sessionId\":\"s1\",\"html\":\"<p>not s2's</p>\"}");
        sender.send("{\"sessionId\":\"s1\"}");
        sender.send(screen);
        // viewer's first message must be the full screen, so the html-less one sent earlier on the
        // same connection was dropped.
        assertEquals(screen, viewer.received.poll(5, SECONDS));
        // Screens for s1 don't reach the s2 connection.
        assertNull(otherViewer.received.poll(300, MILLISECONDS));
    }

    @Test
    void secureScreenRelayReachesItsSessionOverWssAndIgnoresConnectionsWithoutSessionId() throws Exception {
        // Over wss any text, not only JSON, goes to every connection of the sender's session, and
        // a connection without sessionId reaches no one.
        Client viewer = connect("wss", settings.getSecureWebSocketPort(), "?sessionId=s1");
        Client sender = connect("wss", settings.getSecureWebSocketPort(), "?sessionId=s1");
        Client otherViewer = connect("wss", settings.getSecureWebSocketPort(), "?sessionId=s2");
        Client anonymous = connect("wss", settings.getSecureWebSocketPort(), "");
        anonymous.send("unseen");
        sender.send("frame");
        assertEquals("frame", viewer.received.poll(5, SECONDS));
        // Unlike the support relay, this relay echoes the frame back to its sender.
        assertEquals("frame", sender.received.poll(5, SECONDS));
        // A second message for viewer would mean the anonymous text or a duplicate frame got
        // through.
        assertNull(viewer.received.poll(300, MILLISECONDS));
        assertNull(otherViewer.received.poll(300, MILLISECONDS));
    }

    @Test
    void supportRelayForwardsListedTypesToOthersOfTheSessionAndDropsPongAndUnknownTypes() throws Exception {
        assertSupportRelay("ws", settings.getSupportPort());
    }

    @Test
    void secureSupportRelayDoesTheSameOverWss() throws Exception {
        assertSupportRelay("wss", settings.getSecureSupportPort());
    }

    /**
     * Shared by the plain and secure support tests: agent and user on s1, stranger on s2; mystery
     * and pong are sent before the offer so the order check below shows they were dropped.
     */
    private static void assertSupportRelay(String scheme, int port) throws Exception {
        Client agent = connect(scheme, port, "?sessionId=s1");
        Client user = connect(scheme, port, "?sessionId=s1");
        Client stranger = connect(scheme, port, "?sessionId=s2");
        String offer = "{\"type\":\"offer\",\"sdp\":\"v=0\"}";
        agent.send("{\"type\":\"mystery\"}");
        agent.send("{\"type\":\"pong\"}");
        agent.send(offer);
        // user's first message is the offer, so mystery and pong, sent earlier on the same
        // connection, were not forwarded.
        assertEquals(offer, user.received.poll(5, SECONDS));
        String revoke = "{\"type\":\"revoke-control\"}";
        agent.send(revoke);
        assertEquals(revoke, user.received.poll(5, SECONDS));
        // The support relay does not echo to the sender, and nothing crosses to s2; the server's
        // heartbeat pings are filtered out by Client.
        assertNull(agent.received.poll(300, MILLISECONDS));
        assertNull(stranger.received.poll(300, MILLISECONDS));
    }

    @Test
    void supportEndpointSendsToTheRegisteredSessionAndTracksControl() throws Exception {
        BlockingQueue<String> supporterInbox = new LinkedBlockingQueue<>();
        BlockingQueue<String> userInbox = new LinkedBlockingQueue<>();
        // Two javax.websocket clients on the gateway's HTTP port, where the hook deployed
        // SupportSessionEndpoint.
        Session supporter = endpointSession(supporterInbox);
        Session user = endpointSession(userInbox);

        // register ties w1 to the supporter's Session in SupportSessionEndpoint's map.
        supporter.getBasicRemote().sendText("{\"type\":\"register\",\"sessionId\":\"w1\"}");
        String grant = "{\"type\":\"grant-control\",\"sessionId\":\"w1\"}";
        user.getBasicRemote().sendText(grant); // only the registered session grants its control
        // The user's grant is neither forwarded nor recorded.
        assertNull(supporterInbox.poll(300, MILLISECONDS));
        assertFalse(SupportWebRTCManager.isControlGranted("w1"));
        // From the registered session the grant comes back to it and w1 is marked as granted.
        supporter.getBasicRemote().sendText(grant);
        assertEquals(grant, supporterInbox.poll(5, SECONDS));
        assertTrue(SupportWebRTCManager.isControlGranted("w1"));

        // Messages the user sends for w1 are delivered to the registered Session; for
        // request-control only the type is checked.
        user.getBasicRemote().sendText("{\"type\":\"request-control\",\"sessionId\":\"w1\"}");
        assertEquals("request-control", new JSONObject(supporterInbox.poll(5, SECONDS)).getString("type"));
        String offer = "{\"type\":\"offer\",\"sessionId\":\"w1\",\"sdp\":\"v=0\"}";
        user.getBasicRemote().sendText(offer);
        assertEquals(offer, supporterInbox.poll(5, SECONDS));
        String revoke = "{\"type\":\"revoke-control\",\"sessionId\":\"w1\"}";
        // revoke-control from the user, not only from the registered session, is forwarded and
        // clears the grant.
        user.getBasicRemote().sendText(revoke);
        assertEquals(revoke, supporterInbox.poll(5, SECONDS));
        assertFalse(SupportWebRTCManager.isControlGranted("w1"));

        // An id with no registered Session reaches neither client.
        user.getBasicRemote().sendText("{\"type\":\"offer\",\"sessionId\":\"nobody\"}");
        assertNull(supporterInbox.poll(300, MILLISECONDS));
        assertNull(userInbox.poll(300, MILLISECONDS));
    }

    @Test
    void observeRoutesRegisterCheckStopAndClear() throws Exception {
        // Runs the common observe checks, then the activeSession route, which takes its ids from
        // the query.
        assertBookkeeping("/shadowsession", "isObserving", settings.getWebSocketPort(), settings.getSecureWebSocketPort());
        http("POST", DATA + "/shadowsession/demo/o2", null);
        JSONObject active = json("GET", "/activeSession?sessionId=o2&sessionProject=demo");
        // o2 was registered under project demo by the POST above, and activeSession reports that
        // project.
        assertTrue(active.getBoolean("isObserving"));
        assertEquals("demo", active.getString("projectName"));
        // An unknown id answers 200 with isObserving false, not 404.
        assertFalse(json("GET", "/activeSession?sessionId=nobody").getBoolean("isObserving"));
    }

    @Test
    void supportRoutesRegisterCheckStopAndClear() throws Exception {
        assertBookkeeping("/supportsession", "isSupporting", settings.getSupportPort(), settings.getSecureSupportPort());
    }

    /**
     * Registers x1 under project demo, checks its flag and the ports and interval the check route
     * reads from record 0, stops it, registers it again and clears the whole route.
     */
    private static void assertBookkeeping(String route, String flag, int port, int securePort) throws Exception {
        String session = route + "/demo/x1";
        http("POST", DATA + session, null);
        JSONObject check = json("GET", session + "/check");
        assertTrue(check.getBoolean(flag));
        assertEquals(List.of(port, securePort, settings.getScreenshotIntervalMs()),
                List.of(check.getInt("websocketPort"), check.getInt("sWebsocketPort"), check.getLong("intervalMs")));
        http("POST", DATA + session + "/stop", null);
        assertFalse(json("GET", session + "/check").getBoolean(flag));
        http("POST", DATA + session, null);
        // clear removes every session of the route, not only x1.
        http("POST", DATA + route + "/clear", null);
        assertFalse(json("GET", session + "/check").getBoolean(flag));
    }

    @Test
    void portRoutesAnswerRecordZero() throws Exception {
        // Port routes answer ports as strings, hence toString on the record's Integers.
        JSONObject ws = json("GET", "/ws-port");
        assertEquals(List.of(settings.getWebSocketPort().toString(), settings.getSecureWebSocketPort().toString()),
                List.of(ws.getString("port"), ws.getString("sPort")));
        JSONObject support = json("GET", "/support-ws-port");
        assertEquals(List.of(settings.getSupportPort().toString(), settings.getSecureSupportPort().toString()),
                List.of(support.getString("port"), support.getString("sPort")));
    }

    @Test
    void perspectiveSessionRoutesLeaveOutDesignersAndAnswer404ForUnknownIds() throws Exception {
        JSONObject sessions = json("GET", "/shadowsessions");
        // Only s1 is listed: d1 is a designer session.
        assertEquals(1, sessions.getJSONArray("sessions").length());
        assertEquals("s1", sessions.getJSONArray("sessions").getJSONObject(0).getString("id"));
        assertEquals("ann", json("GET", "/shadowsession/s1/details").getString("userName"));
        // Read through http because json asserts a 200 status.
        assertEquals(404, http("GET", DATA + "/shadowsession/zz/details", null).statusCode());
    }

    @Test
    void resolveHostnameNeedsAnIp() throws Exception {
        // localhost resolves to itself; without ip the route answers 400.
        assertEquals("localhost", json("GET", "/resolve-hostname?ip=localhost").getString("hostname"));
        assertEquals(400, http("GET", DATA + "/resolve-hostname", null).statusCode());
    }

    @Test
    void settingsPageShowsRecordZeroAndSavesItsEdits() throws Exception {
        // Category name sessionshadow, a dot, then the tab name the hook gives.
        String page = "/web/config/sessionshadow.com.dorravo.sessionshadow";
        String form = http("GET", page, null).body();
        // The form shows record 0's current port in the ServerPort input.
        assertTrue(form.contains("Observer WebSocket Port <input name=\"ServerPort\" value=\"" + settings.getWebSocketPort() + "\""), form);
        int port = settings.getWebSocketPort();
        // Saving ServerPort updates record 0 at once, as the /ws-port route shows next.
        assertEquals(200, http("POST", page, "ServerPort=" + (port + 1)).statusCode());
        assertEquals(String.valueOf(port + 1), json("GET", "/ws-port").getString("port"));
        // Restores the port so the shared record again holds the one the servers listen on.
        http("POST", page, "ServerPort=" + port);
    }

    @Test
    void statusOverviewShowsTheShadowSessionsEntry() throws Exception {
        String status = http("GET", "/web/status", null).body();
        // The status page must show the overview contributor's entry with one active session.
        assertTrue(status.contains("Shadow Sessions</a>: 1 active"), status);
    }

    private static JSONObject json(String method, String route) throws Exception {
        HttpResponse<String> response = http(method, DATA + route, null);
        // On a non-200 status the failure message shows the response body.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static HttpResponse<String> http(String method, String path, String form) throws Exception {
        return http(gateway, method, path, form);
    }

    private static HttpResponse<String> http(StandInGateway target, String method, String path, String form) throws Exception {
        // Every request carries the form content type, so a POST body such as ServerPort=... reads
        // as form parameters; a null form sends no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + target.getPort() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static Session endpointSession(BlockingQueue<String> inbox) throws Exception {
        // Collects each whole text message into the given queue, so tests can poll with a timeout.
        Endpoint endpoint = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String message) {
                        inbox.add(message);
                    }
                });
            }
        };
        // The default client container connects to /sessionshadow/support on the gateway's HTTP
        // port, not on any of the four WebSocket server ports.
        return ContainerProvider.getWebSocketContainer().connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(),
                URI.create("ws://127.0.0.1:" + gateway.getPort() + "/sessionshadow/support"));
    }

    /** Connects, retrying while the server (started in the background) comes up. */
    private static Client connect(String scheme, int port, String query) throws Exception {
        // Up to 50 attempts 100 ms apart, each tryConnect itself waiting up to 5 s.
        for (int attempt = 0; attempt < 50; attempt++) {
            Client client = tryConnect(scheme, port, query);
            if (client != null) {
                return client;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + scheme + " server on port " + port);
    }

    private static Client tryConnect(String scheme, int port, String query) throws Exception {
        // The query follows a slash, so an empty query gives a URI without sessionId.
        Client client = new Client(URI.create(scheme + "://localhost:" + port + "/" + query));
        if ("wss".equals(scheme)) {
            client.setSocketFactory(clientSsl.getSocketFactory());
        }
        // connectBlocking gives false on refusal or timeout, and the client is then dropped.
        return client.connectBlocking(5, SECONDS) ? client : null;
    }

    /** Keeps what it receives, less the support relay's heartbeat. */
    private static class Client extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onMessage(String message) {
            // Only this exact ping text is dropped, spacing included; everything else is queued
            // for the order checks.
            if (!"{\"type\": \"ping\"}".equals(message)) {
                received.add(message);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
