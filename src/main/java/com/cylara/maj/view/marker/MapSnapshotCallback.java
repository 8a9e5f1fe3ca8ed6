/*
 * Receives a map snapshot for a pending bridge request, draws the map container layout over it,
 * and returns it to the script side as a base64 PNG data URI. The owning SnapshotRequest supplies
 * the map bridge. Its map fragment sizes the overlay, and its fragment holds the container view.
 * requestId ties the reply back to the original call. Encoding failures send the exception instead
 * of a result.
 */
package com.cylara.maj.view.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.GoogleMap;

import java.io.ByteArrayOutputStream;

class MapSnapshotCallback implements GoogleMap.SnapshotReadyCallback {

    final SnapshotRequest owner;
    final int requestId;

    MapSnapshotCallback(SnapshotRequest owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {

        View mapView = owner.mapBridge.mapFragment.getView();
        LinearLayout map = owner.mapBridge.fragment.getView().findViewById(R.id.mapFragmentContainer);

        // The overlay takes the map view's measured size, so drawing it at origin 0,0 lines it up
        // with the snapshot.
        Bitmap screen = Bitmap.createBitmap(mapView.getMeasuredWidth(), mapView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screen);
        map.draw(c);

        Canvas b = new Canvas(bitmap);
        b.drawBitmap(screen, 0, 0, null);

        // Convert Bitmap to String
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the encoder ignores the quality hint of 80.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
            byte[] byteArrayImage = baos.toByteArray();
            String res = "data:image/png;base64," + Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
            // Base64.DEFAULT inserts line breaks, and they are stripped so the data URI is one
            // unbroken string.
            res = res.replace(" ", "");
            res = res.replace("\n", "");
            // JsonPrimitive.toString yields a quoted, escaped JSON string literal, which is the
            // form sent as the result.
            JsonElement el = new JsonPrimitive(res);
            owner.mapBridge.sendResult(requestId,
                    null,
                    el.toString());
        } catch(Exception e) {
            owner.mapBridge.sendResult(requestId,
                    e,
                    null);
        }
    }
}
