// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.gateway.localdb.persistence;

/** A group of fields on a record form, by bundle key and order. */
public class Category {
    public Category(String key, int order) {
    }
}
