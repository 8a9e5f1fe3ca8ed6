/*
 * Unchecked exception taking an optional message and cause, each passed straight to
 * RuntimeException, so callers need no throws clause.
 */
package com.cylara.mobiaudit.errors;

/**
 * Generic unchecked exception type.
 */
public class LibraryException extends RuntimeException {

    public LibraryException() {
        super();
    }

    public LibraryException(String message) {
        super(message);
    }

    public LibraryException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
