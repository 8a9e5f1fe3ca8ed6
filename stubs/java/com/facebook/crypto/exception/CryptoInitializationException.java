// Stand-in for Facebook Conceal's CryptoInitializationException (Conceal's native library cannot load on a desktop JVM).
package com.facebook.crypto.exception;

/**
 * Thrown when the cipher cannot be set up.
 */
public class CryptoInitializationException extends Exception {

    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
