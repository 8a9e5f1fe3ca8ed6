/*
 * Process-wide singleton that starts a SyncTask, routes its status updates, and handles the end of
 * each run. A status carrying a remote survey opens a version-conflict dialog on the lock screen
 * or activity, or else answers skip through the application context; any other status is broadcast
 * as an in-app intent and merged into progressInfo for later rebroadcast. At the end, surveys are
 * reloaded, collected errors shown and cleared, and either a new sync starts or the activity gets
 * onSyncCompleted and any pending survey command. The errors map and serverIds set are handed to
 * SyncTask by reference.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SyncManager {
	private static SyncManager instance;
	public boolean running = false;
	public boolean reloadRequired = false;
	public boolean forced = false;
	public boolean autoSync = false;
	private MobiAudit activity;
	private LockScreen lockScreen;
	private SyncTask syncTask;
	private SyncStatus progressInfo = new SyncStatus();
	public boolean errorsReported;
	public HashMap<String, ArrayList<SyncError>> errors = new HashMap<String, ArrayList<SyncError>>();
	public String activeSurveyKey = null;
	public String syncKey = null;
	public int retryCount = 0;
	public boolean paused;
	public boolean conflictSkipped;
	private boolean debugMode;
	private SyncOptions options;
	private HashSet<String> serverIds = new HashSet<String>();
	private StartSurveyCommand pendingCommand;

	/**
	 * Requires an existing instance; with none, this throws NullPointerException. The activity
	 * reference is dropped before the instance is discarded.
	 */
	public static void reset() {
		instance.setActivity(null);
		instance = null;
	}
	/**
	 * Lazily creates the instance on first use, including after reset.
	 */
	public static SyncManager getInstance() {
		if (instance == null) {
			instance = new SyncManager();
		}
		return instance;
	}

	private void handleResult(SyncStatus progress) {
		if (progress.getRemoteSurvey() != null) {
			FragmentManager m;
			// The lock screen is preferred as dialog host; the activity is used only when the sync
			// was not forced. Example: a forced sync with only an activity present falls to the
			// skip branch.
			if (lockScreen != null || (activity != null && !forced)) {
				m = (lockScreen != null ? lockScreen : activity).getSupportFragmentManager();
			} else {
				// A forced sync that had to skip a conflict marks that a reload is needed.
				if (forced) reloadRequired = true;
				// No screen to ask on: answer with skip and wake whoever waits on the context
				Context context = BaseApplication.getAppContext();
				synchronized (context) {
					// The skip answer is stored under the context's monitor before notifyAll, so a
					// thread waiting on that context reads it once woken.
					BaseApplication.setCurrentSurveyId(R.id.buttonSkip);
					context.notifyAll();
				}
				return;
			}

			VersionConflictDialog dialog = VersionConflictDialog.newInstance(progress.getRemoteSurvey(), progress.getLocalSurvey());

			if (lockScreen != null) {
				dialog.hideSkipOption();
			}

			// Show DialogFragment
			dialog.show(m, "VersionConflictDialog");
		} else {
			broadcastResult(progress);
		}
	}

	private String localize(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	private void broadcastResult(SyncStatus progress) {
		Intent intent = new Intent();
		// Only non-null fields go into the intent and into progressInfo, so progressInfo keeps the
		// latest value of each field across updates.
		if (progress.getProfiles() != null) {
			intent.putExtra("BROADCAST_SYNC_PROFILES", progress.getProfiles());
			progressInfo.setProfiles(progress.getProfiles());
		}

		if (progress.getLine1() != null) {
			intent.putExtra("BROADCAST_SYNC_LINE1", progress.getLine1());
			progressInfo.setLine1(progress.getLine1());
		}

		if (progress.getLine2() != null) {
			intent.putExtra("BROADCAST_SYNC_LINE2", progress.getLine2());
			progressInfo.setLine2(progress.getLine2());
		}

		// Progress is used only as a pair; an update carrying only one count changes neither. The
		// Long values are narrowed to int for the extras.
		if (progress.getCurrentProgress() != null && progress.getTotalProgress() != null) {
			intent.putExtra("BROADCAST_SYNC_CURRENT_PROGRESS", progress.getCurrentProgress().intValue());
			intent.putExtra("BROADCAST_SYNC_TOTAL_PROGRESS", progress.getTotalProgress().intValue());
			progressInfo.setCurrentProgress(progress.getCurrentProgress());
			progressInfo.setTotalProgress(progress.getTotalProgress());
		}

		intent.setAction("BROADCAST_SYNC_INTENT_ACTION");
		Context context = BaseApplication.getAppContext();
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private void showErrors() {
		errorsReported = true;
		if (activity != null) {
			// Receivers get shallow clones, so the clear below does not empty the maps they hold,
			// though the inner lists are shared.
			activity.showSyncErrors(localize("R.string.sync_errors"), (HashMap<String, ArrayList<SyncError>>) errors.clone());
		}

		if (lockScreen != null) {
			lockScreen.showSyncErrors((HashMap<String, ArrayList<SyncError>>) errors.clone());
		}
		errors.clear();
	}

	private void onSyncFinished() {
		// Surveys are reloaded first, before errors or completion are shown.
		SurveyManager.getInstance().reloadSurveys();

		running = false;
		if (lockScreen != null) {
			// With a lock screen, dismissLoadingAndUnlock is called only when no errors were
			// collected.
			if (errors.size() > 0) {
				showErrors();
			} else {
				lockScreen.dismissLoadingAndUnlock();
			}
		} else if (errors.size() > 0) {
			showErrors();
		}

		// autoSync is public and may be set during a run; startSync resets it to false, so each
		// request gives one extra run, and in that case the pending command and onSyncCompleted
		// are skipped.
		if (autoSync) {
			startSync(true);
			ActivityLog.writeContent("AUTO SYNC", "Auto Sync Started");
		} else if (activity != null) {
			// The command is taken and cleared before onSyncCompleted, so a later finish cannot
			// start it again.
			StartSurveyCommand command = pendingCommand;
			pendingCommand = null;
			activity.onSyncCompleted();
			if (command != null) {
				activity.startSurvey(command);
			}
		}
	}

	public MobiAudit getActivity() {
		return activity;
	}

	public void setLockScreen(LockScreen lockScreen) {
		this.lockScreen = lockScreen;
	}

	public void setActivity(MobiAudit activity) {
		this.activity = activity;
	}

	public void addServerId(Survey survey) {
		serverIds.add(survey.getServerID());
	}

	public void setPendingCommand(StartSurveyCommand pendingCommand) {
		this.pendingCommand = pendingCommand;
	}

	public void setSyncKey(String key) {
		syncKey = key;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	@SuppressLint("NewApi")
	public void startSync(boolean forced) {
		this.forced = forced;
		// A call while a run is active starts nothing and only rebroadcasts the last status, but
		// it still overwrites forced.
		if (running) {
			rebroadcast();
			return;
		}

		running = true;
		autoSync = false;
		errors.clear();
		errorsReported = false;
		// SyncTask works on the same serverIds set and errors map objects held here, and errors
		// was just cleared for this run.
		syncTask = new SyncTask(BaseApplication.isTourShown(), serverIds, errors);
		syncTask.setGate(options);
		syncTask.setProgressListener(new StatusListener() {
			@Override
			public void onStatus(SyncStatus progress) {
				handleResult(progress);
			}
		});
		syncTask.setCompleteListener(new SyncFinishedListener() {
			@Override
			public void onFinished() {
				onSyncFinished();
			}
		});

		// Reset just before execution so flags from the previous run do not carry over.
		reloadRequired = false;
		paused = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			syncTask.execute();
		}
	}

	public StartSurveyCommand getPendingCommand() {
		return pendingCommand;
	}

	public String getSyncKey() {
		return syncKey;
	}

	/**
	 * Builds an intent from the merged progressInfo without sending it or setting a package; its
	 * extras use the keys SyncDialog.applyExtras reads.
	 */
	public Intent buildStatusIntent() {
		Intent intent = new Intent();
		if (progressInfo.getProfiles() != null) {
			intent.putExtra("BROADCAST_SYNC_PROFILES", progressInfo.getProfiles());
		}

		if (progressInfo.getLine1() != null) {
			intent.putExtra("BROADCAST_SYNC_LINE1", progressInfo.getLine1());
		}

		if (progressInfo.getLine2() != null) {
			intent.putExtra("BROADCAST_SYNC_LINE2", progressInfo.getLine2());
		}

		if (progressInfo.getCurrentProgress() != null && progressInfo.getTotalProgress() != null) {
			intent.putExtra("BROADCAST_SYNC_CURRENT_PROGRESS", progressInfo.getCurrentProgress().intValue());
			intent.putExtra("BROADCAST_SYNC_TOTAL_PROGRESS", progressInfo.getTotalProgress().intValue());
		}

		intent.setAction("BROADCAST_SYNC_INTENT_ACTION");
		return intent;
	}

	public void rebroadcast() {
		// Resends progressInfo; its non-null fields are written back into itself on the way,
		// leaving it unchanged.
		broadcastResult(progressInfo);
	}
}
