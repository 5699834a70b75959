/*
 * Runs a standalone WebSocket relay for support sessions. Each connection is tagged with the
 * sessionId from its connect URL, and each message of a known type is copied to every other open
 * connection with the same id. Once the server starts, a scheduler pings all open connections
 * every 10 seconds. startServer launches it, and stopHeartbeat ends the pings.
 */
package com.dorravo.sessionshadow.gateway.web;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.util.LoggerEx;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SupportWebSocketServer extends WebSocketServer {

    private static final LoggerEx log = LoggerEx.newBuilder().build("SupportWebSocketServer");
    /**
     * Maps each connection to its session id. Only connections that supplied a sessionId are
     * present, and onClose removes them.
     */
    private final Map<WebSocket, String> sessionViewers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService heartbeatScheduler = Executors.newScheduledThreadPool(1);

    public SupportWebSocketServer(int port) {
        super(new InetSocketAddress(port));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String uri = handshake.getResourceDescriptor();
        // A connection without a sessionId stays open but unmapped, so forwardMessage drops
        // everything it sends.
        String sessionId = extractSessionId(uri);
        if (sessionId != null) {
            sessionViewers.put(conn, sessionId);
            log.info("Support connection established for session: " + sessionId);
        } else {
            log.warn("Support connection missing sessionId; ignoring.");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessionViewers.remove(conn);
        log.info("Support connection closed: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonObject obj = JsonParser.parseString(message).getAsJsonObject();
            // A message without "type" makes get return null and getAsString throw, and the catch
            // logs it.
            String type = obj.get("type").getAsString();

            switch (type) {
                case "ready-for-support":
                case "support-request":
                case "camera-request":
                case "camera-list":
                case "support-cancel":
                case "support-rejected":
                case "offer":
                case "answer":
                case "ice-candidate":
                case "chat":
                case "request-control":
                case "grant-control":
                case "revoke-control":
                case "control-event":
                // A client's ping is relayed to its session peers rather than answered here.
                case "ping":
                    forwardMessage(conn, message);
                    break;
                // Accepted so that it is not logged as an unknown type, and not forwarded.
                case "pong":
                    break;
                default:
                    log.warn("Unknown message type received: " + type +
                            ", from " + conn.getRemoteSocketAddress().getHostName() +
                            " on port " + conn.getRemoteSocketAddress().getPort());
            }
        } catch (Exception e) {
            log.error("Failed to process incoming WebSocket message", e);
        }
    }

    private void forwardMessage(WebSocket sender, String message) {
        String senderSessionId = sessionViewers.get(sender);
        if (senderSessionId == null) {
            log.warn("Dropping message from connection without sessionId: " + sender.getRemoteSocketAddress());
            return;
        }
        // Scans all connections for each message, so the cost grows with the total number of
        // connections. The sender never gets its own message back.
        for (WebSocket client : getConnections()) {
            if (client != sender && client.isOpen()
                    && senderSessionId.equals(sessionViewers.get(client))) {
                client.send(message);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.error("Support WebSocket server error", ex);
    }

    @Override
    public void onStart() {
        log.info("Support WebSocket Server started on port " + getPort());
        startHeartbeat();
    }

    private void startHeartbeat() {
        // First runs 10 seconds after onStart and then every 10 seconds. A failed send is logged
        // and the loop moves on to the next connection.
        heartbeatScheduler.scheduleAtFixedRate(() -> {
            for (WebSocket conn : getConnections()) {
                if (conn.isOpen()) {
                    try {
                        conn.send("{\"type\": \"ping\"}");
                    } catch (Exception e) {
                        log.warn("Failed to send ping to client: " + conn.getRemoteSocketAddress(), e);
                    }
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    public void stopHeartbeat() {
        // After shutdownNow the executor cannot accept new tasks, so this instance cannot resume
        // its heartbeat.
        heartbeatScheduler.shutdownNow();
    }

    public void startServer() {
        // start runs the server on its own thread, so this line can be logged before onStart.
        this.start();
        log.info("Listening for Support WebSocket connections on port " + getPort());
    }

    /**
     * "/support?sessionId=abc&x=1" gives "abc". The key match ignores case, and the value is not
     * URL-decoded. A pair like "sessionId=a=b" splits into three parts and is skipped. A null
     * resource or a URL with no query gives null.
     */
    private String extractSessionId(String resource) {
        try {
            String[] parts = resource.split("\\?");
            if (parts.length < 2) return null;
            String[] queryParams = parts[1].split("&");
            for (String param : queryParams) {
                String[] keyVal = param.split("=");
                if (keyVal.length == 2 && "sessionId".equalsIgnoreCase(keyVal[0])) {
                    return keyVal[1];
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
