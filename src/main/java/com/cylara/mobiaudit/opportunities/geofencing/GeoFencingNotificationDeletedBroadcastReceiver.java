/*
 * Receives the broadcast sent when the user swipes the fence notification away, and sets the
 * service's static dismissed flag so that alert is not shown again.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeoFencingNotificationDeletedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent dismissIntent) {
		GeoFencingService.notificationDismissed = true;
	}
}
