package com.cylara.maj.view.bridge;

/**
 * Used for reporting errors which were not instances
 * of BridgeException. The unexpected exception is set as the cause exception,
 * and the inner stacktrace will be a part of this exception.
 */
public class UnexpectedBridgeException extends BridgeException {

    public UnexpectedBridgeException() {
        super("ERROR_UNEXPECTED", "Unexpected error");
    }

    public UnexpectedBridgeException(Exception cause) {
        // this() leaves the cause unset, which initCause requires; it throws if a cause is already
        // present.
        this();

        initCause(cause);

    }
}
