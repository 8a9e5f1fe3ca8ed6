/*
 * Unchecked exception carrying a fixed message for rejected file names.
 */
package com.cylara.mobiaudit.survey;

public class InvalidFilenameException extends RuntimeException {

    public InvalidFilenameException() {
        super("Invalid Filename detected.");
    }

}
