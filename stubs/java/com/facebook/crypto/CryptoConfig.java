// Stand-in for Facebook Conceal's CryptoConfig (Conceal's native library cannot load on a desktop JVM): the AES/GCM parameters.
package com.facebook.crypto;

/**
 * Cipher parameters: the id written into the cipher text header and the key, IV and tag lengths
 * in bytes.
 */
public enum CryptoConfig {

    KEY_128((byte) 1, 16, 12, 16);

    public final byte cipherId;
    public final int keyLength;
    public final int ivLength;
    public final int tagLength;

    CryptoConfig(byte cipherId, int keyLength, int ivLength, int tagLength) {
        this.cipherId = cipherId;
        this.keyLength = keyLength;
        this.ivLength = ivLength;
        this.tagLength = tagLength;
    }
}
