// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.common.licensing;

/** The license state the gateway hands to a module's startup. */
public class LicenseState {
}
