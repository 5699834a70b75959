// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.models;

import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

/** A tab of the config section, shown at /web/config/&lt;category&gt;.&lt;name&gt;. */
public interface IConfigTab {
    ConfigCategory getCategory();

    String getName();

    ConfigPanel getPanel(IConfigPage configPage);
}
