/*
 * Runs a background pass over a list of surveys, sorts each into deleted or skipped, and hands
 * both lists to the callback in onPostExecute. A survey whose key equals SyncManager's
 * activeSurveyKey is always skipped. Otherwise, in normal mode each survey is sent with
 * SyncApi.sendCompletedSurvey and its files deleted on success; in tour mode nothing is sent, and
 * each survey counts as deleted after its server id is recorded. SyncManager's syncKey holds the
 * key being processed and is cleared afterwards.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public class SurveyChecker {
	public interface CheckCallback {
		void onChecked(ArrayList<Survey> deleted, ArrayList<Survey> skipped);
	}

	private CheckCallback callback;
	private ArrayList<Survey> surveys;

	/**
	 * Surveys and callback live on the instance for CheckTask to read, so calling again before the
	 * first task finishes replaces them for both tasks.
	 */
	@SuppressLint("NewApi")
	public void checkSurveys(ArrayList<Survey> surveys, CheckCallback callback) {
		this.surveys = surveys;
		this.callback = callback;

		AsyncTask<Void, Void, Boolean> task = new CheckTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private class CheckTask extends AsyncTask<Void, Void, Boolean> {
		ArrayList<Survey> deletedSurveys = new ArrayList<Survey>();
		ArrayList<Survey> skippedSurveys = new ArrayList<Survey>();

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean isTourShown = BaseApplication.isTourShown();

			for (Survey survey : surveys) {
				// getKey must not return null; a null activeSurveyKey simply never matches.
				if (survey.getKey().equals(SyncManager.getInstance().activeSurveyKey)) {
					skippedSurveys.add(survey);
					continue;
				}

				SyncManager.getInstance().setSyncKey(survey.getKey());
				if (!isTourShown) {
					if (SyncApi.sendCompletedSurvey(survey)) {
						deletedSurveys.add(survey);
						survey.deleteSurveyFiles();
					} else {
						skippedSurveys.add(survey);
					}
				} else {
					// Tour mode makes no network call: it waits 300 ms, records the server id, and
					// the survey is reported as deleted.
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					SyncManager.getInstance().addServerId(survey);
					deletedSurveys.add(survey);
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The sync key is cleared before the callback runs, so the callback sees no key in
			// progress.
			SyncManager.getInstance().setSyncKey(null);
			callback.onChecked(deletedSurveys, skippedSurveys);
			super.onPostExecute(success);
		}
	}
}
