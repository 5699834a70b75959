// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.components;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/** A panel of the config section; the stand-in renders it as plain HTML in place of Wicket markup. */
public abstract class ConfigPanel {
    public abstract Pair<String, String> getMenuLocation();

    public abstract String render();

    /** Takes the values a form POST sent. */
    public abstract void submit(Map<String, String[]> parameters);
}
