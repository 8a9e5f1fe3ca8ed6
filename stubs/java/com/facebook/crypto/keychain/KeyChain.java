// Stand-in for Facebook Conceal's KeyChain (Conceal's native library cannot load on a desktop JVM): the source of keys and IVs for Crypto.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

/**
 * Hands out the cipher key and fresh IVs that Crypto encrypts with.
 */
public interface KeyChain {

    byte[] getCipherKey() throws KeyChainException;

    byte[] getMacKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;

    void destroyKeys();
}
