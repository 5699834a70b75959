// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.dataroutes;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {
    private final HttpServletRequest request;
    private final Map<String, String> pathParameters;

    public RequestContext(HttpServletRequest request, Map<String, String> pathParameters) {
        this.request = request;
        this.pathParameters = pathParameters;
    }

    /** A path parameter (":name" in the route) or else a query or form parameter. */
    public String getParameter(String name) {
        String value = pathParameters.get(name);
        return value != null ? value : request.getParameter(name);
    }
}
