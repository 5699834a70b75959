// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.dataroutes;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A module's routes; the stand-in gateway serves them under /main/data/&lt;module id&gt;/. */
public class RouteGroup extends HttpServlet {
    private final List<RouteMounter> routes = new CopyOnWriteArrayList<>();

    public RouteMounter newRoute(String path) {
        return new RouteMounter(path);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String[] segments = req.getPathInfo() == null ? new String[0] : req.getPathInfo().split("/");
        for (RouteMounter route : routes) {
            Map<String, String> parameters = route.match(req.getMethod(), segments);
            if (parameters != null) {
                res.setContentType(route.type);
                try {
                    Object body = route.handler.handle(new RequestContext(req, parameters), res);
                    if (body != null) {
                        res.getWriter().write(body.toString());
                    }
                } catch (Exception e) {
                    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
                }
                return;
            }
        }
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public class RouteMounter {
        private final String[] pattern;
        private HttpMethod method = HttpMethod.GET;
        private String type;
        private RouteHandler handler;

        RouteMounter(String path) {
            this.pattern = path.split("/");
        }

        public RouteMounter type(String type) {
            this.type = type;
            return this;
        }

        public RouteMounter method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RouteMounter handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        public void mount() {
            routes.add(this);
        }

        /** The path parameters where the method and path match this route, else null. */
        private Map<String, String> match(String requestMethod, String[] segments) {
            if (!method.name().equals(requestMethod) || segments.length != pattern.length) {
                return null;
            }
            Map<String, String> parameters = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith(":")) {
                    parameters.put(pattern[i].substring(1), segments[i]);
                } else if (!pattern[i].equals(segments[i])) {
                    return null;
                }
            }
            return parameters;
        }
    }
}
