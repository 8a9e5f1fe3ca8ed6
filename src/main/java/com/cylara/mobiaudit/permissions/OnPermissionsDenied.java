/*
 * Single callback run when the requested permissions end up denied.
 */
package com.cylara.mobiaudit.permissions;

public interface OnPermissionsDenied {
	void onDenied();
}
