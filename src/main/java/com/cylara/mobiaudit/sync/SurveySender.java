/*
 * Declines one survey in the background and reports the result through the callback in
 * onPostExecute. A null survey, or one whose key equals SyncManager's activeSurveyKey, fails
 * without any call. Otherwise syncKey holds the survey key during the work and is reset to null
 * afterwards. In normal mode the result is whatever SyncApi.declineSurvey returns; in tour mode
 * nothing is sent, the server id is recorded after a 300 ms wait, and the result is success.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Survey;

public class SurveySender {
	public interface SendCallback {
		void onFailure();
		void onSuccess(Survey survey);
	}

	private SendCallback callback;
	private Survey survey;

	@SuppressLint("NewApi")
	public void send(Survey survey, SendCallback callback) {
		this.survey = survey;
		this.callback = callback;

		AsyncTask<Void, Void, Boolean> task = new SendTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private class SendTask extends AsyncTask<Void, Void, Boolean> {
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
				return SyncApi.declineSurvey(survey);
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
			// doInBackground returns only true or false, never null, so unboxing success here
			// cannot throw.
			if (success) {
				callback.onSuccess(survey);
			} else {
				callback.onFailure();
			}

			super.onPostExecute(success);
		}
	}
}
