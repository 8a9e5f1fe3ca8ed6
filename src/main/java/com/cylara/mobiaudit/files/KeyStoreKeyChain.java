package com.cylara.mobiaudit.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Key chain of the encrypted files. The cipher and MAC keys are made once from SecureRandom and
 * kept in the app's private key store preferences, so files written in one run can be read in
 * the next.
 */
public class KeyStoreKeyChain implements KeyChain {

    private static final String PREFS_NAME = "KeyStoreKeyChain";
    private static final String CIPHER_KEY = "cipher_key";
    private static final String MAC_KEY = "mac_key";
    private static final int MAC_KEY_LENGTH = 64;

    private static final SecureRandom random = new SecureRandom();

    private final SharedPreferences preferences;

    public KeyStoreKeyChain(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public byte[] getCipherKey() throws KeyChainException {
        return getOrCreateKey(CIPHER_KEY, CryptoConfig.KEY_128.keyLength);
    }

    @Override
    public byte[] getMacKey() throws KeyChainException {
        return getOrCreateKey(MAC_KEY, MAC_KEY_LENGTH);
    }

    @Override
    public byte[] getNewIV() {
        byte[] iv = new byte[CryptoConfig.KEY_128.ivLength];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * Forgets both keys; files encrypted with them can no longer be read.
     */
    @Override
    public void destroyKeys() {
        synchronized (KeyStoreKeyChain.class) {
            preferences.edit().remove(CIPHER_KEY).remove(MAC_KEY).commit();
        }
    }

    /**
     * Class-wide lock: several instances share the preferences, and two keys made at once would
     * leave data under a lost key.
     */
    private byte[] getOrCreateKey(String name, int length) throws KeyChainException {
        synchronized (KeyStoreKeyChain.class) {
            String stored = preferences.getString(name, null);
            if (stored != null) {
                return Base64.decode(stored, Base64.NO_WRAP);
            }
            byte[] key = new byte[length];
            random.nextBytes(key);
            if (!preferences.edit().putString(name, Base64.encodeToString(key, Base64.NO_WRAP)).commit()) {
                throw new KeyChainException("Could not store the " + name);
            }
            return key;
        }
    }
}
