package com.cylara.mobiaudit.model;

/**
 * Unchecked wrapper of a failure to read a profile's inbox data file.
 */
public class InboxManagerFileReadException extends RuntimeException {

    public InboxManagerFileReadException(Exception cause) {
        super(cause);
    }
}
