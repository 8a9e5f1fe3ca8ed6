// Stand-in for Facebook Conceal's KeyChainException (Conceal's native library cannot load on a desktop JVM).
package com.facebook.crypto.exception;

/**
 * Thrown when a key chain cannot hand out a key.
 */
public class KeyChainException extends Exception {

    public KeyChainException(String message) {
        super(message);
    }

    public KeyChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
