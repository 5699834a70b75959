// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.pages;

/** The config page that holds a config panel. */
public interface IConfigPage {
}
