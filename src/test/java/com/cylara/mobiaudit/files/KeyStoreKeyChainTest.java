/*
 * Checks that KeyStoreKeyChain gives a 16-byte cipher key that stays the same across new instances
 * on the same context, and that destroyKeys makes the next getCipherKey on that instance return a
 * different key.
 */
package com.cylara.mobiaudit.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyStoreKeyChainTest {

    @Test
    public void keepsTheCipherKeyAcrossInstancesUntilDestroyed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] key = new KeyStoreKeyChain(context).getCipherKey();
        // 16 bytes is a 128-bit key.
        assertEquals(16, key.length);
        assertArrayEquals(key, new KeyStoreKeyChain(context).getCipherKey());

        KeyStoreKeyChain keyChain = new KeyStoreKeyChain(context);
        keyChain.destroyKeys();
        // After destroyKeys the same instance yields a new key instead of failing.
        assertFalse(Arrays.equals(key, keyChain.getCipherKey()));
    }
}
