// Stand-in for Facebook Conceal's SecureRandomFix (Conceal's native library cannot load on a desktop JVM): the JVM's SecureRandom needs no fix.
package com.facebook.android.crypto.keychain;

import java.security.SecureRandom;

/**
 * Source of random bytes for keys and IVs.
 */
public class SecureRandomFix {

    public static SecureRandom createLocalSecureRandom() {
        return new SecureRandom();
    }
}
