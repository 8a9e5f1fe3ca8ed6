/*
 * Receives broadcasts aimed at this class by GeoBroker's survey-process PendingIntent, reads the
 * location extra and hands each non-null fix to the application's GeoBroker, which range-checks
 * it.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.cylara.mobiaudit.BaseApplication;

public class LocationBroadcastReceiverSurveyProcess extends BroadcastReceiver {
    private static final String receiverName = LocationBroadcastReceiverSurveyProcess.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {


        Location l;
        Bundle extras = intent.getExtras();

        // The fused provider stores the fix in the extras under this key.
        l = (Location) extras.getParcelable("com.google.android.location.LOCATION");
        if (l != null) {

            //forward
            // Forwarded to the application's shared broker, which range-checks it in success.
            BaseApplication.getInstance().geoBroker.onLocationChanged(l);
        }
    }


}
