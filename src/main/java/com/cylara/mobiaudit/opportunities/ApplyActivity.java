/*
 * Hosts a WebView that shows either a bundled local report page or a server page, chosen from the
 * launching intent's extras. onCreate configures the WebView and adds JavaScript bridges. It then
 * either loads an asset URL directly (quota reports when the inbox supports quotas, and the ECS
 * summary report) or first fetches a fresh identity alias off the UI thread and builds a server
 * URL from the profile's base URL. Native work the page asks for is answered through
 * callJsCallback, which runs RM.CallbackRegistry.execute in the page. The bridge objects end the
 * activity with a result intent whose EXTRAKEY_SUCCESS extra tells the caller the outcome.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.opportunities.geofencing.ApplyActivityBackCheckJSStuff;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.script.CallbackScriptBuilder;
import com.cylara.mobiaudit.sql.ResourceTableStore;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ApplyActivity extends FragmentActivity {

	/**
	 * Kind of page to load. Its name is read from the EXTRA_KET_SPECIAL_PAGE_TYPE extra with
	 * valueOf, so the extra must match a constant name exactly or valueOf throws.
	 */
	public static enum SpecialPage {
		BACK_CHECK, QUOTA_REPORT_1, QUOTA_REPORT_2, SELF_ASSIGN, ECS_SUMMARY_REPORT
	}
	
	/**
	 * Only created on the server-page path in onCreate, where it covers the identity alias fetch.
	 */
	private ProgressDialog progressDialog;
    private QuotasJSStuff quotasJs;
    private Profile profile;
    /**
     * Set only on the ECS summary report path. findAdressDBDataset, getResource2 and getDatabase
     * read this field, not the local variable of the same name in onCreate.
     */
    private String profileId;
    /**
     * Survey id used by getEcsSummaryReportDetails; it is also set only on the ECS path.
     */
    private String firstInstanceId;
	/**
	 * This and dataSetQuery are created lazily by getDatabase and getDataSetQuery.
	 */
	private com.cylara.mobiaudit.sql.RawDataOpenHelper database;
	private ResourceTableStore dataSetQuery;
    /**
     * Set in onResume when a lock is started, so the following onPause skips logging startup time
     * once.
     */
    private boolean skipPauseHandling;
	WebView webView;
	
	protected static final String TAG = ApplyActivity.class.getName();

    /**
     * Starts the download of a resource.
     * @param url URL of the resource to download
     * @param userAgent User Agent header
     * @param contentDisposition Content Disposition header
     * @param mimetype Mime type of the resource specified via content type header.
     * @param contentLength Disclaimed length of the response body
     */
    private void startDownload(
            String url,
            String userAgent,
            String contentDisposition,
            String mimetype,
            long contentLength) {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        // The fallback keeps the separator: for "a/b/f.bin", lastIndexOf('/') is 3 and the name
        // becomes "/f.bin".
        if (filename == null)
            filename = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')));

        // The file goes to the public Downloads folder, and the system notification stays visible
        // after completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setMimeType(mimetype);

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns at once; the system service does the transfer, and nothing here waits
        // for it or tracks it.
        downloadManager.enqueue(request);
    }

    /**
     * Opens the video playback activity with the specified url.
     * @param url URL of the video to play
     * @param userAgent User Agent header
     * @param contentDisposition Content Disposition header
     * @param mimetype Mime type of the resource specified via content type header.
     * @param contentLength Disclaimed length of the response body
     */
    private void openVideoPlayer(
            String url,
            String userAgent,
            String contentDisposition,
            String mimetype,
            long contentLength) {

        // Player options: start at 0, full screen, controller always shown, and the player closes
        // itself when playback ends.
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("filePath", url);

        intent.putExtra("startTime", 0);
        intent.putExtra("showMediaController", true);
        intent.putExtra("mediaControllerAutoHide", false);
        intent.putExtra("shouldHaveFF", true);
        intent.putExtra("canBeStopped", true);

        intent.putExtra("showInFullScreen", true);
        intent.putExtra("showInImmersiveMode", false);

        intent.putExtra("showLoading", true);

        intent.putExtra("callback", (String) null);
        intent.putExtra("whatToDoInTheEnd", "closeActivity");

        // Request code 10101 has no case in onActivityResult, so the player's result only reaches
        // super.
        startActivityForResult(intent, 10101);
    }

	private Resource getResource2(String resourceName) throws Exception {
	
		// Looks the name up in the inbox of the profileId field, so it only works after the ECS
		// path has set that field. A missing resource becomes a checked exception that
		// rawDatasetSelect reports to the page.
		Resource resource = InboxManager.getInstance().getInbox(profileId).getResource(resourceName);
		if (resource == null)
			throw new Exception("No such resource.");
		return resource;
	}

	private String getLocalizedString(String resId) {

        return LocalizationManager.getInstance().lookup(resId);
    }
	
	private void finishWithResultCode() {
		
		// Result code 14 is passed on unchanged; it is the same code this activity reacts to in
		// onActivityResult.
		setResult(14);
		finish();
	}
	
	@SuppressLint("JavascriptInterface")
	private void addJavascriptBridge() {
		
		// Exposed to the page as window.MobiAudit; only added on the ECS summary report path.
		webView.addJavascriptInterface(new Object() {
				
			@JavascriptInterface
			@SuppressWarnings("unused")
			public String findAdressDBDataset(String clientId) {
				
				// Returns the guid of the first inbox resource with this client id and a data set
				// named "Address DB", or null when none matches.
				for (Resource r : InboxManager.getInstance().getInbox(profileId).getResources())
					if (clientId.equals(r.getClientID()) && "Address DB".equals(r.getDataSetName()))
						return r.getGuid();
					
				return null;
			}
			
			@JavascriptInterface
			@SuppressWarnings("unused")
			public String getEcsSummaryReportDetails(String clientId, String objectId, String familyId) {

				// Uses the survey stored under firstInstanceId. The page must pass that survey's
				// client, location and family ids, or the call throws instead of returning data.
				Survey survey = InboxManager.getInstance().getInbox(profileId).getSurveyById(firstInstanceId);
	
				// Fail if the request is weird enough.
				if (!clientId.equals(survey.getClientID()) || !objectId.equals(survey.getLocid()) || !familyId.equals(survey.getFamilyID()))
					throw new RuntimeException("Jump more hoops, pls.");

				// Returns a JSON object string with clientName, locationName, storeId, address and
				// familyName.
				JsonObject jo = new JsonObject();
				jo.addProperty("clientName", survey.getClientNameUnescaped());
				jo.addProperty("locationName", survey.getLocationName());
				jo.addProperty("storeId", survey.getLocid());
				jo.addProperty("address", survey.getEscapedLocation());
				jo.addProperty("familyName", survey.getFamilyNameUnescaped());

				return jo.toString();
			}
			
			@JavascriptInterface
			@SuppressWarnings("unused")
			public void rawDatasetSelect(final int callbackId, final String resourceName, final String filter, final String orderBy) {
				
				// The query runs on a worker thread and onPostExecute reports on the UI thread, so
				// the page gets its answer through the callback id rather than a return value.
				AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
					
					private Exception error;
					private String result;

					@Override
					protected Void doInBackground(Void... params) {
						
						try {
							Resource resource = getResource2(resourceName);
							// filter goes in as the third selectRecords argument, with null as the
							// second; the rows are sent to the page as a JSON array of objects.
							ArrayList<HashMap<String, Object>> selectResult = getDataSetQuery().selectRecords(resource, null, filter);
							Gson gson = new Gson();
							result = gson.toJson(selectResult);
						} catch (Exception e) {
							error = e;
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void v) {

						// The callback receives (false, stack trace) on error, otherwise (true,
						// rows JSON).
						if (error != null) {
							callJsCallback(callbackId, false, org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
						} else {
							callJsCallback(callbackId, true, result);
						}
					}
				};
				
				// The thread pool lets this query run alongside other AsyncTasks instead of
				// queuing behind them on the serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					t.execute();
			}
			
		}, "MobiAudit");
	}

    private void addQuotasBridge() {

        // Registered as window.JSNativeQuotas for the local quota report pages; it is given this
        // activity, the profile and the WebView.
        quotasJs = new QuotasJSStuff(this, profile, webView);
        webView.addJavascriptInterface(quotasJs, "JSNativeQuotas");
    }

    /**
     * Invokes a JavaScript callback previously registered in RM.CallbackRegistry.
     *
     * @param c The callback Id of the JavaScript function to call.
     * @param args The arguments to pass. Supported types are null, String, Boolean and Integer; any other type
     *             is passed as an error message string.
     */
    public void callJsCallback(int c, Object... args) {
        // Example: callJsCallback(7, true, null) runs RM.CallbackRegistry.execute(7,true,null) in
        // the page.
        String callbackScript = CallbackScriptBuilder.buildCallbackScript(c, args);
        runJavascript(callbackScript);
    }

    @SuppressLint("NewApi")
    public void runJavascript(String js) {

        // Does nothing when there is no script or no WebView yet. KitKat and later use
        // evaluateJavascript; older releases load a javascript: URL.
        if (js != null && webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js, null);
            } else {
                webView.loadUrl("javascript:" + js);
            }
        }
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		// From the lock screen, result 12 keeps this activity open and 14 closes it and passes 14
		// on to its own caller. Other codes are ignored.
		if (requestCode == MobiAudit.REQUEST_LOCK) {
			if (resultCode == 12)
				; // nothing
			else if (resultCode == 14)
				finishWithResultCode();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // getExtras() must be non-null here. The presence of the EXTRA_KET_SPECIAL_PAGE key, not
        // its value, later chooses between a special page and the apply page on the server path.
        boolean isSpecialPage = getIntent().getExtras().containsKey("EXTRA_KET_SPECIAL_PAGE");
        // Applied before super.onCreate and setContentView, so inflation happens after the locale
        // setting.
        BaseApplication.getInstance().applyLocaleSetting();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_layout);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient());
		WebSettings wSettings = webView.getSettings();
		wSettings.setJavaScriptEnabled(true);
		wSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		wSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// No caching by default; the self-assign page switches back to LOAD_DEFAULT below.
		wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wSettings.setBuiltInZoomControls(true);
		
		// enable remote debugging at KitKat and higher if debug build
        if (BaseApplication.isDebugBuild() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);
		
		// Replaces the page's alert and confirm with native dialogs that use localized titles and
		// buttons.
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ApplyActivity.this);
				// The alert text is rendered as HTML. Because the dialog is not cancelable, only
				// the OK button dismisses it, and dismissing confirms the JsResult so the page's
				// alert() call returns.
				builder.setMessage(Html.fromHtml(message))
					.setCancelable(false)
					.setNegativeButton(getLocalizedString("R.string.button_ok"), null)
					.setTitle(getLocalizedString("R.string.title_alert"));
				AlertDialog dialog = builder.create();
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						result.confirm();
					}
				});
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				
				// OK confirms, so the page's confirm() returns true, and Cancel cancels, so it
				// returns false. Returning true tells the WebView the dialog is handled here.
				new AlertDialog.Builder(ApplyActivity.this)
					.setTitle(getLocalizedString("R.string.title_confirm"))
					.setMessage(message)
					.setPositiveButton(getLocalizedString("R.string.button_ok"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNegativeButton(getLocalizedString("R.string.button_cancel"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
					.setCancelable(false)
					.create().show();
				
				return true;
			}
			
		});
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(
					String url,
					String userAgent,
					String contentDisposition,
					String mimetype,
					long contentLength) {

                // Audio and video types open the in-app player; anything else, including a null
                // type, goes to the system download manager.
                if (mimetype != null && (mimetype.startsWith("audio") || mimetype.startsWith("video")))
                    openVideoPlayer(url, userAgent, contentDisposition, mimetype, contentLength);
                else
                    startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
			}
		});
		// Software rendering is used only on API levels 11 to 15; failures here are printed and
		// ignored.
		if (Build.VERSION.SDK_INT>=11 && Build.VERSION.SDK_INT<16) {
			try {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		webView.setFocusable(true);
		Intent intent = getIntent();
		String instanceId = intent.getStringExtra("EXTRAKEY_INSTANCE_ID");
		String profileId = intent.getStringExtra("EXTRAKEY_PROFILE_ID");
		// Uses the local profileId read from the intent; the field of the same name stays unset
		// unless the ECS path runs.
		profile = ProfileManager.getInstance().getProfileById(profileId);
		// These two bridges are added on every path, and before any loadUrl, so the page sees them
		// on its first load.
		webView.addJavascriptInterface(new ApplyActivityJSStuff(this), "MobiAuditApply");
		webView.addJavascriptInterface(new ApplyActivityBackCheckJSStuff(this), "BackCheck");

        Bundle extras = getIntent().getExtras();
        // Without a type extra, the page defaults to BACK_CHECK.
        SpecialPage l = SpecialPage.valueOf(extras.getString("EXTRA_KET_SPECIAL_PAGE_TYPE", SpecialPage.BACK_CHECK.name()));
        // Quota reports load the bundled page only when the inbox supports quotas; otherwise they
        // take the server path further down.
        if ((l == SpecialPage.QUOTA_REPORT_1 || l == SpecialPage.QUOTA_REPORT_2) &&
                InboxManager.getInstance().getInbox(profileId).isQuotasSupport()) {

            String url = null;
            String objectID = extras.getString("EXTRA_KET_LOCATION_ID");
            String clientID = extras.getString("EXTRA_KET_CLIENT_ID");
            String familyID = extras.getString("EXTRA_KET_FAMILY_ID");

            // Report 2 adds the fid parameter; each id is URL-encoded before it is inserted.
            if (l == SpecialPage.QUOTA_REPORT_1)
				url = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=%s&objType=L&objID=%s", StringUtils.urlEncode(clientID), StringUtils.urlEncode(objectID));
			else if (l == SpecialPage.QUOTA_REPORT_2)
                url = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=%s&objType=L&objID=%s&fid=%s",
						StringUtils.urlEncode(clientID),
						StringUtils.urlEncode(objectID),
						StringUtils.urlEncode(familyID));

            addQuotasBridge();
            webView.loadUrl(url);
        } else if (l == SpecialPage.ECS_SUMMARY_REPORT) {
			
			// The bridge and both fields its methods read (profileId, firstInstanceId) are set
			// before the page loads.
			addJavascriptBridge();
			
			String clientId = extras.getString("EXTRA_KET_CLIENT_ID");
			String objectId = extras.getString("EXTRA_KET_LOCATION_ID");
			String familyId = extras.getString("EXTRA_KET_FAMILY_ID");
			this.profileId = extras.getString("EXTRAKEY_PROFILE_ID");
			this.firstInstanceId = extras.getString("EXTRA_KET_FIRST_INSTANCE");
			
			String url = String.format(Locale.US, "file:///android_asset/wwwEcsSummayReport/index.html?clientid=%s&objType=L&objID=%s&fid=%s",
									   StringUtils.urlEncode(clientId),
									   StringUtils.urlEncode(objectId),
									   StringUtils.urlEncode(familyId));
			webView.loadUrl(url);

        } else {
			if (l == SpecialPage.SELF_ASSIGN) {
				// Self-assign uses normal caching instead of the LOAD_NO_CACHE set above.
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}
			
			// Not cancelable, so the user waits until the alias fetch finishes.
			progressDialog = ProgressDialogFragment.showProgress(this, getLocalizedString("R.string.message_loading"));
			progressDialog.setCancelable(false);

			AsyncTask<Void, Void, String> t = new AsyncTask<Void, Void, String>() {
				
				@Override
				protected String doInBackground(Void... params) {
					
					OpportunitiesManager oMgr = OpportunitiesManager.getInstance();
                    profile.setCachedIdentityAlias(null); //Invalidate identity.
					// Runs off the UI thread; onPostExecute treats a null alias as a connection
					// failure.
					String identityAlias = oMgr.getIdentityAlias(profile);
					
					return identityAlias;
				}
				
				@Override
				protected void onPostExecute(String identityAlias) {

					try {
						// Errors from closing the dialog are ignored, so the result is still
						// handled.
						progressDialog.dismiss();
						progressDialog.hide();
					} catch (Exception e) {}
					if (identityAlias == null) {
						// Toast duration 0 is LENGTH_SHORT; the activity then closes without
						// setting a result.
						Toast.makeText(
								ApplyActivity.this,
								getLocalizedString("R.string.sync_unable_to_connect_to_server") + " \n"
								+ getLocalizedString("R.string.sync_try_again"), 0).show();
						finish();
					} else {
						String url = null;
						if (isSpecialPage) {
							Bundle extras = getIntent().getExtras();
							// Read from the same extra as in onCreate, so it yields the same page
							// type chosen there.
							SpecialPage l = SpecialPage.valueOf(extras.getString("EXTRA_KET_SPECIAL_PAGE_TYPE", SpecialPage.BACK_CHECK.name()));
							
							String clientID = extras.getString("EXTRA_KET_CLIENT_ID");
							String storeID = extras.getString("EXTRA_KET_LOCATION_ID");
							String familyID = extras.getString("EXTRA_KET_FAMILY_ID");
							switch (l) {
							case BACK_CHECK:
								// Store ids are HTML-unescaped and then URL-encoded; the identity
								// alias is appended as returned.
								url = String.format(Locale.US, "%s/document.asp?id=12380&MystClientID=%s&MystLocationStoreID=%s&IdentityAlias=%s",
                                        profile.getUrl(),
                                        StringUtils.urlEncode(clientID),
                                        StringUtils.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(storeID)), identityAlias);
								break;
							case QUOTA_REPORT_1:
								url = String.format(Locale.US, "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&IdentityAlias=%s",
                                        profile.getUrl(),
                                        StringUtils.urlEncode(clientID),
                                        StringUtils.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(storeID)), identityAlias);
								break;
							case QUOTA_REPORT_2:
								url = String.format(Locale.US, "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&fid=%s&IdentityAlias=%s",
                                        profile.getUrl(),
                                        StringUtils.urlEncode(clientID),
                                        StringUtils.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(storeID)),
                                        StringUtils.urlEncode(familyID), identityAlias);
								break;
							case SELF_ASSIGN:
								url = String.format(Locale.US, "%s/document.asp?alias=ifield.clt.self.assign&clientId=%s&storeId=%s&identityAlias=%s",
                                        profile.getUrl(),
                                        StringUtils.urlEncode(clientID),
                                        StringUtils.urlEncode(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(storeID)), identityAlias);
							}
						} else {
							// Without the special-page key, the server apply page opens for the
							// intent's instance id.
							url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=%s&IdentityAlias=%s",
                                    profile.getUrl(),
                                    instanceId, identityAlias);
						}
						webView.loadUrl(url);
						super.onPostExecute(identityAlias);
					}
				}
				
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				t.execute();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Normally each pause logs startup time; a pause right after onResume started the lock
		// skips it once and clears the flag.
		if (!skipPauseHandling)
            BaseApplication.logStartupTime();
        else
            skipPauseHandling = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (BaseApplication.startLockIfDue(this, false)) {
			skipPauseHandling = true;
		}
	}
	
	public void finishWithFailure() {
		// Failure still returns RESULT_OK; the caller reads EXTRAKEY_SUCCESS=false to tell it
		// apart from success.
		Intent res = new Intent("RESULT_ACTION");
		res.putExtra("EXTRAKEY_SUCCESS", false);
		setResult(Activity.RESULT_OK, res);
		finish();
	}
	
	public com.cylara.mobiaudit.sql.RawDataOpenHelper getDatabase() {
		
		// Opened for the profileId field, so it is tied to the profile set on the ECS path.
		if (database == null) {
			database = new com.cylara.mobiaudit.sql.RawDataOpenHelper(BaseApplication.getAppContext(), profileId);
		}
		return database;
	}
	
	public ResourceTableStore getDataSetQuery() {
		
		// Created once and reused by every rawDatasetSelect call.
		if (dataSetQuery == null) {
			dataSetQuery = new ResourceTableStore(getDatabase()); 
		}
		return dataSetQuery;
	}
}
