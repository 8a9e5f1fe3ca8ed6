/*
 * Callback SyncManager passes to SyncTask to run its end-of-sync handling.
 */
package com.cylara.mobiaudit.sync;

public interface SyncFinishedListener {
	void onFinished();
}
