/*
 * Gives the summary page's JavaScript the profile URL, localized strings and the survey summary.
 * getSummaryXML either answers from the static cache in OpportunitySummaryFragment or fetches the
 * summary from the profile's server in an AsyncTask, with a cancelable progress dialog on screen.
 * Either way it ends in the fragment's onSummaryXmlReady, after which the page reads the text
 * through getTheSummaryString. The fragment has to set oppFragment, profile and surveyId before
 * the page calls in.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.Locale;

public class OppsSummaryJSStaff {
	
	OpportunitySummaryFragment oppFragment;
	public String surveyId;
	public Profile profile;
	private ProgressDialog loadingDialog;

	private String getMyString(String string) {
		return LocalizationManager.getInstance().lookup(string);
	}

	@JavascriptInterface
	public String getProfileURL() {
		return profile.getUrl();
	}
	
	@JavascriptInterface
	public String getStringFromRes(String string) {
		// A failed lookup gives an empty string, so the page gets text instead of an exception
		// crossing the bridge.
		try {
			return getMyString(string);
		} catch (Exception e) {
			return "";
		}
	}


	@JavascriptInterface
	@SuppressLint("NewApi") public void getSummaryXML() {
		
		// A cache hit needs both the survey id and the profile id to match the last successful
		// fetch; the page is then notified at once, with no request and no dialog.
		if( surveyId.equals(OpportunitySummaryFragment.cachedSurveyId) &&  
			profile.getId().equals(OpportunitySummaryFragment.cachedProfileId) ) {
			oppFragment.onSummaryXmlReady(OpportunitySummaryFragment.summaryXml);
		} else {

        	loadingDialog = ProgressDialogFragment.showProgress(oppFragment.getActivity(), getMyString("R.string.message_loading"));
		    loadingDialog.setCancelable(true);
		    loadingDialog.setCanceledOnTouchOutside(false);
		    // Cancelling the dialog leaves the summary screen through the host activity's back
		    // handling.
		    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					oppFragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((MobiAudit)oppFragment.getActivity()).onBackPressed();
						}
					});
				}
        	});
        	
			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String> () {
				 
				@Override
				protected String doInBackground(Void... params) {
					HttpRequest req = new HttpRequest();
					req.setUrl(String.format(Locale.US,
							"%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s",
							profile.getUrl(),
							surveyId));
					
					// Username and password are URL-encoded into the form body, and the server is
					// asked for the uncompressed summary only.
					req.setPostBody(String.format (Locale.US,
							"username=%s&password=%s&compressed=false&onlysummary=true",
							StringUtils.urlEncode(profile.getUsername()),
							StringUtils.urlEncode(profile.getPassword())));
					
					String result = req.getResponse();
					// The cache is written before onPostExecute notifies the page, so
					// getTheSummaryString returns this response. A failed request (null) is not
					// cached, so the next call fetches again.
					if (result != null) {
						OpportunitySummaryFragment.summaryXml = result;
						OpportunitySummaryFragment.cachedSurveyId = surveyId;
						OpportunitySummaryFragment.cachedProfileId = profile.getId();
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(String result) {
					
					try {
						// Any error from closing the dialog is ignored so that the page is still
						// notified, with null when the request failed.
						loadingDialog.dismiss();
						loadingDialog.hide();
					} catch (Exception e) {}
					
					oppFragment.onSummaryXmlReady(result);
					
					super.onPostExecute(result);
				}
			}; 
			
			// From API 11 on, the fetch runs on the thread pool instead of waiting behind other
			// AsyncTasks on the default serial executor.
			if(android.os.Build.VERSION.SDK_INT >= 11) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncTask.execute();
			}
		}
	}
	
	@JavascriptInterface
	public String getTheSummaryString() {
		return OpportunitySummaryFragment.summaryXml;
	}


}
