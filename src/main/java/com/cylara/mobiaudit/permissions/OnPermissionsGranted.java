/*
 * Single callback run once all requested permissions are granted.
 */
package com.cylara.mobiaudit.permissions;

public interface OnPermissionsGranted {
	void onGranted();
}
