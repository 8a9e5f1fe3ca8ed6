// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps is not served here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images from a drawable resource (a bitmap, decoded when first drawn) or from a
 * bitmap.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(0, image);
    }
}
