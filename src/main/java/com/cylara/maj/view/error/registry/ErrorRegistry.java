/*
 * Holds error records in a string-keyed map. removeError stores null under the key instead of
 * deleting it, so the key itself stays in the map.
 */
package com.cylara.maj.view.error.registry;

import java.util.HashMap;

public class ErrorRegistry {

    private HashMap<String, ErrorRecord> errors = new HashMap<>();

    private void putError(String key, ErrorRecord error) {
        errors.put(key, error);
    }

    public void removeError(String key) {
        putError(key, null);
    }
}
