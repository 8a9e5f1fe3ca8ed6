// Stand-in for Facebook SoLoader as bundled with Conceal: on a desktop JVM there are no Android native libraries to unpack or load, and the stand-in Conceal needs none.
package com.facebook.soloader;

import android.content.Context;

/**
 * Loader of the app's native libraries.
 */
public class SoLoader {

    /**
     * Nothing to prepare: no code in this build loads a native library through SoLoader.
     */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
