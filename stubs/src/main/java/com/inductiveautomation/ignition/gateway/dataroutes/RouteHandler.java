// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.dataroutes;

import javax.servlet.http.HttpServletResponse;

/** Answers a request; what it returns is written as the response body. */
@FunctionalInterface
public interface RouteHandler {
    Object handle(RequestContext req, HttpServletResponse res) throws Exception;
}
