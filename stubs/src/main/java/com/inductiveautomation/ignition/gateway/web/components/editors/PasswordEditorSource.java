// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.components.editors;

public class PasswordEditorSource implements IEditorSource {
    private static final PasswordEditorSource SHARED = new PasswordEditorSource();

    public static PasswordEditorSource getSharedInstance() {
        return SHARED;
    }
}
