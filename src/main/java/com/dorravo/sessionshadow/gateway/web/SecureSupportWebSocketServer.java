/*
 * TLS WebSocket relay for support sessions that passes signalling, chat and control messages
 * between the participants of a session. Each connection registers under the sessionId from its
 * handshake query string and is removed on close. onMessage reads the JSON type field and forwards
 * only listed types through forwardMessage, which sends the unchanged text to every other open
 * connection of the sender's session; pong is swallowed and unknown types are logged. Parse
 * failures, including a missing type field, are caught and logged without closing the connection.
 */
package com.dorravo.sessionshadow.gateway.web;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.util.LoggerEx;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class SecureSupportWebSocketServer extends WebSocketServer {
    private static final LoggerEx log = LoggerEx.newBuilder().build("SecureSupportWebSocket");
    private final Map<WebSocket, String> sessionViewers = new ConcurrentHashMap<>();

    public SecureSupportWebSocketServer(int port, SSLContext sslContext) {
        super(new InetSocketAddress(port));
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String sessionId = extractSessionId(handshake.getResourceDescriptor());
        if (sessionId != null) {
            sessionViewers.put(conn, sessionId);
            log.info("Secure Support connection established for session: " + sessionId);
        } else {
            log.warn("Secure Support connection missing sessionId — ignoring");
        }
    }

    public void startServer(){
        start();
        log.info("Secure Support WebSocket Server listening on port " + getPort());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessionViewers.remove(conn);
        log.info("Secure Support connection closed: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonObject obj = JsonParser.parseString(message).getAsJsonObject();
            // A message without a type field throws here and lands in the catch below.
            String type = obj.get("type").getAsString();

            // Matching is exact and case-sensitive, so Offer falls to the default branch.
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
                case "ping":
                    // Unregistered senders pass this switch but are dropped inside forwardMessage.
                    forwardMessage(conn, message); // Relay to the other connections of the same session
                    break;

                // A pong is not relayed, so it never reaches the other participants.
                case "pong":
                    // No-op
                    break;

                default:
                    // getHostName can trigger a reverse name lookup on this thread.
                    log.warn("Unknown message type received: " + type + ", from " + conn.getRemoteSocketAddress().getHostName() + " on port " + conn.getRemoteSocketAddress().getPort());
                    break;
            }

        } catch (Exception e) {
            log.error("Failed to process incoming WebSocket message for Secure Websocket", e);
        }
    }

    private void forwardMessage(WebSocket sender, String message) {
        // The session is taken from the sender's registration, never from the message body.
        String sessionId = sessionViewers.get(sender);
        if (sessionId == null) {
            // Connections without a sessionId are ignored
            return;
        }
        // Relay to every open connection of the same session except the sender
        sessionViewers.forEach((client, clientSessionId) -> {
            // Comparing by reference excludes only the sender: with A, B and C in session s, a
            // message from A goes to B and C.
            if (client != sender && sessionId.equals(clientSessionId) && client.isOpen()) {
                client.send(message);
            }
        });
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.error("Secure Support WebSocket server error", ex);
    }

    @Override
    public void onStart() {
        log.info("Secure Support WebSocket Server started on port " + getPort());
    }

    /**
     * Same query parsing as the observer servers: the first case-insensitive sessionId pair with
     * one = wins, the value is not decoded, and failures give null.
     */
    private String extractSessionId(String resource) {
        try {
            String[] parts = resource.split("\\?");
            if (parts.length < 2) return null;
            for (String param : parts[1].split("&")) {
                String[] keyVal = param.split("=");
                if (keyVal.length == 2 && "sessionId".equalsIgnoreCase(keyVal[0])) {
                    return keyVal[1];
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
