// Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps is not served here): a marker image.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A marker image, given either as a bitmap or as a drawable resource that is decoded when the map
 * first draws it. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * The image, or null when the resource is not a bitmap the decoder can read.
     */
    Bitmap getBitmap(Resources resources) {
        if (bitmap == null && resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
        }
        return bitmap;
    }
}
