package com.cylara.maj.view.bridge;

import java.util.HashMap;

/**
 * Exception class used for errors that occur while executing asynchronous methods of
 * MAJ BridgeAPI objects.
 * BridgeExceptions provide an errorCode in addition to the exception message and
 * a HashMap of additional String, Integer, Long, or Boolean key-value properties ("extras").
 *
 * BridgeExceptions are convertible to JSON for transmission to JavaScript.
 */
public class BridgeException extends RuntimeException {

    /**
     * Returned by reference. putExtra adds only String values, but buildErrorJson also accepts
     * Integer, Long and Boolean placed in the map directly.
     */
    private HashMap<String,Object> extras = new HashMap<>();
    private String errorCode;

    public BridgeException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public HashMap<String,Object> getExtras() {
        return extras;
    }

    /**
     * Replaces any existing value under the same key.
     */
    public void putExtra(String key, String extra) {
        extras.put(key, extra);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
