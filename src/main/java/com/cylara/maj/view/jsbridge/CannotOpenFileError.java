/*
 * Bridge error with code ERROR_CANNOT_OPEN_FILE, thrown when no installed app can view a saved
 * file.
 */
package com.cylara.maj.view.jsbridge;

import com.cylara.maj.view.bridge.BridgeException;

public class CannotOpenFileError extends BridgeException {
    public CannotOpenFileError() {
        super("ERROR_CANNOT_OPEN_FILE", "File cannot be opened!");
    }
}
