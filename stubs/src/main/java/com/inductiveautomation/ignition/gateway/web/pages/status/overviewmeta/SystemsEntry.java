// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.pages.status.overviewmeta;

public class SystemsEntry {
    private final String label;
    private final InfoLine info;
    private final String link;

    public SystemsEntry(String label, InfoLine info, String link) {
        this.label = label;
        this.info = info;
        this.link = link;
    }

    public String getLabel() { return label; }
    public InfoLine getInfo() { return info; }
    public String getLink() { return link; }
}
