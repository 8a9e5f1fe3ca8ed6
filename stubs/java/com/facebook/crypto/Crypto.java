// Stand-in for Facebook Conceal's Crypto (Conceal's native library cannot load on a desktop JVM): encrypts with the JDK's AES/GCM (javax.crypto) and the key chain's key.
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated encryption with the key chain's cipher key (AES/GCM, CryptoConfig.KEY_128).
 * Cipher text layout: a version byte, the cipher id byte, the IV, then the GCM cipher text and its
 * tag. The entity's bytes are the associated data, so cipher text only decrypts with the same key
 * and entity; any other key, entity or a changed byte fails with an IOException.
 */
public class Crypto {

    private static final byte VERSION = 1;

    private final KeyChain keyChain;
    private final NativeCryptoLibrary nativeCryptoLibrary;
    private final CryptoConfig config = CryptoConfig.KEY_128;

    public Crypto(KeyChain keyChain, NativeCryptoLibrary nativeCryptoLibrary) {
        this.keyChain = keyChain;
        this.nativeCryptoLibrary = nativeCryptoLibrary;
    }

    /**
     * Writes the header to cipherStream at once; the tag is written when the returned stream is
     * closed, which also closes cipherStream.
     */
    public OutputStream getCipherOutputStream(OutputStream cipherStream, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        nativeCryptoLibrary.ensureCryptoLoaded();
        byte[] iv = keyChain.getNewIV();
        Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, iv, entity);
        cipherStream.write(VERSION);
        cipherStream.write(config.cipherId);
        cipherStream.write(iv);
        return new CipherOutputStream(cipherStream, cipher);
    }

    /**
     * Reads the header from cipherStream at once; the returned stream yields the plain text and
     * fails with an IOException at the end when the tag does not match.
     */
    public InputStream getCipherInputStream(InputStream cipherStream, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        nativeCryptoLibrary.ensureCryptoLoaded();
        byte[] iv = readHeader(cipherStream);
        Cipher cipher = initCipher(Cipher.DECRYPT_MODE, iv, entity);
        return new CipherInputStream(cipherStream, cipher);
    }

    public byte[] encrypt(byte[] plainTextBytes, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                plainTextBytes.length + 2 + config.ivLength + config.tagLength);
        OutputStream out = getCipherOutputStream(bytes, entity);
        out.write(plainTextBytes);
        out.close();
        return bytes.toByteArray();
    }

    public byte[] decrypt(byte[] cipherTextBytes, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        nativeCryptoLibrary.ensureCryptoLoaded();
        int headerLength = 2 + config.ivLength;
        if (cipherTextBytes.length < headerLength + config.tagLength) {
            throw new IOException("Cipher text too short: " + cipherTextBytes.length + " bytes");
        }
        checkVersionAndCipher(cipherTextBytes[0], cipherTextBytes[1]);
        byte[] iv = new byte[config.ivLength];
        System.arraycopy(cipherTextBytes, 2, iv, 0, iv.length);
        Cipher cipher = initCipher(Cipher.DECRYPT_MODE, iv, entity);
        try {
            return cipher.doFinal(cipherTextBytes, headerLength, cipherTextBytes.length - headerLength);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private byte[] readHeader(InputStream cipherStream) throws IOException {
        DataInputStream in = new DataInputStream(cipherStream);
        byte version = in.readByte();
        byte cipherId = in.readByte();
        checkVersionAndCipher(version, cipherId);
        byte[] iv = new byte[config.ivLength];
        in.readFully(iv);
        return iv;
    }

    private void checkVersionAndCipher(byte version, byte cipherId) throws IOException {
        if (version != VERSION) {
            throw new IOException("Unexpected crypto version " + version);
        }
        if (cipherId != config.cipherId) {
            throw new IOException("Unexpected cipher ID " + cipherId);
        }
    }

    private Cipher initCipher(int mode, byte[] iv, Entity entity)
            throws KeyChainException, CryptoInitializationException {
        byte[] key = keyChain.getCipherKey();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(config.tagLength * 8, iv));
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
