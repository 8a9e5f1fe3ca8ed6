/*
 * Bridge error with the fixed code ERROR_INVALID_PARAMETERS and a caller-given message, optionally
 * chained to an underlying exception as its cause.
 */
package com.cylara.maj.view.error;

import com.cylara.maj.view.bridge.BridgeException;

public class InvalidParametersException extends BridgeException {

    public InvalidParametersException(String message)
    {
        super("ERROR_INVALID_PARAMETERS", message);
    }

    public InvalidParametersException(String message, Exception e) {
        this(message);
        initCause(e);
    }

}
