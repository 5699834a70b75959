// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.pages.status.overviewmeta;

public class InfoLine {
    private final String text;
    private final boolean warning;

    public InfoLine(String text, boolean warning) {
        this.text = text;
        this.warning = warning;
    }

    public String getText() { return text; }
    public boolean isWarning() { return warning; }
}
