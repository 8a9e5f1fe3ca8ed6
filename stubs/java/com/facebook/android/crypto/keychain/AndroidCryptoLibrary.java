// Stand-in for Facebook Conceal's AndroidCryptoLibrary (Conceal's native library cannot load on a desktop JVM): the stand-in Crypto uses the JDK's javax.crypto, so there is no native library to load.
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.util.NativeCryptoLibrary;

import javax.crypto.Cipher;

/**
 * Checks that the platform offers the AES/GCM cipher Crypto encrypts with.
 */
public class AndroidCryptoLibrary implements NativeCryptoLibrary {

    private boolean loaded;

    @Override
    public synchronized void ensureCryptoLoaded() throws CryptoInitializationException {
        if (!loaded) {
            try {
                Cipher.getInstance("AES/GCM/NoPadding");
            } catch (Exception e) {
                throw new CryptoInitializationException(e);
            }
            loaded = true;
        }
    }
}
