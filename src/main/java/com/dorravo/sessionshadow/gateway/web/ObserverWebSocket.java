/*
 * Runs a plain WebSocket server that relays screenshot messages between viewers of the same
 * session. onOpen reads a sessionId from the handshake query string and records the connection in
 * a shared concurrent map, and onClose drops it. onMessage accepts JSON carrying sessionId and
 * html, checks the claimed sessionId against the one the sender registered with, then sends the
 * unchanged text to every open connection under that session, sender included. Connections opened
 * without a sessionId stay open but never enter the map, so their messages are dropped and they
 * receive nothing.
 */
package com.dorravo.sessionshadow.gateway.web;

import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.util.LoggerEx;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ObserverWebSocket extends WebSocketServer {
    private static final LoggerEx log = LoggerEx.newBuilder().build("ObserverScreenshotWebSocket");
    /**
     * Concurrent because library callbacks for different connections can run on separate threads
     * while onMessage iterates the map.
     */
    private final Map<WebSocket, String> sessionViewers = new ConcurrentHashMap<>();

    public ObserverWebSocket(int port) {
        // Binds the port on all local interfaces.
        super(new InetSocketAddress(port));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The descriptor is the path plus query, for example /?sessionId=abc.
        String uri = handshake.getResourceDescriptor();
        String sessionId = extractSessionId(uri);

        if (sessionId != null) {
            sessionViewers.put(conn, sessionId);
            log.info("Viewer connected for session: " + sessionId);
        } else {
            log.warn("Viewer connected without sessionId — connection will be ignored.");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Removing a connection that never registered is a no-op.
        sessionViewers.remove(conn);
        log.info("Viewer disconnected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            // Input that is not a JSON object, or lacks sessionId or html, throws here and ends in
            // the catch below.
            JsonObject obj = JsonParser.parseString(message).getAsJsonObject();
            String sessionId = obj.get("sessionId").getAsString();
            // The message must carry an html field
            obj.get("html").getAsString();
            // A sender registered under a with a message claiming b returns here, as does any
            // unregistered sender.
            if (!sessionId.equals(sessionViewers.get(conn))) {
                // Only a connection of this sessionId may send its screens
                return;
            }

            // Forward to all clients subscribed to this sessionId
            for (Map.Entry<WebSocket, String> entry : sessionViewers.entrySet()) {
                // isOpen skips connections that are closing but not yet removed by onClose.
                if (sessionId.equals(entry.getValue()) && entry.getKey().isOpen()) {
                    entry.getKey().send(message);
                }
            }
        } catch (Exception e) {
            // The whole message, html included, goes into the log.
            log.warn("Failed to parse screenshot message: " + message, e);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.error("Observer WebSocket error", ex);
    }

    @Override
    public void onStart() {
        log.info("Observer Screenshot WebSocket Server started on port " + getPort());
    }

    public void startServer() {
        // start() runs the server on its own thread, so this line can log before onStart fires.
        start();
        log.info("Observer Screenshot WebSocket Server listening on port " + getPort());
    }

    private String extractSessionId(String resource) {
        try {
            // Only the text between the first and any second ? is examined.
            String[] parts = resource.split("\\?");
            if (parts.length < 2) return null;

            String[] queryParams = parts[1].split("&");
            for (String param : queryParams) {
                // For sessionId=abc&x=1 the first pair returns abc; the key match ignores case,
                // the value is not URL-decoded, and pairs such as sessionId= or sessionId=a=b
                // split into other than two parts and are skipped.
                String[] keyVal = param.split("=");
                if (keyVal.length == 2 && "sessionId".equalsIgnoreCase(keyVal[0])) {
                    return keyVal[1];
                }
            }
        } catch (Exception ignored) {}
        // Also reached when the descriptor is null, since the resulting exception is swallowed.
        return null;
    }
}
