/*
 * Accepts one survey in the background and reports success or failure through the callback in
 * onPostExecute. A null survey, or one whose key matches SyncManager's activeSurveyKey, fails at
 * once with no server call. Otherwise syncKey holds the survey key during the work and is reset to
 * null afterwards. Normal mode returns the result of SyncApi.acceptSurvey; tour mode skips the
 * call, waits 300 ms, records the server id, and reports success.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Survey;

public class SurveyUploader {
	public interface UploadCallback {
		void onFailure();
		void onSuccess(Survey survey);
	}

	private UploadCallback callback;
	private Survey survey;

	@SuppressLint("NewApi")
	public void upload(Survey survey, UploadCallback callback) {
		this.survey = survey;
		this.callback = callback;

		AsyncTask<Void, Void, Boolean> task = new UploadTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private class UploadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... voids) {
			if (survey == null) {
				return false;
			}

			if (survey.getKey().equals(SyncManager.getInstance().activeSurveyKey)) {
				return false;
			}

			SyncManager.getInstance().setSyncKey(survey.getKey());
			if (!BaseApplication.isTourShown()) {
				return SyncApi.acceptSurvey(survey);
			} else {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				SyncManager.getInstance().addServerId(survey);

				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			SyncManager.getInstance().setSyncKey(null);
			// success is never null, since doInBackground returns only true or false.
			if (success) {
				callback.onSuccess(survey);
			} else {
				callback.onFailure();
			}

			super.onPostExecute(success);
		}
	}
}
