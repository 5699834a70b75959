// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET, POST
}
