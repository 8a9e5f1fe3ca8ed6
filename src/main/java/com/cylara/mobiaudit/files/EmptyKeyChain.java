/*
 * Implements KeyChain with fixed keys, an empty cipher key, a null MAC key and nothing to destroy;
 * only getNewIV produces fresh data.
 */
package com.cylara.mobiaudit.files;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.android.crypto.keychain.SecureRandomFix;

/**
 * Empty key chain.
 */
public class EmptyKeyChain implements KeyChain {

    @Override
    public void destroyKeys() {
    }

    @Override
    public byte[] getCipherKey() {
        return new byte[] {};
    }

    @Override
    public byte[] getMacKey() {
        return null;
    }

    @Override
    public byte[] getNewIV() {
        // Sized for the 128-bit key configuration and filled from a locally created secure random
        // source.
        final byte[] result = new byte[CryptoConfig.KEY_128.ivLength];
        SecureRandomFix.createLocalSecureRandom().nextBytes(result);
        return result;
    }
}
