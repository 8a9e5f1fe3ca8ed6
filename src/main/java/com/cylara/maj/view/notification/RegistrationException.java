/*
 * Bridge error for failed push registration. Code and message are both ERROR_REGISTRATION_FAILED,
 * optionally with the underlying exception chained as its cause.
 */
package com.cylara.maj.view.notification;

import com.cylara.maj.view.bridge.BridgeException;

public class RegistrationException extends BridgeException
{
    public RegistrationException()
    {
        super("ERROR_REGISTRATION_FAILED", "ERROR_REGISTRATION_FAILED");
    }

    public RegistrationException(Exception e) {
        this();
        initCause(e);
    }
}
