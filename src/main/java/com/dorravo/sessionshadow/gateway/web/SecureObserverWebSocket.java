/*
 * TLS variant of the session relay: the constructor installs an SSL socket factory built from the
 * given SSLContext, so clients connect over wss. Connections register under the sessionId from
 * their handshake query string and are removed on close. Any text from a registered connection is
 * forwarded unparsed to every open connection in the same session, the sender included, while text
 * from an unregistered connection is dropped.
 */
package com.dorravo.sessionshadow.gateway.web;

import com.inductiveautomation.ignition.common.util.LoggerEx;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class SecureObserverWebSocket extends WebSocketServer {
    private static final LoggerEx log = LoggerEx.newBuilder().build("SecureObserverWebSocket");
    private final Map<WebSocket, String> sessionViewers = new ConcurrentHashMap<>();

    public SecureObserverWebSocket(int port, SSLContext sslContext) {
        super(new InetSocketAddress(port));
        // Set in the constructor so TLS applies before startServer begins accepting connections.
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String sessionId = extractSessionId(handshake.getResourceDescriptor());
        if (sessionId != null) {
            sessionViewers.put(conn, sessionId);
            log.info("Secure Observer connected for session: " + sessionId);
        } else {
            log.warn("Secure Observer connected without sessionId — ignoring");
        }
    }

    public void startServer(){
        start();
        log.info("Secure Observer WebSocket Server listening on port " + getPort());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessionViewers.remove(conn);
        log.info("Secure Observer disconnected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // The session comes from the registration map, not from the message, so senders cannot
        // address another session.
        String sessionId = sessionViewers.get(conn);
        if (sessionId == null) {
            // Connections without a sessionId are ignored
            return;
        }
        // With A, B and C registered under s, a message from A reaches all three, A included.
        sessionViewers.entrySet().stream()
                .filter(entry -> sessionId.equals(entry.getValue()))
                .forEach(entry -> {
                    if (entry.getKey().isOpen()) {
                        entry.getKey().send(message);
                    }
                });
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.error("Secure Observer WebSocket server error", ex);
    }

    @Override
    public void onStart() {
        log.info("Secure Observer WebSocket Server started on port " + getPort());
    }

    /**
     * Parses the query the same way as the plain observer server: first case-insensitive sessionId
     * pair with exactly one =, value not decoded, null on any failure.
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
