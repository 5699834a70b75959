// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.models;

public class ConfigCategory {
    private final String name;

    public ConfigCategory(String name, String titleKey) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
