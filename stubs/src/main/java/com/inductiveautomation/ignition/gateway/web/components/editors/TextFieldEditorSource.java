// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.components.editors;

public class TextFieldEditorSource implements IEditorSource {
    private static final TextFieldEditorSource SHARED = new TextFieldEditorSource();

    public static TextFieldEditorSource getSharedInstance() {
        return SHARED;
    }
}
