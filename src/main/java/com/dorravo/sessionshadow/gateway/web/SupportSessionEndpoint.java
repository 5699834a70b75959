/*
 * Hands every text message on /sessionshadow/support to SupportWebRTCManager and keeps one static
 * sessionId-to-Session map shared by all endpoint instances; onClose removes every entry pointing
 * at the closed Session, so a connection registered under several ids loses all of them.
 */
package com.dorravo.sessionshadow.gateway.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * The WebRTC support signalling endpoint: each text message goes to {@link SupportWebRTCManager}, which registers
 * senders here by sessionId.
 */
@ServerEndpoint("/sessionshadow/support")
public class SupportSessionEndpoint {
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    @OnMessage
    public void onMessage(Session session, String message) {
        SupportWebRTCManager.handleMessage(session, message);
    }

    @OnClose
    public void onClose(Session session) {
        sessions.values().removeIf(session::equals);
    }

    public static void registerSession(String sessionId, Session session) {
        sessions.put(sessionId, session);
    }

    public static Session getSession(String sessionId) {
        return sessions.get(sessionId);
    }
}
