/*
 * Bridge error with code ERROR_NO_ACTIVE_PROFILE, sent when a call requires an active profile and
 * none exists.
 */
package com.cylara.maj.view.profile;

import com.cylara.maj.view.bridge.BridgeException;

public class NoActiveProfileException extends BridgeException {

    public NoActiveProfileException() {

        super("ERROR_NO_ACTIVE_PROFILE", "Active profile was not found!");
    }
}
