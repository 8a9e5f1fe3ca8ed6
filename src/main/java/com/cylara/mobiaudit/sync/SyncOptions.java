/*
 * Holds an enabled flag that starts false; SyncManager hands it to SyncTask.setGate.
 */
package com.cylara.mobiaudit.sync;

public class SyncOptions {
	private boolean enabled = false;

	public boolean isEnabled() {
		return enabled;
	}
}
