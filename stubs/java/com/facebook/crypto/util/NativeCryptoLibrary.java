// Stand-in for Facebook Conceal's NativeCryptoLibrary (Conceal's native library cannot load on a desktop JVM).
package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

/**
 * The library Crypto makes sure is loaded before it encrypts or decrypts.
 */
public interface NativeCryptoLibrary {

    void ensureCryptoLoaded() throws CryptoInitializationException;
}
