// Stand-in for the Perspective module of Ignition 8.1, not its code: what the module reaches by reflection.
package com.inductiveautomation.perspective.gateway.api;

import java.util.ArrayList;
import java.util.List;

/** The open Perspective sessions; the stand-in gateway is given them at start. */
public class PerspectiveSessionMonitor {
    private final List<SessionInfo> sessions;

    public PerspectiveSessionMonitor(List<SessionInfo> sessions) {
        this.sessions = sessions;
    }

    public List<SessionInfo> getSessionInfos() {
        return new ArrayList<>(sessions);
    }

    public static class SessionInfo {
        public final String id;
        public final String projectName;
        public final String sessionScope;
        public final String userName;

        public SessionInfo(String id, String projectName, String sessionScope, String userName) {
            this.id = id;
            this.projectName = projectName;
            this.sessionScope = sessionScope;
            this.userName = userName;
        }
    }
}
