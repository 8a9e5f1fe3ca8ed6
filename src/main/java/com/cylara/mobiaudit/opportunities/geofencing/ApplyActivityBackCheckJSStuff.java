package com.cylara.mobiaudit.opportunities.geofencing;

import com.cylara.mobiaudit.opportunities.ApplyActivity;

/**
 * Script object "BackCheck" of the back-check pages shown in ApplyActivity.
 */
public class ApplyActivityBackCheckJSStuff {

	private final ApplyActivity activity;

	public ApplyActivityBackCheckJSStuff(ApplyActivity activity) {
		this.activity = activity;
	}
}
