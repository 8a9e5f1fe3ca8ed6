package com.cylara.mobiaudit.errors;

/**
 * Unchecked exception that wraps another throwable.
 */
public class WrappedException extends RuntimeException {

    /**
     * Construct a WrappedException
     *
     * @param cause - Throwable exception to wrap within WrappedException
     */
    public WrappedException(Throwable cause) {
        // getMessage() returns the cause's toString(), or null if the cause is null.
        super(cause);
    }
}
