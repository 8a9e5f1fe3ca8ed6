/*
 * Shows one opportunity's summary in a WebView that loads a bundled HTML page and talks to it
 * through an OppsSummaryJSStaff bridge registered under the name "MobiAudit".
 * setProfileAndInstance has to be called before the view is created, because onCreateView hands
 * the stored profile and instance ids to the bridge. The page asks the bridge for the summary, and
 * once it is ready, onSummaryXmlReady calls the page's summaryLoaded function on the UI thread.
 * The apply button and the menu item both start ApplyActivity, and a successful result sets a
 * static flag that onResume turns into a refresh of the host activity.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class OpportunitySummaryFragment extends Fragment implements ErrorCoded, Labeled {
	
	private WebView webView;
	private LinearLayout rootLayout;
	
	/**
	 * Set by a successful apply and cleared by the next onResume, so the refresh runs once for
	 * each success.
	 */
	private static boolean applySucceeded;
	
		
	private void updateMenuTitle(Menu menu) {
		menu.findItem(R.id.menu_apply).setTitle(getMyString("R.string.button_apply"));
	}
	
	private void updateApplyButtonText(LinearLayout rootLayout2) {
		Button btnApply = (Button) rootLayout2.findViewById(R.id.buttonApply);
		btnApply.setText(getMyString("R.string.button_apply")); 
	}


	private String getMyString(String string) {
		return LocalizationManager.getInstance().lookup(string);
	}


	private void startApply() {
		// BaseApplication.currentMailboxRow is the row being shown; a row already applied for gets
		// a toast instead of a second apply screen.
		if(BaseApplication.currentMailboxRow.getApplyed()){
			Toast.makeText(BaseApplication.getAppContext(), getMyString("R.string.oppo_apply_applyed"), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getActivity(), ApplyActivity.class);
			intent.putExtra("EXTRAKEY_INSTANCE_ID", instanceId);
			intent.putExtra("EXTRAKEY_PROFILE_ID", profileId);
			startActivityForResult(intent, 34449);
		}
	}
	
	/**
	 * summaryXml, cachedSurveyId and cachedProfileId make up the summary cache that the bridge
	 * fills and checks; like the ids below they are static and shared by every instance.
	 */
	public static String summaryXml;
	private static String instanceId;
	private static String profileId;
	
	public static String cachedSurveyId = null;
	public static String cachedProfileId = null;

	public void setProfileAndInstance(String profileId, String id) {
		OpportunitySummaryFragment.profileId = profileId;
		instanceId = id;
	}
	
	/**
	 * The argument is not passed to the page, which pulls the text through the bridge's
	 * getTheSummaryString. This can be called from the bridge's JavaScript thread, and WebView
	 * calls must run on the UI thread, hence the post; nothing happens when the fragment is
	 * detached or has no view yet.
	 */
	public void onSummaryXmlReady(String string) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				    if ( webView != null ) {
                        webView.loadUrl("javascript:summaryLoaded()");
					}
				}
			});
		}
	}

	@Override
	public String getLabel() {
		return getMyString("R.string.web_survey_summary");
	}

	@Override
	public int getCode() {
		return 22;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Same request code and extra as the list fragment; on success the row is marked applied
		// here and the refresh is left to onResume, which runs after this callback on return from
		// ApplyActivity.
		if (requestCode == 34449 && data != null) {
			if (data.hasExtra("EXTRAKEY_SUCCESS")) {
				final MobiAudit mainActivity = (MobiAudit) getActivity();
				if (data.getBooleanExtra("EXTRAKEY_SUCCESS", false)) {
					
				    BaseApplication.currentMailboxRow.setApplyed(true);
				    applySucceeded = true;
					
					Toast.makeText(
						mainActivity, 
						getMyString("R.string.oppo_apply_success_toast"),
						Toast.LENGTH_SHORT
					).show();
				}
			}
		}
	}
	
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.oo_summary_fragment, menu);
		updateMenuTitle(menu);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		BaseApplication.getInstance().applyLocaleSetting();
		
		setHasOptionsMenu(true);
		rootLayout = (LinearLayout) inflater.inflate(R.layout.opportunity_summary, container, false);
		
		updateApplyButtonText(rootLayout);
		
		webView = (WebView) rootLayout.findViewById(R.id.webView);
		
		Button btnApply = (Button) rootLayout.findViewById(R.id.buttonApply);
		btnApply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startApply();
			}
		});
			
		// Retained across configuration changes: the fragment object is kept, but onCreateView
		// runs again and builds a new WebView and a new bridge.
		setRetainInstance(true);

		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// From KitKat on, the page gets a wide viewport and starts zoomed out to fit the screen
		// width.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			 settings.setUseWideViewPort(true);
			 settings.setLoadWithOverviewMode(true);
	    }
		// From API 16 on, scripts in file URLs cannot read other files or other origins.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);
		}
		
		// Allow inspecting the WebView in debug builds
        if (BaseApplication.isDebugBuild() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				
				// JavaScript alert() is shown as a native dialog with its HTML rendered; confirm
				// on dismiss releases the page's blocked alert call, and returning true keeps
				// WebView from showing its own dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(Html.fromHtml(message))
						.setCancelable(false)
						.setNegativeButton(getMyString("R.string.button_ok"), null)
						.setTitle(getMyString("R.string.title_alert"));
				
				final AlertDialog dialog = builder.create();
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						result.confirm();
						
					}
				});
				return true;
			}
			
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {

				// confirm() answers true through OK and false through Cancel; the dialog cannot be
				// cancelled, so one of the buttons always answers the page.
				new AlertDialog.Builder(getActivity())
						.setTitle(getMyString("R.string.title_confirm"))
						.setMessage(message)
						.setPositiveButton(getMyString("R.string.button_ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(getMyString("R.string.button_cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						}).setCancelable(false).create().show();

				return true;
			}
		});

		Profile profile = ProfileManager.getInstance().getProfileById(profileId);
		// The bridge's fields are filled before loadUrl, so the page's scripts find the profile
		// and survey id when they call in.
		OppsSummaryJSStaff jsstaff = new OppsSummaryJSStaff();
		webView.addJavascriptInterface(jsstaff, "MobiAudit");
		jsstaff.oppFragment = this;
		jsstaff.profile = profile;
		jsstaff.surveyId = instanceId;
		webView.loadUrl("file:///android_asset/www/opportunities/oppsSummary.html");
		
		return rootLayout;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_apply) {
			startApply();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		if ( applySucceeded == true ) {
			applySucceeded = false;
			
			final MobiAudit mainActivity = (MobiAudit) getActivity();
			mainActivity.refreshOpportunities();
			mainActivity.refreshContent(true);
		}
		
		super.onResume();
	}
	
}
