/*
 * Callback that receives each SyncStatus update published during a sync run.
 */
package com.cylara.mobiaudit.sync;

public interface StatusListener {
	void onStatus(SyncStatus info);
}
