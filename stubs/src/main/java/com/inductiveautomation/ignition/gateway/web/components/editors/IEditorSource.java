// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.web.components.editors;

/** The kind of editor a record form uses for a field. */
public interface IEditorSource {
}
