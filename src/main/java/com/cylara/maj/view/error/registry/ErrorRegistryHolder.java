/*
 * Exposes one process-wide ErrorRegistry, created eagerly when the class loads.
 */
package com.cylara.maj.view.error.registry;

public class ErrorRegistryHolder {

    private static final ErrorRegistry registry = new ErrorRegistry();

    public static ErrorRegistry getRegistry() {
        return registry;
    }

}
