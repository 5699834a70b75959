/*
 * Serves JSON HTTP routes for a session-shadowing and support feature: it lists and describes
 * Perspective sessions, resolves hostnames, reports the stored WebSocket ports and tracks which
 * session ids are observed or supported. The two id sets are static, so every instance and the
 * static helpers at the bottom share one state. The POST routes add, remove or clear ids, and the
 * GET check routes read them. Ports and the screenshot interval come from the settings record with
 * id 0. Session data is reached by reflection through the Perspective module's class loader and
 * turned into JSON by a metrics-aware Gson.
 */
package com.dorravo.sessionshadow.gateway.web;

import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.common.gson.GsonBuilder;
import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.util.LoggerEx;
import com.inductiveautomation.ignition.gateway.dataroutes.HttpMethod;
import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.web.pages.status.serializers.MetricCounterSerializer;
import com.inductiveautomation.ignition.gateway.web.pages.status.serializers.MetricGaugeSerializer;
import com.inductiveautomation.ignition.gateway.web.pages.status.serializers.MetricMeterSerializer;
import com.inductiveautomation.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.inductiveautomation.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;
import com.dorravo.sessionshadow.gateway.records.SessionSettingsRecord;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

public class ShadowStatusRoutes {
    private final GatewayContext context;
    private final RouteGroup routes;

    private static final LoggerEx log = LoggerEx.newBuilder().build("ShadowStatusRoutes");

    /**
     * Session ids that clients asked to observe. It is a concurrent set, so adds, removes and
     * reads from separate requests need no locking, and it is static, so every instance and the
     * static helpers see the same contents.
     */
    private static final Set<String> observedSessions = ConcurrentHashMap.newKeySet();
    /**
     * Holds support sessions in the same way; in this class only the support routes and
     * clearSupportedSessions change it.
     */
    private static final Set<String> supportedSessions = ConcurrentHashMap.newKeySet();

    public ShadowStatusRoutes(GatewayContext context, RouteGroup routes) {
        this.context = context;
        this.routes = routes;
    }

    /**
     * Registers every route on the group given to the constructor, and no route is reachable until
     * this runs. Each handler returns a JsonObject as the body and, where it has a response, sets
     * its own status.
     */
    public void mountRoutes() {
        routes.newRoute("/shadowsessions")
                .type("application/json")
                .method(HttpMethod.GET)
                .handler((req, res) -> sessionsInfo())
                .mount();

        routes.newRoute("/activeSession")
                .method(HttpMethod.GET)
                .type("application/json")
                .handler(this::getActiveSessionInfo)
                .mount();

        // The register, stop and check routes come in shadow/support pairs that differ only in
        // which static set and which ports they use; their handlers read only the id parameter.
        routes.newRoute("/shadowsession/:project/:id")
                .method(HttpMethod.POST)
                .type("application/json")
                .handler(this::registerObserver)
                .mount();

        routes.newRoute("/supportsession/:project/:id")
                .method(HttpMethod.POST)
                .type("application/json")
                .handler(this::registerSupporter)
                .mount();

        routes.newRoute("/shadowsession/:project/:id/stop")
                .method(HttpMethod.POST)
                .type("application/json")
                .handler(this::stopObserving)
                .mount();

        routes.newRoute("/supportsession/:project/:id/stop")
                .method(HttpMethod.POST)
                .type("application/json")
                .handler(this::stopSupporting)
                .mount();

        routes.newRoute("/shadowsession/:project/:id/check")
                .method(HttpMethod.GET)
                .type("application/json")
                .handler(this::checkObserving)
                .mount();

        routes.newRoute("/supportsession/:project/:id/check")
                .method(HttpMethod.GET)
                .type("application/json")
                .handler(this::checkSupporting)
                .mount();

        // Returns one session's full serialized info, found by id, whether or not that id is in
        // either set.
        routes.newRoute("/shadowsession/:id/details")
                .method(HttpMethod.GET)
                .type("application/json")
                .handler(this::getSessionDetails)
                .mount();

        routes.newRoute("/resolve-hostname")
                .method(HttpMethod.GET)
                .type("application/json")
                .handler(this::resolveHostname)
                .mount();

        routes.newRoute("/ws-port")
                .method(HttpMethod.GET)
                .type("application/json")
                .handler(this::getWebSocketPort)
                .mount();

        // Empties only the observed set; the supported set has its own clear route below.
        routes.newRoute("/shadowsession/clear")
                .method(HttpMethod.POST)
                .type("application/json")
                .handler((req, res) -> {
                    // The reply reads the same whether the set held ids or was already empty.
                    observedSessions.clear();

                    JsonObject response = new JsonObject();
                    response.addProperty("status", "All sessions cleared.");
                    return response;
                })
                .mount();

        routes.newRoute("/supportsession/clear")
                .method(HttpMethod.POST)
                .type("application/json")
                .handler((req, res) -> {
                    supportedSessions.clear();

                    JsonObject response = new JsonObject();
                    response.addProperty("status", "All sessions cleared.");
                    return response;
                })
                .mount();

        routes.newRoute("/support-ws-port")
                .method(HttpMethod.GET)
                .type("application/json")
                .handler(this::getSupportWebSocketPort)
                .mount();

    }

    /**
     * Gson used to turn session info objects into JSON trees, with Ignition's status-page
     * serializers for Dropwizard metric types. Gauge and Snapshot use hierarchy adapters, so
     * subclasses match too; Counter, Meter and Timer match only their exact types.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(com.codahale.metrics.Gauge.class, new MetricGaugeSerializer())
            .registerTypeAdapter(com.codahale.metrics.Counter.class, new MetricCounterSerializer())
            .registerTypeAdapter(com.codahale.metrics.Meter.class, new MetricMeterSerializer())
            .registerTypeAdapter(com.codahale.metrics.Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(com.codahale.metrics.Snapshot.class, new MetricSnapshotSerializer())
            .create();

    /**
     * Reaches Perspective's session monitor by reflection through the Perspective module's own
     * class loader and serializes its session list. It returns the list under "sessions", minus
     * entries whose sessionScope is "designer" in any case. Any exception on the way yields only
     * an "error" property instead.
     */
    private JsonObject sessionsInfo() {
        JsonObject data = new JsonObject();
        // Saved so that the finally block can put it back; without the restore, the request thread
        // would keep Perspective's loader after this call returns.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            ClassLoader perspectiveClassLoader = context.getModule("com.inductiveautomation.perspective")
                    .getClass().getClassLoader();
            // Switched only for the length of the reflective calls, so that code inside
            // Perspective that relies on the context class loader can find its own classes.
            Thread.currentThread().setContextClassLoader(perspectiveClassLoader);

            Class<?> perspectiveContextClass = perspectiveClassLoader.loadClass(
                    "com.inductiveautomation.perspective.gateway.api.PerspectiveContext");

            // Calls the static PerspectiveContext.get(GatewayContext), so the receiver passed to
            // invoke is null.
            Object perspectiveContext = perspectiveContextClass.getMethod("get", GatewayContext.class)
                    .invoke(null, context);
            Object sessionMonitor = perspectiveContextClass.getMethod("getSessionMonitor").invoke(perspectiveContext);

            List<?> sessionInfos = (List<?>) sessionMonitor.getClass()
                    .getMethod("getSessionInfos")
                    .invoke(sessionMonitor);

            // Expects the list to serialize to an array of objects; if it does not, getAsJsonArray
            // or getAsJsonObject throws and control goes to the catch.
            JsonArray allSessions = GSON.toJsonTree(sessionInfos).getAsJsonArray();
            JsonArray filtered = new JsonArray();

            for (JsonElement el : allSessions) {
                JsonObject obj = el.getAsJsonObject();
                // An entry with no sessionScope becomes "" and is kept:
                // {"sessionScope":"Designer"} is dropped, while {"id":"x"} is kept.
                String scope = obj.has("sessionScope") ? obj.get("sessionScope").getAsString() : "";
                if (!"designer".equalsIgnoreCase(scope)) {
                    filtered.add(obj);
                }
            }

            data.add("sessions", filtered);
        } catch (Exception e) {
            log.error("Error retrieving Perspective sessions", e);
            data.addProperty("error", "Perspective module not available");
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }

        return data;
    }

    private JsonObject resolveHostname(RequestContext req, HttpServletResponse res) {
        JsonObject result = new JsonObject();
        String ip = req.getParameter("ip");

        // An empty or missing parameter is rejected before any lookup, with status 400.
        if (ip == null || ip.isEmpty()) {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            result.addProperty("error", "Missing 'ip' query parameter.");
            return result;
        }

        try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            result.addProperty("ip", ip);
            result.addProperty("hostname", inetAddress.getHostName());
            res.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            result.addProperty("ip", ip);
            result.addProperty("hostname", "Unknown");
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        return result;
    }

    /**
     * Reports isObserving true only when sessionId is in the observed set. projectName is echoed
     * from sessionProject without any check and defaults to "UNKNOWN". A missing sessionId gives
     * isObserving false with status 200, not an error.
     */
    private JsonObject getActiveSessionInfo(RequestContext req, HttpServletResponse res) {
        JsonObject result = new JsonObject();

        try {
            String sessionId = req.getParameter("sessionId");
            String project = req.getParameter("sessionProject");

            if (sessionId != null && observedSessions.contains(sessionId)) {
                result.addProperty("sessionId", sessionId);
                result.addProperty("projectName", project != null ? project : "UNKNOWN");
                result.addProperty("isObserving", true);
            } else {
                result.addProperty("isObserving", false);
            }

            res.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            result.addProperty("error", "Failed to detect active session");
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        return result;
    }

    /**
     * Returns both shadow ports as strings, while the check routes return them as numbers. If the
     * lookup throws or gives null, or a port is null, the exception leads to status 500 and an
     * error property.
     */
    private JsonObject getWebSocketPort(RequestContext req, HttpServletResponse res) {
        JsonObject obj = new JsonObject();
        try {
            SessionSettingsRecord settings = context.getPersistenceInterface()
                    .find(SessionSettingsRecord.META, 0L);
            obj.addProperty("port", settings.getWebSocketPort().toString());
            obj.addProperty("sPort", settings.getSecureWebSocketPort().toString());
            res.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            obj.addProperty("error", "Failed to retrieve WebSocket ports");
        }
        return obj;
    }

    /**
     * Adds the id to the observed set. Adding an id that is already there changes nothing but
     * still answers 200. Only a null id is rejected, so an empty string would be stored.
     */
    private JsonObject registerObserver(RequestContext req, HttpServletResponse res) {
        String sessionId = req.getParameter("id");
        JsonObject response = new JsonObject();
        if (sessionId != null) {
            observedSessions.add(sessionId);
            response.addProperty("status", "Observing session: " + sessionId);
            res.setStatus(HttpServletResponse.SC_OK);
        } else {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.addProperty("error", "Session ID required");
        }
        return response;
    }

    private JsonObject registerSupporter(RequestContext req, HttpServletResponse res) {
        String sessionId = req.getParameter("id");
        JsonObject response = new JsonObject();
        if (sessionId != null) {
            supportedSessions.add(sessionId);
            response.addProperty("status", "Supporting session: " + sessionId);
            res.setStatus(HttpServletResponse.SC_OK);
        } else {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.addProperty("error", "Session ID required");
        }
        return response;
    }

    /**
     * Removing an id that was never registered still reports success with status 200.
     */
    private JsonObject stopObserving(RequestContext req, HttpServletResponse res) {
        String sessionId = req.getParameter("id");
        JsonObject response = new JsonObject();
        if (sessionId != null) {
            observedSessions.remove(sessionId);
            response.addProperty("status", "Stopped observing session: " + sessionId);
            res.setStatus(HttpServletResponse.SC_OK);
        } else {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.addProperty("error", "Session ID required");
        }
        return response;
    }
    /**
     * Does the same as stopObserving, but on the supported set.
     */
    private JsonObject stopSupporting(RequestContext req, HttpServletResponse res) {
        String sessionId = req.getParameter("id");
        JsonObject response = new JsonObject();
        if (sessionId != null) {
            supportedSessions.remove(sessionId);
            response.addProperty("status", "Stopped supporting session: " + sessionId);
            res.setStatus(HttpServletResponse.SC_OK);
        } else {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.addProperty("error", "Session ID required");
        }
        return response;
    }

    /**
     * Combines the observed flag for the id with the shadow socket's ports and the screenshot
     * interval. When the settings cannot be read, fixed fallback values are returned, the status
     * stays 200 in both cases, and only the log shows which values were sent.
     */
    private JsonObject checkObserving(RequestContext req, HttpServletResponse res) {
        String sessionId = req.getParameter("id");
        JsonObject response = new JsonObject();

        if (sessionId != null) {
            boolean isObserved = observedSessions.contains(sessionId);
            response.addProperty("isObserving", isObserved);

            try {
                // Load the stored settings record
                SessionSettingsRecord settings = context.getPersistenceInterface()
                        .find(SessionSettingsRecord.META, 0L);

                // The getters return boxed values, as the toString calls elsewhere show, so a null
                // stored port throws here on unboxing and the fallback values are used.
                int port = settings.getWebSocketPort();
                int sPort = settings.getSecureWebSocketPort();
                long ms = settings.getScreenshotIntervalMs();

                response.addProperty("websocketPort", port);
                response.addProperty("sWebsocketPort", sPort);
                response.addProperty("intervalMs", ms);

            } catch (Exception e) {
                // Fallback
                response.addProperty("websocketPort", 8083);
                response.addProperty("sWebsocketPort", 8033);
                response.addProperty("intervalMs", 1500L);
                log.warn("Could not retrieve WebSocket port, using default.", e);
            }

            res.setStatus(HttpServletResponse.SC_OK);
        } else {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.addProperty("error", "Session ID required");
        }
        return response;
    }

    /**
     * Does the same as checkObserving, but reads the supported set and the support ports, with its
     * own fallback ports. The response uses the same field names as the shadow check, apart from
     * "isSupporting".
     */
    private JsonObject checkSupporting(RequestContext req, HttpServletResponse res) {
        String sessionId = req.getParameter("id");
        JsonObject response = new JsonObject();

        if (sessionId != null) {
            boolean isSupported = supportedSessions.contains(sessionId);
            response.addProperty("isSupporting", isSupported);

            try {
                // Load the stored settings record
                SessionSettingsRecord settings = context.getPersistenceInterface()
                        .find(SessionSettingsRecord.META, 0L);

                int port = settings.getSupportPort();
                int sPort = settings.getSecureSupportPort();
                long ms = settings.getScreenshotIntervalMs();

                response.addProperty("websocketPort", port);
                response.addProperty("sWebsocketPort", sPort);
                response.addProperty("intervalMs", ms);

            } catch (Exception e) {
                // Fallback
                response.addProperty("websocketPort", 8084);
                response.addProperty("sWebsocketPort", 8034);
                response.addProperty("intervalMs", 1500L);
                log.warn("Could not retrieve WebSocket port, using default.", e);
            }

            res.setStatus(HttpServletResponse.SC_OK);
        } else {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.addProperty("error", "Session ID required");
        }
        return response;
    }

    /**
     * Finds one session by id, reaching the monitor the same way sessionsInfo does, without
     * removing designer sessions. It matches the serialized "id" case-insensitively and returns
     * the first match unchanged, so id=abc matches {"id":"ABC"}. No match gives 404, and any
     * exception gives 500.
     */
    private JsonObject getSessionDetails(RequestContext req, HttpServletResponse res) {
        JsonObject result = new JsonObject();
        String sessionId = req.getParameter("id");

        if (sessionId == null || sessionId.isEmpty()) {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            result.addProperty("error", "Missing session ID.");
            return result;
        }

        // Restored in the finally block, which also runs when the loop returns early with a match.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader perspectiveClassLoader = context.getModule("com.inductiveautomation.perspective")
                    .getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(perspectiveClassLoader);

            Class<?> perspectiveContextClass = perspectiveClassLoader.loadClass(
                    "com.inductiveautomation.perspective.gateway.api.PerspectiveContext");

            Object perspectiveContext = perspectiveContextClass.getMethod("get", GatewayContext.class)
                    .invoke(null, context);
            Object sessionMonitor = perspectiveContextClass.getMethod("getSessionMonitor").invoke(perspectiveContext);

            List<?> sessionInfos = (List<?>) sessionMonitor.getClass()
                    .getMethod("getSessionInfos")
                    .invoke(sessionMonitor);

            JsonArray allSessions = GSON.toJsonTree(sessionInfos).getAsJsonArray();

            for (JsonElement el : allSessions) {
                JsonObject obj = el.getAsJsonObject();
                String id = obj.has("id") ? obj.get("id").getAsString() : "";
                if (sessionId.equalsIgnoreCase(id)) {
                    res.setStatus(HttpServletResponse.SC_OK);
                    return obj;
                }
            }

            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
            result.addProperty("error", "Session not found");

        } catch (Exception e) {
            log.error("Failed to retrieve session info for ID: " + sessionId, e);
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            result.addProperty("error", "Failed to fetch session info.");
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }

        return result;
    }


    /**
     * Works like getWebSocketPort, but returns the support ports as strings.
     */
    private JsonObject getSupportWebSocketPort(RequestContext req, HttpServletResponse res) {
        JsonObject obj = new JsonObject();
        try {
            SessionSettingsRecord settings = context.getPersistenceInterface()
                    .find(SessionSettingsRecord.META, 0L);
            obj.addProperty("port", settings.getSupportPort().toString());
            obj.addProperty("sPort", settings.getSecureSupportPort().toString());
            res.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            obj.addProperty("error", "Failed to retrieve Support WebSocket ports");
        }
        return obj;
    }

    /**
     * Lets other code ask whether an id is observed; it returns false for ids never added or
     * already stopped. A null id throws, because a ConcurrentHashMap key set rejects null.
     */
    public static boolean isSessionObserved(String sessionId) {
        return observedSessions.contains(sessionId);
    }

    /**
     * Has the same effect as the /shadowsession/clear route, without building a reply.
     */
    public static void clearObservedSessions() {
        observedSessions.clear();
    }

    public static void clearSupportedSessions() {
        supportedSessions.clear();
    }
    
    /**
     * Returns the shared set itself, not a copy, so callers see later route changes, and any
     * change they make is seen by the routes.
     */
    public static Set<String> getObservedSessions() {
        return observedSessions;
    }
}
