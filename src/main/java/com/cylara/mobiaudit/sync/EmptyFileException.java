package com.cylara.mobiaudit.sync;

import java.io.IOException;

/**
 * Thrown when an attachment to upload has no content.
 */
public class EmptyFileException extends IOException {

    public EmptyFileException(String message) {
        super(message);
    }
}
