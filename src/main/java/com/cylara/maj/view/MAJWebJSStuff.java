/*
 * Exposes a set of methods to the page in a WebView; each @JavascriptInterface method is called
 * from script on a thread other than the UI thread. Each one reads app state such as profiles,
 * preferences and version, or forwards a UI request to the host activity or the WebFragment.
 * Methods that touch views post a Runnable through runOnUiThread and check the activity reference
 * both before posting and inside the Runnable, because destroy() clears it between the two. HTTP
 * calls use HttpRequest with the current profile's cookie store, and the asynchronous variant
 * hands back a key at once, then calls the page's httpRequestCallBack with that key and the
 * response.
 */
package com.cylara.maj.view;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.GsonBuilder;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MAJWebJSStuff {
	
	/**
	 * Static, so request keys are unique across every instance of this class, not just per
	 * WebView.
	 */
	private static long httpRequestKey = 0;
	/**
	 * Set to null by destroy(); every UI method returns early once it is null, so nothing runs
	 * against a closed activity.
	 */
	private MobiAudit mobiaudit;
	private final WebView webView;
	/**
	 * Held only for the page: set by setLocationHistory and read back by getLocationHistory, with
	 * no native use.
	 */
	private String locationHistory;
	/**
	 * URL loaded by popupClose(); until the page sets it, popupClose does nothing.
	 */
	private String popupCloseURL;
	private final WebFragment webFragment;
	
	
	public MAJWebJSStuff( MobiAudit mobiaudit, WebView webView, WebFragment webFragment ){
		this.webView = webView;
		this.mobiaudit = mobiaudit;
		this.webFragment = webFragment;
	}
	/**
	 * Pre-increment under a class-wide lock, so the first key is 1, then 2, and two concurrent
	 * calls never get the same value.
	 */
	public synchronized static long getHttpRequestKeyAndIncrement(){
		return ++httpRequestKey;
	}



	/**
	 * Called when the page does not handle a back press; the fragment then finishes the activity
	 * on the UI thread.
	 */
	@JavascriptInterface
	public void backNotHandled(){
		final MobiAudit activity = mobiaudit;
		if( activity == null ){ return; }
		activity.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			webFragment.finishActivity();
		}});
	}
	
	@JavascriptInterface
	public void changePassword( String password ){

		// With no active profile nothing changes; otherwise that profile loses its cookie store
		// and identity alias, so later requests cannot reuse the old session.
		final ProfileManager pm = ProfileManager.getInstance();
		final Profile currentProfile = pm.getActiveProfile();
		if( currentProfile == null ){ return; }
		
		// Update the current profile password and clear its session data
		currentProfile.setCookieStore(null);
		currentProfile.setIdentityAlias(null);
		currentProfile.setPassword(password);
		pm.replaceProfile(currentProfile.getId(), currentProfile);
		
		// Update the password on all active profiles
		List<Profile> activeProfiles = pm.getActiveProfiles();
		// Every active profile gets the new password and a cleared cookie store, but only the
		// current profile also has its identity alias cleared.
		for( Profile p: activeProfiles ){
			p.setPassword(password);
			p.setCookieStore(null);
			pm.replaceProfile(p.getId(), p);
		}
	}
	
	@JavascriptInterface
	public void createProfileSuccess(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			mobiaudit.onProfileCreated(true);
		}});
	}
	
	
	/**
	 * Only clears the activity reference; Runnables already posted still run but return at their
	 * own null check.
	 */
	public void destroy(){
		mobiaudit = null; 
	}
	
	/**
	 * Serializes the active profiles with Gson's default settings, so the page receives them as a
	 * JSON array string.
	 */
	@JavascriptInterface
	public String getActiveProfiles(){

		final ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
		return new GsonBuilder().create().toJson(profiles);
	}
	
	/**
	 * Falls back to the string resource default when the preference has never been written, for
	 * example before setAutoSyncSetting is first called.
	 */
	@JavascriptInterface
	public String getAutoSyncSetting(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(webFragment.getActivity());
		return pref.getString("pref_auto_sync", webFragment.getActivity().getString(R.string.pref_auto_sync_default));
	}
	
	/**
	 * Returns null unless the argument equals the fixed constant below; on a match it builds a
	 * JSON object from two fragment arguments and returns null only if JSON building throws.
	 */
	@JavascriptInterface
	public String getCertificationIds( String identifier ){
		
		final String IDENTIFIER = "YOUR_APP_GUID";
		if( !IDENTIFIER.equals(identifier) ){ return null; }
		
		final Bundle args = webFragment.getArguments();

		try{
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put( "MspID", args.getString( "ARG_CERT_MSP" ) );
			jsonObject.put( "getInboxCertificationsRequired", args.getString( "ARG_CERT_IDS" ) );

			return( jsonObject.toString() );
			
		}catch( JSONException e){
			e.printStackTrace();
		}
		return( null );
	}
	
	/**
	 * Any exception while resolving the locale, including a missing current locale, yields null
	 * rather than reaching the page.
	 */
	@JavascriptInterface
	public String getCurrentAppLanguage(){
		try{
			return( LocalizationManager.getInstance().getCurrentLocale().getCode() );
		}catch( Exception e ){
			return( null );
		}
	}
	
	@JavascriptInterface
	public String getLocationHistory(){
		return this.locationHistory;
	}
	
	/**
	 * Returns the profile URL only for a profile whose isMAJ() is false; with no profile or a MAJ
	 * profile the result is "", which leaves relative paths in httpRequestPOSTAsync unprefixed.
	 */
	@JavascriptInterface
	public String getMAJServer(){
		Profile p = webFragment.getProfile();
		if( p != null && !p.isMAJ() ){ return( p.getUrl() ); }
		return( "" );
	}
	

	@JavascriptInterface
	public String getPlatform(){
		return( "ANDROID_APP" );
	}
	
	@JavascriptInterface
	public int getSDKInt(){
		return( Build.VERSION.SDK_INT );
	}
	
	@JavascriptInterface
	public int getVersion(){
		return( BaseApplication.getVersionCode() );
	}
	@JavascriptInterface
	public String getVersionText(){
		return BaseApplication.getVersionName();
	}
	
	
	@JavascriptInterface
	public void goInbox(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			mobiaudit.showInbox(false);
		}});
	}
	
	
	@JavascriptInterface
	public void goJobBoard(){
	    if( mobiaudit == null ){ return; }
	    mobiaudit.runOnUiThread(new Runnable(){
	        public void run(){
	            if( mobiaudit == null ){
	                return;
	            }
	            mobiaudit.showJobBoard();
	        }
	    });
	}
	
	
	@JavascriptInterface
	public void goLogin(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			mobiaudit.showLogin();
		}});
	}
	
	
	@JavascriptInterface
	public void hideLoading(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	if( mobiaudit == null ){ return; }
			webFragment.hideLoading();
		}});
	}
	
	
	
	/**
	 * Runs the POST on the calling script thread and blocks it until the response arrives; the URL
	 * is used exactly as given, with no server prefix.
	 */
	@JavascriptInterface
	public String httpRequestPOST( String URL, String POST ){
		
		// Ignore the error logger
		if( "/open/errorHandler.asp".equals(URL) ){
			return "";
		}
		
		// The profile may be null, in which case the request is sent without a cookie store.
		Profile profile = webFragment.getProfile();
		HttpRequest req = new HttpRequest();
		req.setUrl(URL);
		req.setPostData(POST);
		
		if( profile != null ){
			req.setCookieStore( profile.getCookieStore() );
		}
		
		String responseBody = req.execute();
		
		// A null body is treated as a lost connection: the fragment saves its URL and shows the
		// no-connection screen, while the page still receives "".
		if( responseBody == null ){
			if( mobiaudit == null ){ return ""; }
			mobiaudit.runOnUiThread(new Runnable(){public void run(){
		    	
				if( mobiaudit == null ){ return; }
				
				webFragment.saveCurrentUrl();
				webFragment.showNoConnection();
				
			}});
			
			responseBody = "";
		}
		
		return responseBody;
	}
	
	

	/**
	 * Returns the request key right away; the page must keep it to match the later
	 * httpRequestCallBack call, which is made only when the request gets a non-null body that is
	 * not a 401.
	 */
	@JavascriptInterface
	public String httpRequestPOSTAsync( final String _URL, final String _POST ){
		final String httpRequestKey = "" + getHttpRequestKeyAndIncrement();
		
		String URL = _URL;
		
		if( URL != null ){
    		if( URL.startsWith("/") ){
    			URL = getMAJServer() + URL; // Get the MA server and prepend it to the start
    		}else if( URL.contains("://") || URL.startsWith("http") ){
    			// Full https url with protocol and domain
			}else{
				URL = getMAJServer() + "/" + URL;
			}
    	}
		
		final String finalURL = URL;
		
		// req is kept as a field of the task so onPostExecute can read the response code of the
		// last attempt.
		AsyncTask< Void, Void, String > task = new AsyncTask<Void, Void, String>(){
			HttpRequest req = null;
			
			// Each call replaces req, so after a retry req describes the second request, not the
			// first.
			private String postRequest( Profile profile, String URL, String POST ){
				req = new HttpRequest();
				req.setUrl( URL );
				req.setPostData( POST );
				if( profile != null ){ req.setCookieStore( profile.getCookieStore() ); }
				return req.execute();
			}
			
			@Override
			protected String doInBackground( Void... arg0 ){
				try{
					String responseBody;
					Profile profile = webFragment.getProfile();
					
					// Try to POST
					responseBody = postRequest( profile, finalURL, _POST );
					
					// On a 401 Unauthorized response, POST again if the session could be refreshed
					if( req.getResponseCode() == 401 && "Unauthorized".equals( req.getResponseMessage() ) && SyncApi.fetchDefaultMspList( profile ) != null ){
						// Only one retry is made, and only when fetchDefaultMspList returns
						// non-null; a second 401 is left for onPostExecute to handle.
						responseBody = postRequest( profile, finalURL, _POST );
					}
					
					return( responseBody );
					
				}catch( Exception e ){
					e.printStackTrace();
				}
				
				// Reached only when an exception is thrown, so onPostExecute treats it as a lost
				// connection.
				return( null );
			}
			
			@Override
			protected void onPostExecute( final String result ){
				// onPostExecute runs on the UI thread, but after destroy() there is no activity to
				// report to, so the result is dropped.
				if( mobiaudit == null ){ return; }
				
				// A 401 that survived the retry hands the page to the fragment's retry handling
				// instead of to the callback.
				if( req.getResponseCode() == 401 && "Unauthorized".equals( req.getResponseMessage() ) ){
					retryWithNewSession();
				}else if( result == null ){
					mobiaudit.runOnUiThread( new Runnable(){ public void run(){
				    	if( mobiaudit == null ){ return; }
						webFragment.saveCurrentUrl();
						webFragment.showNoConnection();
					}});
				}else{
					mobiaudit.runOnUiThread( new Runnable(){ public void run(){
						if( mobiaudit == null ){ return; }
					    final String responseStr = result==null? "" : result;
					    // The escaped text is decoded by unescape in the page, so the response can
					    // sit inside a single-quoted script literal without breaking it.
					    webFragment.runJavascript( "httpRequestCallBack('" + httpRequestKey + "', unescape('" + StringUtils.escapeNonAlphanumeric(responseStr) + "'));" );
					}});
				}
			}
		};

		// From Honeycomb on, plain execute() runs tasks one at a time; the thread pool lets
		// several requests from the page run in parallel.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new Void[0] );
		}else{
			task.execute( new Void[0] );
		}

		return( httpRequestKey );
	}
	
	
	/**
	 * Mirrors BaseApplication.isDebugBuild().
	 */
	@JavascriptInterface
	public boolean isWebViewDebug(){
		if( com.cylara.mobiaudit.BaseApplication.isDebugBuild() ){
			return( true );
		}else{
			return( false );
		}
	}
	
	
	@JavascriptInterface
	public void logout(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			webFragment.onLogout();
		}});
	}
	
	
	@JavascriptInterface
	public void openInBrowser( final String href ){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			webFragment.openExternalUrl(href);
		}});
	}
	
	@JavascriptInterface
	public void openInWebView( final String href ){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			webView.loadUrl(href);
		}});
	}
	
	
	/**
	 * popupCloseURL is read when the Runnable runs, so a newer value set in between is the one
	 * loaded.
	 */
	@JavascriptInterface
	public void popupClose(){
		
		if( popupCloseURL == null ){ return; }
		
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			webView.loadUrl(popupCloseURL);
		}});
	}
  
  
  /**
   * The attachments JSON is escaped and passed to the page's upload popup, and the call is made
   * only if that popup object and its renderAttachments function exist.
   */
  @JavascriptInterface
	public void renderSurveyAttachments( final String _attachmentsJSONStr ){
		if( mobiaudit == null ){ return; }
		
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	if( mobiaudit == null ){ return; }
	    	final String attachmentsJSONStr = StringUtils.escapeNonAlphanumeric(_attachmentsJSONStr);
	    	final String js = 
	    			"var popUp = SmSurveyAttachmentsUploadPopUp;" +
	    			" if( popUp && popUp.renderAttachments ){ " + 
	    				" popUp.renderAttachments( unescape('" + attachmentsJSONStr + "') );" +
	    			"  }";
	    	webFragment.runJavascript( js );
			
		}});
	}
	
	
	
	/**
	 * Also called from the async request path after a 401 that survives its retry; the fragment's
	 * retry handling runs on the UI thread.
	 */
	@JavascriptInterface
	public void retryWithNewSession(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread( new Runnable(){ public void run(){
	    	if( mobiaudit == null ){ return; }
	    	webFragment.handleRetryClick();
		}});
	}
	
	
	/**
	 * Accepts only "on", "off" or "wifi"; null or any other value is ignored and the stored
	 * setting stays as it was. apply() writes in the background.
	 */
	@JavascriptInterface
	public void setAutoSyncSetting( String value ){
		if( value == null || !(value.equals("on") || value.equals("off") || value.equals("wifi") ) ){
			return;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(webFragment.getActivity());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString( "pref_auto_sync", value );
		editor.apply();
	}
	
	
	@JavascriptInterface
	public void setBackVisible( final boolean visible ){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			mobiaudit.setBackVisible(visible);
		}});
	}
	
	/**
	 * Unlike the other setters, it also checks webFragment before use.
	 */
	@JavascriptInterface
	public void setCloseButtonVisible( final boolean visible ){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null || webFragment == null ){ return; }
			
			webFragment.setMenuCloseVisible(visible);
		}});
	}
	
	@JavascriptInterface
	public void setHeaderLogoVisible( final boolean visible ){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			mobiaudit.setHeaderLogoVisible(visible);
		}});
	}
	
	@JavascriptInterface
	public void setHeaderTitle( final String title ){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			mobiaudit.setHeaderTitle(title);
		}});
	}
	
	@JavascriptInterface
	public void setHeaderVisible( final boolean visible ){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			mobiaudit.setHeaderVisible(visible);
		}});
	}
	
	
	
	/**
	 * No check or copy is made: the page gets back exactly what it last stored, or null if it
	 * never stored anything.
	 */
	@JavascriptInterface
	public void setLocationHistory( String history ){
		this.locationHistory = history;
	}
	
	@JavascriptInterface
	public void setNavigationVisible( final boolean visible ){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			mobiaudit.setNavigationVisible(visible);
		}});
	}
	
	
	@JavascriptInterface
	public void setPopupCloseURL( String url ){
		this.popupCloseURL = url;
	}
	
	
	
	/**
	 * Defaults to today; Calendar.MONTH is zero-based (0 is January) and is passed on unchanged,
	 * so the overload receives the same convention.
	 */
	@JavascriptInterface
	public void showDatePicker( String callback ){
		final Calendar c = Calendar.getInstance();
		showDatePicker( callback, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) );
	}
	
	/**
	 * Calls the fragment directly on the script thread, without the activity null check the
	 * posting methods use.
	 */
	@JavascriptInterface
	public void showDatePicker( String callback, int year, int month, int day ){
		webFragment.showDatePicker( callback, year, month, day );
	}
	
	@JavascriptInterface
	public void showLoading(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
		    	
				if( mobiaudit == null ){ return; }
				
				webFragment.showLoading();
		}});
	}
	
	@JavascriptInterface
	public void showNetworkError(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			webFragment.showNoConnection();
		}});
	}
	
	
	@JavascriptInterface
	public void showTimePicker( String callback ){
		final Calendar c = Calendar.getInstance();
		showTimePicker( callback, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) );
	}
	
	/**
	 * Hour is 0 to 23 when reached from the one-argument overload, since it uses HOUR_OF_DAY.
	 */
	@JavascriptInterface
	public void showTimePicker( String callback, int hour, int minute ){
		webFragment.showTimePicker( callback, hour, minute );
	}
	


	@JavascriptInterface
	public void syncMSPs(){
		if( mobiaudit == null ){ return; }
		mobiaudit.runOnUiThread(new Runnable(){public void run(){
	    	
			if( mobiaudit == null ){ return; }
			
			webFragment.setActivityMode();
		}});
	}

	/**
	 * Sets the activity's flag directly on the script thread, with no UI-thread posting.
	 */
	@JavascriptInterface
	public void syncOnMyJobs(){
		if( mobiaudit == null ){ return; }
		mobiaudit.syncMyJobsPending = true;
	}

	/**
	 * Drops the current profile's cookie store so the next request goes without its session, which
	 * exercises the 401 retry path; it needs a non-null profile.
	 */
	@JavascriptInterface
	public void testKillSession(){
		// Remove the cookie store from the profile
		webFragment.getProfile().setCookieStore(null);
	}
}
