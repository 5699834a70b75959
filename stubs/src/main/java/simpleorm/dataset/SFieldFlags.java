// Stand-in for the simpleorm classes of the Ignition 8.1 SDK, not their code: only the members the module calls.
package simpleorm.dataset;

public enum SFieldFlags {
    SMANDATORY, SDESCRIPTIVE
}
