/*
 * Relays control-related JSON messages for support sessions between WebSocket peers stored through
 * SupportSessionEndpoint, keyed by the message's sessionId, and records per session whether
 * control is granted. A register message stores the sender, and later messages for that id go to
 * the stored session.
 */
package com.dorravo.sessionshadow.gateway.web;

import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.json.JSONObject;

public class SupportWebRTCManager {

    /**
     * Control flag per session id; isControlGranted reads an id that was never set as false.
     */
    private static final ConcurrentHashMap<String, Boolean> controlGranted = new ConcurrentHashMap<>();

    public static void handleMessage(Session sender, String rawMessage) {
        try {
            // A missing type or sessionId makes getString throw, and the catch prints the error
            // and drops the message.
            JSONObject message = new JSONObject(rawMessage);
            String type = message.getString("type");
            String sessionId = message.getString("sessionId");

            // 1. If it's registering, store the session
            if (type.equals("register")) {
                SupportSessionEndpoint.registerSession(sessionId, sender);
                return;
            }

            // 2. If it's requesting control, forward to the registered session
            if (type.equals("request-control")) {
                Session client = SupportSessionEndpoint.getSession(sessionId);
                if (client != null && client.isOpen()) {
                    // Sends the re-serialized message rather than rawMessage, so key order and
                    // spacing may differ from what arrived.
                    client.getAsyncRemote().sendText(message.toString());
                }
                return;
            }

            // 3. If control was granted/revoked, update state; only the registered session grants its control
            if (type.equals("grant-control")) {
                // A grant from any peer other than the registered one is dropped without
                // forwarding. An accepted grant falls through to step 4 and is forwarded.
                if (!sender.equals(SupportSessionEndpoint.getSession(sessionId))) {
                    return;
                }
                controlGranted.put(sessionId, true);
            } else if (type.equals("revoke-control")) {
                // Records false and, like a grant, goes on to forwarding.
                controlGranted.put(sessionId, false);
            }

            // 4. Forward all other messages to the registered session
            Session receiver = SupportSessionEndpoint.getSession(sessionId);
            if (receiver != null && receiver.isOpen()) {
                receiver.getAsyncRemote().sendText(rawMessage);
            } else {
                System.err.println("No receiver session found for: " + sessionId);
            }

        } catch (Exception e) {
            System.err.println("Error handling support message: " + e.getMessage());
        }
    }

    public static boolean isControlGranted(String sessionId) {
        return controlGranted.getOrDefault(sessionId, false);
    }
}
