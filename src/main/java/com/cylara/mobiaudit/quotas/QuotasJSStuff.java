/*
 * Bridges a WebView page to the quota content provider. Each method exposed to JavaScript turns
 * its parameters into strings, mostly together with the current survey's client, location and
 * family ids. It passes them to callQuotaWebInterface, which runs the provider query on a
 * background thread. The page gets the outcome through an evaluated callback script holding the
 * callback id, a success flag, and either the result string or a stack trace. setSurvey must be
 * called before any method that reads the survey.
 */
package com.cylara.mobiaudit.quotas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.script.CallbackScriptBuilder;
import com.cylara.mobiaudit.script.WebViewScripts;

public class QuotasJSStuff {
	
	/**
	 * This stays null until setSurvey is called. Methods that read it throw NullPointerException
	 * before any query starts if it is unset.
	 */
	private Survey survey;
	private final WebView   webView;
	private final Context context;
	private final Profile profile;

	public QuotasJSStuff(Context context, Profile profile, WebView webView) {
		this.context = context;
		this.profile = profile;
		this.webView = webView;
	}

    /**
     * The method name becomes the URI path, the profile id the selection, and args the
     * selectionArgs. Tasks run on the thread pool, so several calls can overlap and their
     * callbacks may arrive out of call order.
     */
    private void callQuotaWebInterface(final int callback, final String interfaceMethod, final String... args) {
    	@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
    		public String result;
    		public Exception error;

    		@Override
    		protected Void doInBackground(Void... params) {
    			// Any failure, including a null cursor or a missing row, is caught and reported to
    			// the page instead of crashing.
    			try {
    				Uri uri = Uri.parse("content://uk.co.mysteryshoppers.android.quotasCP/"+interfaceMethod);
                    String json;
					Cursor dataResult = context.getContentResolver().query(uri, null, profile.getId(), args, null);
                    // The cursor starts before its first row, so it must move before column 0 can
                    // be read.
                    dataResult.moveToNext();
                    json = dataResult.getString(0);
                    dataResult.close();
                    result    = json;
                } catch (Exception e) {
    				error = e;
    			}
    			return null;
    		}

    		@Override
    		protected void onPostExecute(Void ignored) {
    			// onPostExecute runs on the main thread, where the WebView script has to be
    			// evaluated.
    			if (error != null) {
    				// On failure, the page receives false with the full stack trace as its data.
    				executeOSMCallback(callback, false, org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
    			} else {
    				executeOSMCallback(callback, true, result);
    			}
    		}
    	};
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
	
	@JavascriptInterface
    public void addToComplitionTargetsLocal(int callback, String surveyId, boolean completedOnly) {
        Survey survey = InboxManager.getInstance().getInbox(this.profile.getId()).getSurveyById(surveyId);
        String  serverId      = survey.getServerID();
        String  clientID      = survey.getClientID();
        String  familyID      = survey.getFamilyID();
        String  mystLocId     = survey.getMystLocationID();
        callQuotaWebInterface(callback, "addToComplitionTargetsLocal", serverId, clientID, familyID, mystLocId, completedOnly + "");
    }
    
    @JavascriptInterface
    public void addToQuotaMatchesNotSynced(int callback, String id, boolean completedOnly, String quotas) {
        Survey survey = InboxManager.getInstance().getInbox(this.profile.getId()).getSurveyById(id);
        String  serverId      = id;
        String  clientID      = survey.getClientID();
        String  familyId      = survey.getFamilyID();
        String  mystLocId     = survey.getMystLocationID();
        callQuotaWebInterface(callback, "addToQuotaMatchesNotSynced", serverId, clientID, familyId, mystLocId, completedOnly + "", quotas);
    }
    
	
	/**
	 * This builds a script that calls the page's callback with these arguments and runs it in the
	 * WebView.
	 */
	public void executeOSMCallback(int callback, Object... args) {
    	final String script = CallbackScriptBuilder.buildCallbackScript(callback, args);
    	WebViewScripts.evaluateScript(webView, script);
    }
    
    @JavascriptInterface
    public void getFamilies(int callback) {
        // The provider reads this single argument as a long survey id.
        callQuotaWebInterface(callback, "getFamilies", survey.getClientID() + "");
    }
    
    @JavascriptInterface
    public void getQuotaCell(int callback, String coreId, String familyId, boolean limitWithSession) {
        // The placeholders "null", "undefined" and "current" are replaced with the survey's
        // unescaped family name. The provider maps only those same three strings to null, so the
        // name itself is passed through.
        if ("null".equals(familyId) || "undefined".equals(familyId) || "current".equals(familyId))
            familyId = this.survey.getFamilyNameUnescaped();
        
        callQuotaWebInterface(callback, "getQuotaCell", survey.getClientID() + "", survey.getMystLocationID()+"", coreId, familyId+"" , limitWithSession+"");
    }
    
    @JavascriptInterface
    public void getQuotaCellStatus(int callback, String qCoreId) {
        // The provider parses the family id as a number, so a survey whose family id is null sends
        // "null" and fails.
        callQuotaWebInterface(callback, "getQuotaCellStatus", qCoreId+"", this.survey.getFamilyID()+"" );
    }
    
    
    @JavascriptInterface
    public void getQuotaCompleteDefinitionAndProgress(int callback, boolean limitWithSession) {
        callQuotaWebInterface(callback, "getQuotaCompleteDefinitionAndProgress", survey.getClientID() + "", this.survey.getMystLocationID() + "", this.survey.getFamilyID()+ "", limitWithSession+"");
    }    
    
    @JavascriptInterface
    public void getQuotaLevel(int callback) {
        callQuotaWebInterface(callback, "getQuotaLevel", this.survey.getClientID()+"");
    }
    
    @JavascriptInterface
    public void getQuotaStatus(int callback, String parentQuotaId, String quotaType) {
        // Concatenating "" turns a null parentQuotaId or quotaType into "null", which the provider
        // maps back to null.
        callQuotaWebInterface(callback, "getQuotaStatus", survey.getClientID()+"", this.survey.getMystLocationID()+"", this.survey.getFamilyID()+"", parentQuotaId+"", quotaType+"");
    }
    
    @JavascriptInterface
    public void getQuotaTable(int callback, int tableId) {
    	// The int table id is sent as text and parsed back as a long by the provider.
    	callQuotaWebInterface(callback, "getQuotaTable", this.survey.getClientID()+"", this.survey.getFamilyID()+"", tableId+"");
    	
    }
    
    @JavascriptInterface
    public void getQuotaTables(int callback) {
        callQuotaWebInterface(callback, "getQuotaTables", this.survey.getClientID()+"", this.survey.getFamilyID()+"");
    }
    
    @JavascriptInterface
    public void getReportData(int callback, long reportId, String clientID, String familyID) {
        // The provider treats reportId as the login id and lets familyID be "null" or "undefined".
        callQuotaWebInterface(callback, "getReportData", reportId+"", clientID+"", familyID+"");
    }
    
    @JavascriptInterface
    public void getSamplePointStatus(int callback, boolean limitWithSession) {
        callQuotaWebInterface(callback, "getSamplePointStatus", this.survey.getClientID() + "", this.survey.getMystLocationID() + "", this.survey.getFamilyID()+ "", limitWithSession+"");
    }
    
    
    @JavascriptInterface
    public void getStructureForSave(int callback, String logInId, String familyId) {
        // Both values are passed as given; the provider parses logInId as a long.
        callQuotaWebInterface(callback, "getStructureForSave", logInId+"", familyId+"");
    }
    
    @JavascriptInterface
    public void getUpperLevelStatus(int callback, boolean limitWithSession) {
        callQuotaWebInterface(callback, "getUpperLevelStatus", this.survey.getClientID()+"", this.survey.getMystLocationID()+"", this.survey.getFamilyID()+"",  limitWithSession+"");
    }
    
    @JavascriptInterface
    public void getVersion(int callback) {
        // This is a one-element array holding null. The provider's version query reads only the
        // profile id and ignores args.
        String[] args = new String[1]; 
        callQuotaWebInterface(callback, "getVersion", args);
       
    }
    
    
    /**
     * This must be called before the survey-based methods, which read this field each time they
     * are invoked.
     */
    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

	public Survey getSurvey() {
		return survey;
	}
}
