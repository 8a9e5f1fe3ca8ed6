/*
 * Exposes native survey services to the script of a survey page in a WebView. Methods marked
 * @JavascriptInterface are called from that script; they read or change the SurveyActivity's
 * current survey, the profile's inbox and stored files, and return strings, numbers or booleans
 * directly. Slower work, such as dataset queries, inbox listings and EXIF reading, runs in an
 * AsyncTask and answers through executeOSMCallback or a supplied script, which the activity
 * evaluates in the page. Large survey and proto XML files are handed over in chunks through shared
 * reader fields, so getSurveyXML or getProtoXML is called first and then alternated with
 * getXMLHasMoreInStream until it returns false. finish tears the survey down once, and
 * manualDestroy drops the activity reference.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.audio.AudioPlayer;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.CustomPropertyMapping;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.InboxAPICustomProperty;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.InstanceCustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.DateFormats;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.files.GeoUtils;
import com.cylara.mobiaudit.files.SecureFileStore;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SessionTracker;
import com.cylara.mobiaudit.model.ShopperSettings;
import com.cylara.mobiaudit.model.StorageFiles;
import com.cylara.mobiaudit.model.localization.LocaleKey;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.script.CallbackScriptBuilder;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.cylara.mobiaudit.sql.RelDataOpenHelper;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.video.VideoPlayerActivity;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteCursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge object bound to one SurveyActivity: nearly every method reaches the survey, profile id or
 * survey id through that activity, and the inbox through the InboxManager singleton keyed by the
 * profile id.
 */
public class MobiAuditJSStuff {
    
    private static final String TAG = MobiAuditJSStuff.class.getName();
    /**
     * Converts the miles returned by GeoUtils into meters in getDistanceFromCurrentLocation, so 2
     * miles become 3218.68 meters.
     */
    public static final double METERS_IN_MILE = 1609.34;
    /**
     * Set to null by manualDestroy; any bridge method that dereferences it after that throws
     * NullPointerException.
     */
    private SurveyActivity surveyActivity;
    private AudioPlayer audioPlayer = null;
    /**
     * Per-import flag for dbLoadCSV: reset to false at the start of each load, then set by
     * createTable on the first inserted row, so later rows of the same load go straight to INSERT.
     */
    boolean dbTableCreated = false;
    
    /**
     * Counted in chars because buf is a char[]: each chunk handed to the page holds up to 524288
     * characters.
     */
    private static final int    BUFFER_SIZE     = 1024 * 512;   // = 0.5 MB

    /**
     * Number of chunks read from the current XML stream; zero means no stream is open, and the
     * next getSurveyXML or getProtoXML call opens one. The survey and proto readers share this
     * counter.
     */
    private int reads = 0;
    /**
     * Single reader shared by the survey and proto XML readers; set to null once the end of the
     * stream is reached or a read fails.
     */
    private InputStreamReader XMLStream;
    private char[] buf;
    /**
     * Number of valid chars at the start of buf from the latest read; getSurveyXML and getProtoXML
     * return exactly this many.
     */
    private int countRead;
    /**
     * Makes the teardown part of finish run only once, even if the page calls finish repeatedly.
     */
    private boolean finishedCalled;

    /**
     * Creates the audio player used by playAudio and stopAudio and routes its playback completion
     * to the activity, then caches the default shared preferences and the localization singleton
     * used by the preference and string lookups.
     */
    public MobiAuditJSStuff(final SurveyActivity surveyActivity) {
        this.surveyActivity = surveyActivity;
        
        audioPlayer = new AudioPlayer();
        audioPlayer.setCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                surveyActivity.onPlaybackComplete(mp);
            }
        });

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(surveyActivity);
        strings = LocalizationManager.getInstance();
    }

    /**
     * Detaches the completion listener so a playback that ends later does not reach the old
     * activity, then drops the activity reference.
     */
    public void manualDestroy() {
        audioPlayer.setCompletionListener(null);
        this.surveyActivity = null;
    }

    /**
     * Read by getSurveyDisplayMode and getSurveyNavigationMode.
     */
    SharedPreferences sharedPreferences;

    /**
     * Source of translated strings for getStringFromRes and getStringInLang.
     */
    private LocalizationManager strings;

    DecimalFormat df = new DecimalFormat("#.##");
    
    @JavascriptInterface
    public String getAppDir(){
        // Hands the page the path separator value held by BaseApplication.
        return BaseApplication.getPathSeparator();
    }
    @JavascriptInterface
    public void testCrash(){
        // Closes the activity directly, without the saving, logging and recorder shutdown that
        // finish performs.
        surveyActivity.finish();
    }

    @JavascriptInterface
    public void writeToBlackBox(String action, String params){
        // Appends a page-supplied action and parameters to the ActivityLog, tagged with the
        // profile id and the survey's log id.
        ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), action, params);
    }

    @JavascriptInterface
    public void hideLoadingDialog(){
        surveyActivity.dismissProgress();
    }

    @JavascriptInterface
    public void hideSoftKeyboard(){
        surveyActivity.hideKeyboard();
    }
    
    @JavascriptInterface
    public boolean isWebdebuggingEnabled(){
        // True only for debug builds of the app.
        return BaseApplication.isDebugBuild();
    }

    @JavascriptInterface
    public void debugSync() {
        SyncManager.getInstance().setDebugMode(true);
    }

    @JavascriptInterface
    public void putSessionAction(String action, String params) {
        // Buffers a page event in SessionTracker; the events are persisted by saveSessionData.
        SessionTracker.recordEvent(action, params);
    }
    @JavascriptInterface
    public void saveSessionData() {
        try {
            // Persists the tracked session for the current profile and survey; any exception is
            // printed and swallowed, so the page never sees a failure.
            SessionTracker.saveSession(surveyActivity.profileId, surveyActivity.surveyId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setOnVolumeKeyCallback(String aVolumeKeyCallback){
        // Stores the script text the activity evaluates on a volume key press.
        surveyActivity.volumeKeyCallback = aVolumeKeyCallback;
    }
    @JavascriptInterface
    public void clearOnVolumeKeyCallback(){
        // Clears the callback by setting an empty string rather than null.
        surveyActivity.volumeKeyCallback = "";
    }
    @JavascriptInterface
    public void setBackButtonPressedCallback(String aCallback){
        // Stores the script text the activity runs when the back button is pressed.
        surveyActivity.backButtonCallback = aCallback;
    }
    @JavascriptInterface
    public void setOrientationChangeCallback(String aCallback){
        // Stores the script text the activity runs when the screen orientation changes.
        surveyActivity.orientationChangeCallback = aCallback;
    }
    @JavascriptInterface
    public void setOnSwipeLeftCallback(final String callback){
        // Stores the callback on the activity and also copies it into the page's swipes object.
        // evaluateScript is posted to the UI thread because bridge calls arrive on a separate
        // thread and WebView methods must run on the UI thread.
        surveyActivity.onSwipeLeftCallback = callback;
        surveyActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The callback text is escaped and wrapped in unescape() so quotes or backslashes
				// in it are rebuilt as part of the string and do not end the literal early.
				surveyActivity.evaluateScript("swipes.onSwipeLeft=unescape(\"" + StringUtils.escapeNonAlphanumeric(callback) + "\")");
			}
		});
    }
    @JavascriptInterface
    public void setOnSwipeRightCallback(final String callback){
    	// Mirrors setOnSwipeLeftCallback for the right swipe, storing the text on the activity and
    	// in swipes.onSwipeRight.
    	surveyActivity.onSwipeRightCallback = callback;
    	surveyActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				surveyActivity.evaluateScript("swipes.onSwipeRight=unescape(\"" + StringUtils.escapeNonAlphanumeric(callback) + "\")");
			}
		});
    }

    @JavascriptInterface
    public String getProfileId(){
        // Used by most other bridge methods to select the inbox, log entries and stored files of
        // the current profile.
        return surveyActivity.profileId;
    }

    @JavascriptInterface
    public String getTempleteSurveyId(){
        // Id of the template survey this survey came from; screenOut uses the same value to count
        // screen-outs on that template.
        return surveyActivity.survey.getTempleteSurveyId();
    }

    @JavascriptInterface
    public String getUsername(){
        return surveyActivity.survey.getProfile().getUsername();
    }

    @JavascriptInterface
    public String getUsersLanguage(){
        // The override is lower-cased with Locale.US so the result does not depend on the device
        // language, e.g. "EN" becomes "en" even where a Turkish locale would map "I" to a dotless
        // i; without an override the page gets an empty string.
        String override = ShopperSettings.getInstance().getLanguageOverride();
        if (override != null) {
            return override.toLowerCase(Locale.US);
        }

        return "";
    }

    @JavascriptInterface
    public String getUILanguage(){
        // Returns null to the page when no current locale is set, otherwise that locale's code.
        LocaleKey currentLocale = LocalizationManager.getInstance().getCurrentLocale();

        return currentLocale == null
            ? null
            : currentLocale.getCode();
    }

    /**
     * Returns the survey XML, read in chunks of BUFFER_SIZE characters.
     */
    @JavascriptInterface
    public String getSurveyXML(){
    	// Opens the file and reads only when no chunk is pending; otherwise it returns the chunk
    	// that getXMLHasMoreInStream last read into buf. If each read fills the buffer, a
    	// 1,200,000-character file arrives as 524288, 524288 and 151424 characters, and the third
    	// getXMLHasMoreInStream call returns false.
    	if(reads==0){
    		// Encrypted storage gives a byte stream that is decrypted and decoded as UTF-8;
    		// otherwise StorageFiles supplies a reader directly.
    		if(BaseApplication.getInstance().isEncrypted()){
	    		try {
					XMLStream = new InputStreamReader(SecureFileStore.decryptingInputStream(StorageFiles.openSurvey(getProfileId(), getSurveyId())), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    		}else{
    			XMLStream = StorageFiles.openSurveyReader(getProfileId(), getSurveyId());
    		}
		    // A fresh buffer per opened stream; getXMLHasMoreInStream later reuses it for every
		    // chunk and releases it at the end.
		    buf = new char[BUFFER_SIZE];
		    try {
				countRead = XMLStream.read(buf);
				// An empty file gives an empty string while reads stays 0.
				if(countRead == -1)
					return "";
				// A zero char is written after a short read, but the returned string is cut at
				// countRead, so it is not part of the text.
				if(countRead<BUFFER_SIZE){
					buf[countRead]=0;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		    reads++;
    	}

    	
       // Only the first countRead chars are returned, so stale data from an earlier, longer chunk
       // never reaches the page.
       return new String(buf,0,countRead);
    }
    @JavascriptInterface
    public boolean getXMLHasMoreInStream(){
    	// False with no open stream, i.e. before getSurveyXML or getProtoXML, or after the
    	// previous end of stream.
    	if(XMLStream==null)
    		return false;
    	
    	try {
			// Overwrites buf with the next chunk, so the page must fetch the previous chunk with
			// getSurveyXML or getProtoXML before calling this again.
			countRead=XMLStream.read(buf);

			// End of stream: closing the reader and zeroing reads makes the next getSurveyXML or
			// getProtoXML call open the file from the start.
			if(countRead<=0){
				try {
					XMLStream.close();
					XMLStream = null;
					reads = 0;
					buf = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
		    // Same trailing zero char as in getSurveyXML; it lies outside the returned range.
		    if(countRead<BUFFER_SIZE){
				buf[countRead]=0;
			}
		    reads++;
		    return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// After a read error the stream is reset in the same way and reading ends with false, so
    	// the page keeps only the chunks it already has.
    	try {
			XMLStream.close();
			XMLStream = null;
			reads = 0;
			buf = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return false;
    }
    @JavascriptInterface
    public String getProtoXML(){
    	// Same chunked scheme as getSurveyXML but for the proto file; because both share
    	// XMLStream, buf and reads, one file must be read to its end before the other starts, or
    	// this returns a chunk of the other file.
    	if(reads==0){
    		if(BaseApplication.getInstance().isEncrypted()){
    			try {
    				// Decryption and UTF-8 decoding as for the survey XML.
    				XMLStream = new InputStreamReader(SecureFileStore.decryptingInputStream(StorageFiles.openProto(getProfileId(), getProtoId())), "UTF-8");
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
    		}else{
    			XMLStream = StorageFiles.openProtoReader(getProfileId(), getProtoId());
    		}
    		buf = new char[BUFFER_SIZE];
    		try {
    			countRead = XMLStream.read(buf);
    			if(countRead == -1)
    				return "";
    			if(countRead<BUFFER_SIZE){
    				buf[countRead]=0;
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		reads++;
    	}
    	// Returns the first chunk, or the chunk that getXMLHasMoreInStream last read.
    	return new String(buf,0,countRead);
    }
    
    @JavascriptInterface
    public String getProtoId(){
        // Id of the proto file read by getProtoXML, taken from the activity.
        return surveyActivity.protoId;
    }


    @JavascriptInterface
    public void updateCustomProperties(String json) {
        try {
            JSONArray arr = new JSONArray(json);

            Survey survey = surveyActivity.survey;

            List<CustomProperty> customProperties = survey.getCustomProperties();
            List<InstanceCustomProperty> instanceCustomProperties = survey.getInstanceCustomProperties();
            List<CustomPropertyMapping> customPropertyMapping = survey.getCustomPropertyMapping();

            // Maps property id to its display name for naming new instance properties; a later
            // mapping with the same id replaces an earlier one.
            HashMap<String, String> mappingNames = new HashMap<String, String>();
            for (CustomPropertyMapping propertyMapping : customPropertyMapping) {
                mappingNames.put(propertyMapping.getPropertyId(), propertyMapping.getPropertyName());
            }

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.getJSONObject(i);
                String id = jo.getString("propertyID");
                String value = jo.getString("value");

                // Only the first CustomProperty with a matching id is updated; properties with a
                // null id never match.
                for (CustomProperty customProperty : customProperties) {
                    if (customProperty.getId() != null && customProperty.getId().equals(id)) {
                        customProperty.setValue(value);
                        break;
                    }
                }

                boolean exists = false;
                // Updates an existing instance property with the same id; the exists flag decides
                // below whether one has to be created.
                for (InstanceCustomProperty property : instanceCustomProperties) {
                    if (property.getId() != null && property.getId().equals(id)) {
                        property.setValue(value);
                        exists = true;
                        break;
                    }
                }

                // A new instance property takes its name from the mapping, or null when the id is
                // not mapped.
                if (!exists) {
                    InstanceCustomProperty property = new InstanceCustomProperty();
                    property.setId(id);
                    property.setValue(value);
                    property.setName(mappingNames.get(id));

                    instanceCustomProperties.add(property);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getCustomPropertiesMapping() {
        Survey survey = surveyActivity.survey;

        List<CustomPropertyMapping> customProperties = survey.getCustomPropertyMapping();
        // An empty string rather than "[]" tells the page that there is no mapping, both for a
        // null list and an empty one.
        if (customProperties == null || customProperties.size() == 0) {
            return "";
        }

        return new Gson().toJson(customProperties);
    }

    @JavascriptInterface
    public boolean getShouldDisplayV3SurveySummary(){
        // Always true, so the page always shows the version 3 summary.
        return true;
    }

    @JavascriptInterface
	public boolean isQuotasSupport() {
		// Reads the quota flag from the current profile's inbox on each call.
		String profileId = getProfileId();
		Inbox inbox = InboxManager.getInstance().getInbox(profileId);
		return inbox.isQuotasSupport();
	}
	
	
	@JavascriptInterface
	public String getShopperName(){
		String profileId = getProfileId();
    	Inbox inbox = InboxManager.getInstance().getInbox(profileId);
    	InboxDetails details = inbox.getInboxDetails();
		// Java string concatenation turns a null part into the text "null", so a missing last name
		// gives "Ann null".
		return details.fName + " " + details.lName;
	}
	
	@JavascriptInterface
    public String getShopperLogin() {
		// Login of the inbox owner for the current profile.
		String profileId = getProfileId();
    	Inbox inbox = InboxManager.getInstance().getInbox(profileId);
    	InboxDetails details = inbox.getInboxDetails();
		return details.login;
	}

	@JavascriptInterface
    public String getShopperEmail() {
		// E-mail of the inbox owner for the current profile.
		String profileId = getProfileId();
    	Inbox inbox = InboxManager.getInstance().getInbox(profileId);
    	InboxDetails details = inbox.getInboxDetails();
		return details.email;
	}

    @JavascriptInterface
    public String getReasonablyPastDateCriteria() {
        String profileId = getProfileId();
        Inbox inbox = InboxManager.getInstance().getInbox(profileId);
        InboxDetails details = inbox.getInboxDetails();
        // Criteria string from the inbox details, passed to the page unchanged.
        return details.dateReasonablyPastCriteria;
    }

    @JavascriptInterface
    public String getStringFromRes(String aKey){
        // Falls back to the key itself when no translation exists, so the page shows the key
        // instead of nothing.
        String value = strings.lookup(aKey);
       
        return value != null
            ? value
            : aKey;
    }
    @JavascriptInterface
    public String getStringInLang(String aKey, String aLang){
        // Same fallback to the key as getStringFromRes, but looks the string up in the given
        // language.
        String value = strings.getString(aKey, aLang);
       
        return value != null
            ? value
            : aKey;
    }

    @JavascriptInterface
    public String getVersionCode(){
        // Converts the numeric version code to a string for the page.
        return BaseApplication.getVersionCode() + "";
    }
    
    public static final String UTF8_BOM = "\uFEFF";

    @JavascriptInterface
    public String getSurveyDisplayMode() {

        // User preference for the survey layout, defaulting to a string resource value when the
        // preference was never set.
        return sharedPreferences.getString("pref_survey_display", surveyActivity.getString(R.string.pref_survey_display_default));
    }

    @JavascriptInterface
    public String getSurveyNavigationMode() {
        // The swipe preference defaults to true, so a fresh install reports "swipes".
        boolean useSwipes = sharedPreferences.getBoolean("pref_swipes", true);
        return useSwipes ? "swipes" : "buttons";

    }

    @JavascriptInterface
    public boolean shouldCheckIfAfterStartDate() {
        String profileId = getProfileId();
        Inbox inbox = InboxManager.getInstance().getInbox(profileId);

        // Flag stored in the current profile's inbox.
        return inbox.getShouldCheckIfAfterStartDate();
    }
    
    @JavascriptInterface
    public String getProfileURL(){
        // URL of the current profile, looked up in ProfileManager.
        return ProfileManager.getInstance().getProfileById(getProfileId()).getUrl();
    }

    @JavascriptInterface
    public String getSurveyId(){
        // The survey id keys most storage calls here, such as view state, attachments and
        // geolocations.
        return surveyActivity.surveyId;
    }
    
    /**
     * Gets the stored survey summary.
     */
    @JavascriptInterface
    public String getSurveySummary(){
    	return StorageFiles.readSummary(getProfileId(), getSurveyId());
    }
    /**
     * Completely overwrite the internal data storage with client data.
     */
    @JavascriptInterface
    public void overwriteViewState(String vs) {
    	// Deleting first means the write starts from no stored view state; appendViewState calls
    	// the same writer without this delete.
    	StorageFiles.deleteViewState(getProfileId(), getSurveyId());
        // The profile's encrypted format flag must match the one getViewState reads with.
        StorageFiles.writeViewState(getProfileId(), getSurveyId(), vs, surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
    }

    @JavascriptInterface
    public String getViewState() {
    	// Reads with the same format flag used when writing.
    	return StorageFiles.readViewState(getProfileId(), getSurveyId(), surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
        
    }

    @JavascriptInterface
    public void appendViewState(String vs) {
        // Writes without deleting first, unlike overwriteViewState.
        StorageFiles.writeViewState(getProfileId(), getSurveyId(), vs, surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
        
    }
    
    /* 	User Interaction Functions
     */
    
    @JavascriptInterface
    public void setAlertOkButton(String buttonText) {
    	// Forwards the button text to the activity for its alerts.
    	surveyActivity.setAlertButtonText(buttonText);
    }
    
    @JavascriptInterface
    public void setAlertTitle(String title) {
    	// Forwards the title to the activity for its alerts.
    	surveyActivity.setAlertTitle(title);
    }

    @JavascriptInterface
    public void setAllowPickFileAttachment(boolean allowPicking) {
        // Tells the activity whether picking an existing file is offered when attaching.
        surveyActivity.setAllowPicking(allowPicking);
    }

    @JavascriptInterface
    public String getTheme() {
        // Always an empty string.
        return "";
    }
    
    @JavascriptInterface
    public void openSurvey(String aProfileId, String aSurveyId, boolean isDemoMode) {
    	// After the activity is asked to open the other survey, finish saves this one when needed,
    	// stops any recording and closes the activity.
    	surveyActivity.openSurvey(aProfileId, aSurveyId, isDemoMode);
    	finish();
    }
    
    @JavascriptInterface
    public String getGeoLocationsJSON() {
    	String profileId = getProfileId();
    	String surveyId = getSurveyId();
    	// The page gets "null" if the manager returns no list, since Gson writes a null value as
    	// that text.
    	ArrayList<GeoLocation> locations = InboxManager.getInstance().getGeoLocations(profileId, surveyId);
    	
    	return new Gson().toJson(locations);
    }

    @JavascriptInterface
    public void setGeoLocations(String aEncodedGeoLocations) {
        try {
            // The TypeToken keeps the generic element type, so Gson builds GeoLocation objects
            // instead of plain maps.
            Type listType = new TypeToken<ArrayList<GeoLocation>>(){}.getType();
            // Malformed JSON throws before putGeoLocations runs, so the stored locations stay
            // unchanged and the error is only printed.
            ArrayList<GeoLocation> geoLocations = new Gson().fromJson(aEncodedGeoLocations, listType);

            String profileId = getProfileId();
            String surveyId = getSurveyId();
            InboxManager.getInstance().putGeoLocations(profileId, surveyId, geoLocations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public void setLocalShopperNote(String aLocalShopperNote) {
        // Saves the inbox at once, so the note survives even if the survey is not saved.
        surveyActivity.survey.setLocalShopperNote(aLocalShopperNote);
        InboxManager.getInstance().saveInbox(getProfileId());
    }

    @JavascriptInterface
    public String getLocalShopperNote() {
        String note = surveyActivity.survey.getLocalShopperNote();
        // A missing note reaches the page as an empty string.
        return note == null ? "" : note;
    }

    @JavascriptInterface
    public void incrementSuspendCounter() {
        // Changes the count only in memory; it is saved with the next inbox save.
        surveyActivity.survey.incrementSuspendCount();
    }

    @JavascriptInterface
    public String getResource(String aFilename) {
        Profile profile = surveyActivity.survey.getProfile();
        // Resources belong to the profile's inbox and are looked up by file name.
        Resource resource = InboxManager.getInstance().getInbox(profile.getId()).getResource(aFilename);

        // An empty string, not "null", means no resource with that file name.
        if (resource == null) {
            return "";
        }

        String resourceJson = new Gson().toJson(resource);
        return resourceJson == null
            ? ""
            : resourceJson;
    }

    @JavascriptInterface
    public String getResources() {
        Profile profile = surveyActivity.survey.getProfile();
        // The whole resource list of the profile's inbox, serialized as a JSON array.
        ArrayList<Resource> resource = InboxManager.getInstance().getInbox(profile.getId()).getResources();

        if (resource == null) {
            return "";
        }

        String resourceJson = new Gson().toJson(resource);
        return resourceJson == null
            ? ""
            : resourceJson;
    }

    @JavascriptInterface
    public boolean viewResource(String aFilename) {
        Profile profile = surveyActivity.survey.getProfile();
        Resource resource = InboxManager.getInstance().getInbox(profile.getId()).getResource(aFilename);

        if (resource == null) {
            return false;
        }

        File file = new File(AppFiles.getFilesDir(), "/" + resource.getFilename());
        // The authority is the package name plus ".provider" and has to match the provider
        // declared for the app.
        Uri contentUri = FileProvider.getUriForFile(BaseApplication.getAppContext(), BaseApplication.getAppContext().getPackageName() + ".provider", file);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, resource.getContentType());
        // Needed because the launch may come from a context outside the normal activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            surveyActivity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void rawDatasetSelect(final int aCallbackId, final String aResourceName, final String aColumnsJson, final String aWhereJson) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // An unknown resource name throws "No such resource.", which reaches the page
                    // as a failed callback.
                    Resource resource = checkResourceExists(aResourceName);
                    // Column list and filter are passed to the resource store as JSON strings; the
                    // matching rows come back as maps and are serialized as an array of objects.
                    ArrayList<HashMap<String, Object>> data = surveyActivity.getResourceStore().selectRecords(resource, aColumnsJson, aWhereJson);
                    result = new Gson().toJson(data);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets several dataset calls run in parallel, since on newer
        // platforms plain execute() runs tasks one after another; older versions only have
        // execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    @JavascriptInterface
    public void rawDatasetInsert(final int aCallbackId, final String aResourceName, final String aDataJson) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Resource resource = checkResourceExists(aResourceName);
                    surveyActivity.getResourceStore().insertRecords(resource, aDataJson);
                    result = new Gson().toJson(true);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    @JavascriptInterface
    public void rawDatasetUpdate(final int aCallbackId, final String aResourceName, final String aDataJson, final String aWhereJson) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            private Exception error;
            private Integer result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Resource resource = checkResourceExists(aResourceName);
                    result = surveyActivity.getResourceStore().updateRecords(resource, aDataJson, aWhereJson);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    @JavascriptInterface
    public void rawDatasetDelete(final int aCallbackId, final String aResourceName, final String aWhereJson) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            private Exception error;
            private Integer result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Resource resource = checkResourceExists(aResourceName);
                    result = surveyActivity.getResourceStore().markRecordsDeleted(resource, aWhereJson);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    @JavascriptInterface
    public void rawDatasetGetColumns(final int aCallbackId, final String aResourceName) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Resource resource = checkResourceExists(aResourceName);
                    ArrayList<RawDataSetColumn> columns = resource.getColumns();

                    ArrayList<String> columnsResult = new ArrayList<String>();
                    for (RawDataSetColumn column : columns) {
                        columnsResult.add(column.getName());
                    }

                    result = new Gson().toJson(columnsResult);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void x) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    @JavascriptInterface
    public void getCustomProperties(final int aCallbackId, final String aSurveyInstanceIds) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String profileId = getProfileId();
                    Inbox inbox = InboxManager.getInstance().getInbox(profileId);
                    HashMap<String, Survey> instancesByServerId = inbox.getSurveysById();

                    // A null or empty id list fails the callback with "Invalid argument!".
                    if (aSurveyInstanceIds == null || "".equals(aSurveyInstanceIds)) {
                        throw new Exception("Invalid argument!");
                    }
                    String[] surveyInstanceIds = aSurveyInstanceIds.split(",");

                    ArrayList<InboxAPICustomProperty> allCustomProperties = new ArrayList<>();

                    for (String surveyInstanceId : surveyInstanceIds) {
                        Survey survey = instancesByServerId.get(surveyInstanceId);

                        if (survey == null) {
                            continue;
                        }

                        List<InstanceCustomProperty> properties = survey.getInstanceCustomProperties();

                        if (properties == null || properties.size() == 0) {
                            continue;
                        }

                        for (InstanceCustomProperty property : properties) {
                            // Property ids are parsed as integers; a non-numeric id throws
                            // NumberFormatException and the whole call reports failure.
                            InboxAPICustomProperty prop = new InboxAPICustomProperty(Integer.parseInt(property.getId()),
                                    property.getValue(), surveyInstanceId, property.getName());

                            allCustomProperties.add(prop);
                        }
                    }

                    result = new Gson().toJson(allCustomProperties);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void x) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    @JavascriptInterface
    public void getAttachments(final int aCallbackId, final String aSurveyInstanceIds) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String profileId = getProfileId();
                    Inbox inbox = InboxManager.getInstance().getInbox(profileId);
                    HashMap<String, Survey> instancesByServerId = inbox.getSurveysByServerSurveyId();
                    HashMap<String, Survey> instancesById = inbox.getSurveysById();

                    // A null or empty argument fails the callback with "Invalid argument!".
                    if (aSurveyInstanceIds == null || "".equals(aSurveyInstanceIds)) {
                        throw new Exception("Invalid argument!");
                    }
                    String[] surveyInstanceIds = aSurveyInstanceIds.split(",");

                    ArrayList<InboxAPIAttachment> allAttachments = new ArrayList<>();

                    for (String surveyInstanceId : surveyInstanceIds) {
                        Survey activeSurvey = instancesByServerId.get(surveyInstanceId);

                        if (activeSurvey == null) {
                            // try again by local id
                            activeSurvey = instancesById.get(surveyInstanceId);
                        }

                        if (activeSurvey == null) {
                            continue;
                        }

                        // Attachments are stored under the local survey id, even when the survey
                        // was found by its server id.
                        String surveyInstanceUUID = activeSurvey.getId();

                        AttachmentStore attachmentStore = AttachmentStore.getInstance();
                        HashMap<String, AttachmentImage> attachments = attachmentStore.loadAttachments(getProfileId(), surveyInstanceUUID);

                        if (attachments == null || attachments.size() == 0) {
                            continue;
                        }

                        for (AttachmentImage attachment : attachments.values()) {
                            InboxAPIAttachment inboxAPIAttachment = new InboxAPIAttachment();

                            inboxAPIAttachment.setSurveyInstanceID(activeSurvey.getServerID());
                            inboxAPIAttachment.setAttachmentID(attachment.getId());
                            String originalName = attachment.getOriginalName();
                            String onlyName = originalName;
                            String fileExtension = "";

                            // Splits at the last dot: "photo.front.jpg" gives name "photo.front"
                            // and extension "jpg"; a dot at index 0, as in ".nomedia", leaves the
                            // whole text as the name and the extension empty.
                            if (originalName.indexOf('.') > 0) {
                                onlyName = originalName.substring(0, originalName.lastIndexOf('.'));
                                fileExtension = originalName.substring(originalName.lastIndexOf('.') + 1);
                            }

                            inboxAPIAttachment.setFileName(onlyName);
                            // The file path field carries the full original name, extension
                            // included.
                            inboxAPIAttachment.setFilePath(attachment.getOriginalName());
                            inboxAPIAttachment.setContentType(attachment.getAttachmentMimeType());
                            inboxAPIAttachment.setPassword(attachment.getPassword());
                            inboxAPIAttachment.setAttachmentPosition(attachment.getAttachmentPosition());
                            // Both the internal id and the proto question id are filled from the
                            // question id.
                            inboxAPIAttachment.setInternalIDFull(attachment.getQid());
                            inboxAPIAttachment.setProtoQuestionID(attachment.getQid());
                            inboxAPIAttachment.setFileSizeInBytes(attachment.getFileSizeInBytes());
                            inboxAPIAttachment.setFileExtension(fileExtension);

                            // A creation time of 0 is treated as unknown and leaves the date
                            // unset.
                            if (attachment.getTimeCreated() != 0) {
                                inboxAPIAttachment.setDateAttached(DateFormats.formatSqlUtc(new Date(attachment.getTimeCreated())));
                            }

                            inboxAPIAttachment.setSurveyImageWidth(attachment.getSurveyImageWidth());
                            inboxAPIAttachment.setSurveyImageHeight(attachment.getSurveyImageHeight());

                            allAttachments.add(inboxAPIAttachment);
                        }
                    }

                    result = new Gson().toJson(allAttachments);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void x) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    @JavascriptInterface
    public void getSurveys(final int aCallbackId) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String profileId = getProfileId();
                    Inbox inbox = InboxManager.getInstance().getInbox(profileId);
                    ArrayList<Survey> surveys = inbox.getSurveys();

                    result = new Gson().toJson(surveys);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void x) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    @JavascriptInterface
    public void rawDatasetTestInsert(final int aCallbackId, final String aResourceName, final int aRowsAmount) {
        AsyncTask<Void, Void, Void> w = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    long result2 = surveyActivity.getResourceStore().benchmarkInsert(aResourceName, aRowsAmount);
                    result = new Gson().toJson(result2);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void x) {
                if (error != null) {
                    executeOSMCallback(aCallbackId, false, ExceptionUtils.getStackTrace(error));
                } else {
                    executeOSMCallback(aCallbackId, true, result);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            w.execute();
        }
    }

    /**
     * Shared by the dataset methods; the exception text ends up in the failed callback's stack
     * trace.
     */
    private Resource checkResourceExists(String aResourceName) throws Exception {
        Inbox inbox = InboxManager.getInstance().getInbox(surveyActivity.profileId);
        Resource resource = inbox.getResource(aResourceName);

        if (resource == null) {
            throw new Exception("No such resource.");
        }

        return resource;
    }

    @JavascriptInterface
    public String readCSVResource(String aFilename, String aWhereJson) {
        String result = "";
        FileInputStream fis = null;

        try {
            Set<Map.Entry<Integer, String>> entrySet;
            if (aWhereJson == null || aWhereJson.equals("")) {
                entrySet = null;
            } else {
                // Gson turns the JSON object keys into Integer column indexes.
                HashMap<Integer, String> whereCriteria = new Gson().fromJson(aWhereJson, new TypeToken<HashMap<Integer, String>>() {}.getType());
                entrySet = whereCriteria.entrySet();
            }


            Profile profile = surveyActivity.survey.getProfile();
            Resource resource = InboxManager.getInstance().getInbox(profile.getId()).getResource(aFilename);
            if (resource == null) {
                return "";
            }

            String filenameWithPath= "/" + resource.getFilename();
            
            fis = AppFiles.openInputStream(filenameWithPath);
            // Giving header names explicitly means the file's first line is read as an ordinary
            // record; quoting is off, so double quotes stay in the values and a comma can be kept
            // inside a value only by escaping it with a backslash.
            CSVFormat csvFormat = CSVFormat.EXCEL.withHeader("Header", "dsf")
                .withEscape('\\')
                .withQuote((Character) null)
                .withQuoteMode(QuoteMode.NONE);

            // Support unicode by reading in the raw bytes and deciphering the encoding
            BOMInputStream rawStream = new BOMInputStream(fis);
            // A byte order mark, if present, is dropped from the stream and its charset used;
            // without one UTF-8 is assumed.
            ByteOrderMark bom = rawStream.getBOM();
            String encoding = bom == null
                    ? "UTF-8"
                    : bom.getCharsetName();

            InputStreamReader fileReader = new InputStreamReader(rawStream, encoding);
            // The two zeros are the starting character offset and record number reported by the
            // parser.
            CSVParser parser = new CSVParser(fileReader, csvFormat, 0, 0);
            List<String[]> data = new ArrayList<String[]>();

            for (CSVRecord csvRecord : parser) {
                // A null or empty criteria map keeps every row.
                if (entrySet != null && entrySet.size() != 0) {
                    boolean isMatch = true;
                    for (Map.Entry<Integer, String> pair : entrySet) {
                        // A criteria index beyond a record's column count throws, and the whole
                        // call then returns an empty string.
                        if (!csvRecord.get(pair.getKey()).equals(pair.getValue())) {
                            isMatch = false;
                            break;
                        }
                    }
                    if (isMatch) {
                        data.add(CSVRecordToArray(csvRecord));
                    }
                } else {
                    data.add(CSVRecordToArray(csvRecord));
                }
            }

            parser.close();


            Gson gson = new Gson();
            result = gson.toJson(data);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        } finally {
            // Runs on every exit, including the early return for an unknown resource, when fis is
            // still null.
            org.apache.commons.io.IOUtils.closeQuietly(fis);
        }
        return result;
    }

    @JavascriptInterface
    public String dbExec(String query) {
        RelDataOpenHelper relDataOpenHelper = null;
        SQLiteDatabase database = null;
        ArrayList<Object[]> data = new ArrayList<>();
        String result;
        Cursor c = null;

        try {
            relDataOpenHelper = new RelDataOpenHelper(BaseApplication.getAppContext(), getProfileId());
            database = relDataOpenHelper.openReadable();
            c = database.rawQuery(query, null);

            if  (c.moveToFirst()){
                do{
                    Object[] values = new Object[c.getColumnCount()];
                                    
                    for  (int i=0; i < values.length; i++){
                        // From API level 11 the cursor reports each value's type directly.
                        if (Build.VERSION.SDK_INT >= 11){
                            int t = c.getType(i);
                            if (t == Cursor.FIELD_TYPE_INTEGER){
                                values[i] = c.getLong(i);                               
                            } else if (t == Cursor.FIELD_TYPE_FLOAT){
                                values[i] = c.getDouble(i);
                            } else {
                                values[i] = c.getString(i);
                            }
                        } else {
                            // Older versions ask the SQLCipher cursor for the type; any other
                            // cursor is tried as int, then float, and a string is the last
                            // fallback.
                            if (c instanceof SQLiteCursor) {
                                SQLiteCursor cSQLite = (SQLiteCursor)c;
                                if (cSQLite.isLong(i)) {
                                    values[i] = c.getLong(i);
                                } else if (cSQLite.isFloat(i)) {
                                    values[i] = c.getDouble(i);
                                } else {
                                    values[i] = c.getString(i);
                                }
                            } else {
                                try {
                                    values[i] = c.getInt(i);
                                } catch (Exception e) {
                                    try {
                                        values[i] = c.getFloat(i);
                                    } catch (Exception e2) {
                                        values[i] = c.getString(i);
                                    }
                                }
                            }
                        }
                    }
                    
                    data.add(values);
                } while (c.moveToNext());
            }
            
            // Closed here on success; the finally block repeats the closes so they also happen
            // when an exception skips these lines.
            c.close();
            database.close();
            result = new Gson().toJson(data);
        } catch (DatabaseObjectNotClosedException e) {
            e.printStackTrace();
            result = "";
        } catch (Exception e2){
            e2.printStackTrace();
            result = "";
        } finally {
            // Cleanup errors are printed only, so they cannot replace the result already chosen.
            try {
                if (c != null)
                    c.close();

                if (database != null)
                    database.close();
                
                if (relDataOpenHelper != null)
                    relDataOpenHelper.close();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return result;

    }

    @JavascriptInterface
    public String dbLoadCSV(String aFilename, String aWhereJson, String write_tablename) {
        String result = "";

        SQLiteDatabase database = null;
        RelDataOpenHelper relDataOpenHelper = null;
        FileInputStream fis = null;
        
        try {
            Set<Map.Entry<Integer, String>> entrySet;
            if (aWhereJson == null || aWhereJson.equals("")) {
                entrySet = null;
            } else {
                // Column index to required value, as in readCSVResource.
                HashMap<Integer, String> whereCriteria = new Gson().fromJson(aWhereJson, new TypeToken<HashMap<Integer, String>>() {}.getType());
                entrySet = whereCriteria.entrySet();
            }


            Profile profile = surveyActivity.survey.getProfile();
            Resource resource = InboxManager.getInstance().getInbox(profile.getId()).getResource(aFilename);
            if (resource == null) {
                return "";
            }

            String filenameWithPath= "/"  + resource.getFilename();
            
            fis = AppFiles.openInputStream(filenameWithPath);
            // Same CSV settings as readCSVResource: the first line is data and quotes are not
            // special.
            CSVFormat csvFormat = CSVFormat.EXCEL.withHeader("Header", "dsf")
                .withEscape('\\')
                .withQuote((Character) null)
                .withQuoteMode(QuoteMode.NONE);

            // Support unicode by reading in the raw bytes and deciphering the encoding
            BOMInputStream rawStream = new BOMInputStream(fis);
            // BOM handling as in readCSVResource, with UTF-8 assumed when there is no BOM.
            ByteOrderMark bom = rawStream.getBOM();
            String encoding = bom == null
                    ? "UTF-8"
                    : bom.getCharsetName();

            InputStreamReader fileReader = new InputStreamReader(rawStream, encoding);
            CSVParser parser = new CSVParser(fileReader, csvFormat, 0, 0);
            
            relDataOpenHelper = new RelDataOpenHelper(BaseApplication.getAppContext(), getProfileId());
            database = relDataOpenHelper.openWritable();
            // One transaction for the create and all inserts: a failing row rolls back every row
            // and the table itself.
            database.beginTransaction();
            // Makes the first matching row create the table; if no row matches, no table is
            // created but "ok" is still returned.
            dbTableCreated = false;

            
            for (CSVRecord csvRecord : parser) {
                if (entrySet != null && entrySet.size() != 0) {
                    boolean isMatch = true;
                    for (Map.Entry<Integer, String> pair : entrySet) {
                        if (!csvRecord.get(pair.getKey()).equals(pair.getValue())) {
                            isMatch = false;
                            break;
                        }
                    }
                    if (isMatch) {
                        dbInsertRow(database, write_tablename, CSVRecordToArray(csvRecord));
                    }
                } else {
                    dbInsertRow(database, write_tablename, CSVRecordToArray(csvRecord));
                }
            }

            parser.close();

            result = "ok";

            
            // Only reached when every row was inserted; the endTransaction in finally is skipped
            // then because the transaction has already ended.
            database.setTransactionSuccessful();
            database.endTransaction();
            
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(fis);
            if (database != null) {
                // Still in a transaction here means an exception came first, and ending without
                // setTransactionSuccessful rolls the load back.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                database.close();
            }
            if (relDataOpenHelper != null){
                relDataOpenHelper.close();
            }
        }
        return result;
    }
    
    /**
     * Copies the record's fields into an array in column order.
     */
    private String[] CSVRecordToArray(CSVRecord csvRecord){
        String[] recordToArray = new String[csvRecord.size()];
        for (int i = 0; i < csvRecord.size(); i++){
            recordToArray[i] = csvRecord.get(i);
        }
        return recordToArray;
    }

    
    /**
     * Creates the table from the first row, then inserts the values as bound parameters, one
     * placeholder per value. A row of 3 values runs INSERT INTO "t" VALUES (  ? , ? , ? ); a row
     * with more values than the first row does not fit the table and fails the load.
     */
    private void dbInsertRow(SQLiteDatabase database, String tablename, String[] row) {
        if (dbTableCreated == false) {
            createTable(database, tablename, row);
        }
        
        int i = 0;
        String query = "INSERT INTO " + quoteIdentifier(tablename) + " VALUES ( ";
        for (String value : row) {
            query += (i == 0 ? " ?" : " , ?");
            i++;
        }
        
        query += " )";
        
        // Binding the values as parameters means commas or quotes inside CSV values need no
        // escaping.
        database.execSQL(query, (Object[]) row);
    }
    
    /**
     * The first row fixes the column count: 3 values give CREATE TABLE "t" ( ROW0 TEXT  , ROW1
     * TEXT  , ROW2 TEXT  ), so all columns are text named by position.
     */
    private void createTable(SQLiteDatabase database, String tablename, String[] row) {
        // Set before executing, so within the load it is not attempted again even if it failed,
        // since the failure aborts the load anyway.
        dbTableCreated = true; 
                
        int i = 0;
        String query = "CREATE TABLE " + quoteIdentifier(tablename) + " ( ";
        for (String value : row) {
            query += (i == 0 ? "" : " , ") + "ROW" + i + " TEXT ";
            i++;
        }
        
        query += " )";
        
        database.execSQL(query);
    }
    
    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside it, so my"t becomes
        // "my""t".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    
    
    @JavascriptInterface
    public boolean isLoadPredefinedOnly() {
        // Flag on the current survey object.
        return surveyActivity.survey.isLoadPredefinedOnly();
    }

    @JavascriptInterface
    public void setLoadPredefinedOnly(boolean isPredefined) {
        // Saved to the inbox immediately after the change.
        surveyActivity.survey.setLoadPredefinedOnly(isPredefined);
        InboxManager.getInstance().saveInbox(getProfileId());
    }

    @JavascriptInterface
    public String getThemeCss() {
        // The URL is the content authority followed by the theme file path and a random UUID as
        // query string, so each call gives a different URL and the WebView does not reuse a cached
        // stylesheet.
        String themeFile = BaseApplication.getPathSeparator() + "themeUpdate.css";
        File  themeCSS = new File(AppFiles.getFilesDir(), themeFile);
        String serverAuthority = BaseApplication.getContentAuthority();
        return serverAuthority + themeCSS.getPath()+ "?" + UUID.randomUUID().toString();
    }
    @JavascriptInterface
    public String isPlannedDatePassed(){
        // Returned as the strings "true" or "false" rather than a boolean.
        return surveyActivity.survey.isPlannedDatePassed() ? "true" : "false";
    }

    @JavascriptInterface
    public String isStartDatePassed(){
        // Returned as the strings "true" or "false".
        return surveyActivity.survey.isStartDatePassed() ? "true" : "false";
    }

    @JavascriptInterface
    public int getSDKInt(){
        // Lets the page branch on the platform API level.
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String formatDateString(String aDate){
        // Parses the page's date string and formats it in the app's display format.
        return DateFormats.formatDate(DateFormats.parseDate(aDate));
    }

    @JavascriptInterface
    public String formatTimeString(String aTime) {
        // Parses the time string and formats it in the app's display format.
        return DateFormats.formatTime(DateFormats.parseTime(aTime));
    }
    
    @JavascriptInterface
    public String getStartUtcAsLocalString(){
        // Formats the survey's UTC start date with the app's date-time format.
        return DateFormats.formatDateTime(surveyActivity.survey.getStartUtcDate());
    }

    /* Discard and decline survey
    **/
    @JavascriptInterface
    public void discard() {
        // Logged on the bridge thread before the reset is posted to the UI thread; the activity is
        // not closed here.
        ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "DISCARD", "Survey is discarded.");

        surveyActivity.runOnUiThread(new Runnable() {
            public void run() {
                discardSurvey(true);
            }
        });
    }

    @JavascriptInterface
    public void decline() {
        // Sets result code 3452 with the survey and profile ids as extras; the activity is not
        // finished here, so the result only counts once the activity closes.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("EXTRAKEY_SURVEY_ID", surveyActivity.surveyId);
        resultIntent.putExtra("EXTRAKEY_PROFILE_ID", surveyActivity.profileId);
        surveyActivity.setResult(3452, resultIntent);
    }


    /**
     * Resets or removes the survey after a discard or screen-out. Practice surveys are left alone.
     * Temporary surveys are removed from the inbox and their files deleted; others keep their
     * place in the inbox but lose their answers, geolocations, attachments and mapped custom
     * property values. Any exception is printed, which can leave a partial reset.
     */
    public void discardSurvey(boolean aIsCountAsDiscard) {
        try {
            InboxManager inboxManager = InboxManager.getInstance();
            Survey survey = surveyActivity.survey;

            if(survey.isPractice())
                return;

            // A survey that was temporary but no longer is, having got a server id, is added to
            // the profile's discarded list so it is not brought back.
            if(survey.isTemp() || survey.wasTemp()) {
                if (!survey.isTemp()) {
                    Profile profile = survey.getProfile();
                    profile.discardedAdd(survey.getServerID());
                    ProfileManager.getInstance().saveProfiles();
                }

                // Completely remove files & model for all discarded temporary surveys
                inboxManager.getInbox(getProfileId()).removeSurvey(survey);
                // saveInbox also stops the survey's active and total timers before writing.
                saveInbox();
                survey.deleteSurveyFiles();
            } else {
                // Answers are cleared while the survey entry stays in the inbox.
                survey.setParsedXML("");

                ArrayList<GeoLocation> emptyList = new ArrayList<GeoLocation>();
                inboxManager.putGeoLocations(getProfileId(), getSurveyId(), emptyList);


                // Attachments are only flagged as deleted, not removed from the store.
                AttachmentStore attachmentStore = AttachmentStore.getInstance();
                HashMap<String, AttachmentImage> allAttachments = attachmentStore.loadAttachments(survey.getProfile(), survey);
                String[] keys = allAttachments.keySet().toArray(new String[0]);
                for (String key : keys) {
                    AttachmentImage ai = allAttachments.get(key);
                    ai.setDeleted(true);
                }
                attachmentStore.saveAttachments(survey.getProfile(), survey, allAttachments);


                survey.hasAttachments = false;

                List<CustomPropertyMapping> customPropertyMapping = survey.getCustomPropertyMapping();
                if (customPropertyMapping != null) {
                    // Only properties that appear in the mapping are cleared; all others keep
                    // their values.
                    HashSet<String> mappedProperties = new HashSet<String>();

                    for (CustomPropertyMapping propertyMapping : customPropertyMapping) {
                        mappedProperties.add(propertyMapping.getPropertyId());
                    }

                    List<CustomProperty> customProperties = survey.getCustomProperties();

                    if (customProperties != null) {
                        for (CustomProperty customProperty : customProperties) {
                            if (mappedProperties.contains(customProperty.getId())) {
                                customProperty.setValue("");
                            }
                        }
                    }
                }

                // Leaves an empty, saved survey with no warnings; the discard counter grows only
                // when the caller asks for it.
                survey.setWork(null);
                survey.setWarnings(0);
                survey.setSaved(true);
                if(aIsCountAsDiscard) {
                    survey.addDiscard();
                }
                saveInbox();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /* Screen out survey
     */
    @JavascriptInterface
    public void screenOut(){
        // Logged first, then the counting and discard run on the UI thread.
        ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "SCREENOUT", "Survey is screened out.");

        surveyActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Temporary or formerly temporary surveys that are not practice and have a
                    // non-empty template id count the screen-out on the template survey in the
                    // inbox; all others count it on themselves.
                    if((surveyActivity.survey.isTemp() || surveyActivity.survey.wasTemp()) && surveyActivity.survey.getTempleteSurveyId()!=null &&
                    		!surveyActivity.survey.isPractice() && !"".equals(surveyActivity.survey.getTempleteSurveyId())) {
                    	InboxManager inboxManager = InboxManager.getInstance();
                    	Inbox inbox = inboxManager.getInbox(getProfileId());
                        Survey survey = inbox.getSurveyById(surveyActivity.survey.getTempleteSurveyId());
                        survey.addScreenOut();
                        // Marks the template as saved, since its counter changed.
                        survey.saved = true;

                    } else {
                        surveyActivity.survey.addScreenOut();
                    }
                    saveInbox();

                    // False keeps the discard counter unchanged, so a screen-out counts only as a
                    // screen-out.
                    discardSurvey(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void restoreSurvey() {
        Inbox inbox = InboxManager.getInstance().getInbox(surveyActivity.profileId);
        Survey storedSurvey = inbox.getSurveyById(surveyActivity.surveyId);
        if (surveyActivity.survey != storedSurvey) {
            ArrayList<Survey> surveys = inbox.surveys;
            surveys.set(surveys.indexOf(storedSurvey), surveyActivity.survey);
        }
    }

    @JavascriptInterface
    public void saveInbox() {
        surveyActivity.survey.activeTimeStop();
        surveyActivity.survey.totalTimeStop();

        InboxManager.getInstance().saveInbox(getProfileId());
    }

    @JavascriptInterface
    public void setSurveyXML(String xmlString) {
        String profileId = getProfileId();

    	InboxManager inboxManager = InboxManager.getInstance();
    	Inbox inbox = inboxManager.getInbox(profileId);

        Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
        StorageFiles.writeSurvey(getProfileId(), getSurveyId(), xmlString);
    }
    @JavascriptInterface
    public synchronized void finish() {
        if(!surveyActivity.surveyLoaded) {
        	surveyActivity.saveSurvey();
        }
        if (finishedCalled){
            return;
        }
        
        finishedCalled = true;
        // Any active audio recording is stopped before the activity closes.
        stopAudioRecording();
        try {
            // Practice surveys are deleted completely: files removed, entry dropped from the
            // inbox, inbox saved, and result code 3455 set.
            if  (surveyActivity.isPracticeMode()){
                InboxManager inboxManager = InboxManager.getInstance();
                Inbox inbox = inboxManager.getInbox(getProfileId());
                Survey survey = inbox.getSurveyById(getSurveyId());
                ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "PR END", "Practice ended.");
                survey.deleteSurveyFiles();
                inbox.surveys.remove(survey);
                inboxManager.saveInbox(getProfileId());
                surveyActivity.setResult(3455);
            }
        } catch (Exception e2){
            e2.printStackTrace();
        }
        
    	try {
            if  (!surveyActivity.isPracticeMode()){
                ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "CLOSE", "Survey saved locally.");
            }

            // The sync key is cleared on every close.
            SyncManager.getInstance().setSyncKey((String)null);
            // Closing touches views, so it is posted to the UI thread.
            surveyActivity.runOnUiThread(new Runnable() {
                public void run() {
                    hideLoadingDialog();
                    surveyActivity.finishedFlag = true;
                    if(!surveyActivity.surveyLoaded) {
                    	// The static running flag is cleared only for surveys not marked as
                    	// loaded.
                    	SurveyActivity.surveyRunning=false;
                    }
                    surveyActivity.clearOpenSurvey();
                    surveyActivity.finish();
                }
            });
            
            // Releases the player without waiting for the posted close to run.
            audioPlayer.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates and shows a modal dialog with selectable buttons.
     * @param options
     */
    @JavascriptInterface
    public void confirmThreeOptions(String options) {
        try {
            // Each key falls back to its own name as text, and the callback to console.log, so
            // {"callback":"onPick"} alone still shows a dialog with buttons "positive", "neutral"
            // and "negative".
            JSONObject jsonObject = new JSONObject(options);

            final String title = jsonObject.optString("title", "title");
            final String message = jsonObject.optString("message", "message");
            final String positive = jsonObject.optString("positive", "positive");
            final String neutral = jsonObject.optString("neutral", "neutral");
            final String negative = jsonObject.optString("negative", "negative");
            final String callback = jsonObject.optString("callback", "console.log");
            
    		AlertDialog.Builder dialog = new AlertDialog.Builder(surveyActivity, R.style.AlertDialogStyle);
    		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
       		   @Override
		       public void onClick(DialogInterface dialog, int which) {
		    	   // Only these three buttons are set, so one of the three words is always chosen.
		    	   String choice = null;
		    	   switch (which) {
		    	   		case DialogInterface.BUTTON_NEGATIVE:
		    	   			choice = "negative";
			    			break;
			    		case DialogInterface.BUTTON_NEUTRAL:
			    			choice="neutral";
			    			break;
			    		case DialogInterface.BUTTON_POSITIVE:
			    			choice="positive";
			    			break;
		    	   }
		    		final String choiceResult = choice;
				    surveyActivity.runOnUiThread(new Runnable() {
				    	public void run() {
				    		// Runs e.g. onPick("neutral"); the callback value is used as script
				    		// text as given.
				    		surveyActivity.evaluateScript(callback + "" + "(\""+choiceResult+"\")");						    		
				    	}
				    });
		    		dialog.dismiss();
		       }
		   };
		   // The message is rendered as HTML.
		   dialog.setMessage(Html.fromHtml(message));
		   // Not cancellable, so the dialog closes only through one of the three buttons.
		   dialog.setCancelable(false);
		   dialog.setTitle(title);
		   dialog.setNegativeButton(negative, listener);
		   dialog.setPositiveButton(positive, listener);
		   dialog.setNeutralButton(neutral, listener);
		   
		   AlertDialog alert = dialog.create();
		   alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the survey's JavaScript callback with the given id and arguments.
     *
     * @param aCallbackNum Unique id for the callback that was sent along with the call.
     * @param aEncodedArguments Method arguments.
     */
    public void executeOSMCallback(int aCallbackNum, Object... aEncodedArguments) {
        // The script comes from CallbackScriptBuilder with the id and the arguments; the async
        // methods here pass a success flag and a payload. Called from onPostExecute, i.e. on the
        // UI thread.
        String callbackFunction = CallbackScriptBuilder.buildCallbackScript(aCallbackNum, aEncodedArguments);
        surveyActivity.evaluateScript(callbackFunction);
    }

    /**
     * Reads the GPS position from the EXIF data of the given attachments and passes it as JSON
     * to the given script, in place of its "%s" placeholder.
     */
    @JavascriptInterface
    public String fetchAttachmentsExifData(final String aAttKeys, final String aCallbackScript) {
        // Runs with plain execute() and returns null at once; the result arrives only through the
        // callback script. Output maps each key to {"lat":..,"lon":..}, to both null without GPS
        // tags, or to null for an unknown key or unreadable EXIF, e.g.
        // {"a1":{"lat":-33.9,"lon":18.4},"a2":null}.
        new AsyncTask<Void, Void, Void>() {
            private Exception error;
            private String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JsonObject exifData = new JsonObject();
                    String[] keys = aAttKeys.split(",");
                    // All attachments of the survey are loaded once and then looked up by each
                    // comma-separated key.
                    HashMap<String, AttachmentImage> allAttachments = AttachmentStore.getInstance().loadAttachments(getProfileId(), getSurveyId());

                    for (String key : keys) {
                        AttachmentImage attachment = allAttachments.get(key);
                        JsonObject position = new JsonObject();
                        if (attachment == null) {
                            exifData.add(key, JsonNull.INSTANCE);
                            continue;
                        }

                        File file = FileStorage.getFile(attachment.isInternalFile(), attachment.getFilename());
                        try {
                            ExifInterface exif = new ExifInterface(file.getPath());
                            String latitude = exif.getAttribute("GPSLatitude");
                            String longitude = exif.getAttribute("GPSLongitude");
                            if (latitude != null && longitude != null) {
                                double lat = Double.valueOf(ImageVideoCaptureHelper.parseGpsCoordinate(latitude));
                                double lon = Double.valueOf(ImageVideoCaptureHelper.parseGpsCoordinate(longitude));
                                // The reference tags decide the sign: S makes latitude negative
                                // and W makes longitude negative; Math.abs keeps an already
                                // negative value negative.
                                if ("S".equals(exif.getAttribute("GPSLatitudeRef"))) {
                                    lat = -Math.abs(lat);
                                }
                                if ("W".equals(exif.getAttribute("GPSLongitudeRef"))) {
                                    lon = -Math.abs(lon);
                                }
                                position.addProperty("lat", lat);
                                position.addProperty("lon", lon);
                            } else {
                                position.add("lat", JsonNull.INSTANCE);
                                position.add("lon", JsonNull.INSTANCE);
                            }
                        } catch (Exception e) {
                            // unreadable EXIF data
                            exifData.add(key, JsonNull.INSTANCE);
                            continue;
                        }
                        exifData.add(key, position);
                    }

                    result = exifData.toString();
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                String json = result;
                // On any error, or with no result, the page receives an empty string.
                if (error != null || json == null) {
                    json = "";
                }
                try {
                    // The callback must contain the literal "%s" with its quotes: handle("%s")
                    // becomes handle(unescape('...')), so the JSON is passed as escaped text.
                    String script = aCallbackScript.replace("\"%s\"", "unescape('" + StringUtils.escapeNonAlphanumeric(json) + "')");
                    surveyActivity.evaluateScript(script);
                } catch (Exception e) {
                    // Errors while building or running the script are swallowed.
                    e.toString();
                }
            }
        }.execute();
        return null;
    }

    @JavascriptInterface
    public String getCommentReturnValue() {
        // Comment text held by the activity.
        String result = surveyActivity.commentValue;
    
        return result;
    }

    @JavascriptInterface
    public String getContentProviderURL() {
        return BaseApplication.getContentAuthority();
    }

    @JavascriptInterface
    public String getInboxDetails() {
        // Inbox details of the current profile serialized with Gson.
        InboxManager inboxManager = InboxManager.getInstance();
        Inbox inbox = inboxManager.getInbox(surveyActivity.profileId);
        InboxDetails inboxDetails = inbox.getInboxDetails();

        String result = new Gson().toJson(inboxDetails);

        return result;
    }

    @JavascriptInterface
    public String getInboxJSON() {
        InboxManager inboxManager = InboxManager.getInstance();
        Inbox inbox = inboxManager.getInbox(surveyActivity.profileId);
        Survey survey = inbox.getSurveyById(surveyActivity.surveyId);

        InboxFile inboxFile = new InboxFile();
        inboxFile.setGeoLocations(inboxManager.getGeoLocationMap(surveyActivity.profileId));
        
        Inbox inboxLocal = new Inbox();
        inboxLocal.setInboxDetails(inbox.getInboxDetails());
        inboxLocal.surveys.add(survey);
        
        inboxFile.setInboxJSONLocal(inboxLocal);

        String result = new Gson().toJson(inboxFile);

        return result;
    }

    /**
     * Converts a 3x3 rotation matrix, given row by row in the first 9 entries of data, into an
     * angle in radians and an axis. A 90 degree turn about z, [0,-1,0, 1,0,0, 0,0,1], has trace 1,
     * so angle = acos(0) = pi/2, s = 2 and axis (0,0,1).
     */
    public AxisAngle toAxisAngle(float data[]) {

        // Row i, column j comes from data[3*i + j].
        float[][] temp = new float[3][3];

        for (int i = 0; i < 9; i++) {
            temp[i / 3][i % 3] = data[i];
        }

        // symmetric matrix: rotation by 0 or 180 degrees
        if (Math.abs(temp[0][1] - temp[1][0]) < 0.01
                && Math.abs(temp[0][2] - temp[2][0]) < 0.01
                && Math.abs(temp[1][2] - temp[2][1]) < 0.01) {

            // identity matrix check
            if (Math.abs(temp[0][1] + temp[1][0]) < 0.1
                    && Math.abs(temp[0][2] + temp[2][0]) < 0.1 
                    && Math.abs(temp[1][2] + temp[2][1]) < 0.1
                    && Math.abs(temp[0][0] + temp[1][1] + temp[2][2] - 3) < 0.1) {

                // A rotation of 0 returns angle 0 with axis (1,0,0), as any axis fits.
                return new AxisAngle(0, 1, 0, 0);
            }

            double angle;
            double x;
            double y;
            double z;

            // rotation angle
            angle = Math.PI;
            // For a 180 degree turn the matrix equals 2nn^T - I, so (diagonal + 1)/2 gives the
            // squared axis components and the paired off-diagonal sums over 4 give their products.
            // A turn about x has diagonal [1,-1,-1], so x_square = 1 and the axis is (1,0,0).
            double x_square = (temp[0][0] + 1) / 2;

            double y_square = (temp[1][1] + 1) / 2;

            double z_square = (temp[2][2] + 1) / 2;

            double xy = (temp[0][1] + temp[1][0]) / 4;

            double xz = (temp[0][2] + temp[2][0]) / 4;

            double yz = (temp[1][2] + temp[2][1]) / 4;

            // The largest squared component is taken as the square root so the division by it
            // stays well away from zero.
            if (x_square > y_square && x_square > z_square) {
                // x largest
                if (x_square < 0.01) {
                    // The fallback 0.7071 is 1/sqrt(2), an axis of unit length when the largest
                    // component is too small to divide by.
                    x = 0;
                    y = 0.7071;

                    z = 0.7071;
                } else {
                    x = Math.sqrt(x_square);
                    y = xy / x;
                    z = xz / x;
                }

            } else if (y_square > z_square) {
                // y largest

                if (y_square < 0.01) {
                    x = 0.7071;
                    y = 0;
                    z = 0.7071;
                } else {
                    y = Math.sqrt(y_square);
                    x = xy / y;
                    z = yz / y;
                }
            } else {

                // z largest
                if (z_square < 0.01) {
                    x = 0.7071;
                    y = 0.7071;
                    z = 0;
                } else {
                    z = Math.sqrt(z_square);
                    x = xz / z;
                    y = yz / z;
                }
            }

            return new AxisAngle(angle, x, y, z);
        }

        double angle;
        double x, y, z;

        // axis of rotation
        double s = Math.sqrt((temp[2][1] - temp[1][2]) * (temp[2][1] - temp[1][2]) + (temp[0][2] - temp[2][0]) * (temp[0][2] - temp[2][0]) + (temp[1][0] - temp[0][1]) * (temp[1][0] - temp[0][1]));

        // A near-zero s would divide by zero below, so 1 is used instead.
        if (Math.abs(s) < 0.001)
            s = 1;

        // rotation angle
        angle = Math.acos((temp[0][0] + temp[1][1] + temp[2][2] - 1) / 2);
        // The antisymmetric part of the matrix gives the axis, scaled to unit length by s.
        x = (temp[2][1] - temp[1][2]) / s;
        y = (temp[0][2] - temp[2][0]) / s;
        z = (temp[1][0] - temp[0][1]) / s;

        return new AxisAngle(angle, x, y, z);
    }

    /**
     * Result of toAxisAngle: the angle in radians and the axis components.
     */
    class AxisAngle {
        double angle, axisX, axisY, axisZ;

        public AxisAngle(double angle, double axisX, double axisY, double axisZ) {
            this.angle = angle;
            this.axisX = axisX;
            this.axisY = axisY;
            this.axisZ = axisZ;
        }
    }

    @JavascriptInterface
    public String getSurveyParameter() {
        // Extra parameter the activity was started with.
        return surveyActivity.getExtraParam();
    }

    @JavascriptInterface
    public void getAccurateLocationFix(int aLatitude, int aLongitude, int aRadius) {
        // Forwards the three integers unchanged to the activity's location request.
        surveyActivity.requestLocationFix(aLatitude, aLongitude, aRadius);
    }

    @JavascriptInterface
    public String getUserAgent() {
        // User agent string from BaseApplication.
        return BaseApplication.getUserAgent();
    }
    @JavascriptInterface
    public String getApplicationUID() {
        // App id used for temporary surveys, from BaseApplication.
        return BaseApplication.getInstance().getTempSurveyAppId();
    }

    @JavascriptInterface
    public String playVideo(String json) {
        try {
            JSONObject jsonParams = new JSONObject(json);

            // File path (required)
            if (!jsonParams.has("filePath") || jsonParams.getString("filePath") == null
                    || jsonParams.getString("filePath").isEmpty()) {
                return null;
            }
            String filePath = jsonParams.getString("filePath");

            boolean showInFullScreen = true;
            if (jsonParams.has("showInFullScreen")) {
                showInFullScreen = jsonParams.getBoolean("showInFullScreen");
            }
            
            boolean showInImmersiveMode = true;
            if (jsonParams.has("showInImmersiveMode")) {
                showInImmersiveMode = jsonParams.getBoolean("showInImmersiveMode");
            }
            
            int startTime = 0;
            if (jsonParams.has("startTime")) {
                // startTime is read as an int.
                startTime = jsonParams.getInt("startTime");
            }
            
            boolean showMediaController = true;
            if (jsonParams.has("showMediaController")) {
                showMediaController = jsonParams.getBoolean("showMediaController");
            }
            
            boolean shouldHaveFF = true;
            if (jsonParams.has("shouldHaveFF")) {
                shouldHaveFF = jsonParams.getBoolean("shouldHaveFF");
            }
            
            boolean canBeStopped = true;
            if (jsonParams.has("canBeStopped")) {
                canBeStopped = jsonParams.getBoolean("canBeStopped");
            }
            
            boolean showLoading = true;
            if (jsonParams.has("showLoading")) {
                showLoading = jsonParams.getBoolean("showLoading");
            }
            
            String callback = null;
            if (jsonParams.has("callback")) {
                callback = jsonParams.getString("callback");
            }
            
            // What to do after video completes or stops
            String whatToDoInTheEnd = "closeActivity";
            if (jsonParams.has("whatToDoInTheEnd")) {
                whatToDoInTheEnd = jsonParams.getString("whatToDoInTheEnd");
            }

            Intent videoPlayerIntent = new Intent(surveyActivity, VideoPlayerActivity.class);
            videoPlayerIntent.putExtra("startTime", startTime);
            videoPlayerIntent.putExtra("filePath", filePath);
            videoPlayerIntent.putExtra("showMediaController", showMediaController);
            videoPlayerIntent.putExtra("shouldHaveFF", shouldHaveFF);
            videoPlayerIntent.putExtra("canBeStopped", canBeStopped);
            videoPlayerIntent.putExtra("showInFullScreen", showInFullScreen);
            videoPlayerIntent.putExtra("showInImmersiveMode", showInImmersiveMode);
            videoPlayerIntent.putExtra("showLoading", showLoading);
            videoPlayerIntent.putExtra("callback", callback);
            videoPlayerIntent.putExtra("whatToDoInTheEnd", whatToDoInTheEnd);
            surveyActivity.startActivityForResult(videoPlayerIntent, 10101);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @JavascriptInterface
    public void startVideoRecorder() {
        // Starts the recorder activity without asking for a result.
        Intent videoRecorderIntent = new Intent(surveyActivity, VideoRecorder.class);
        surveyActivity.startActivity(videoRecorderIntent);
    }

    @JavascriptInterface
    public String getImageThumb(String aAttKey) {
        // Thumbnail URL for one attachment of the current survey, from AttachmentStore.
        String thumbnailUrl = AttachmentStore.getInstance().getThumbnailUrl(surveyActivity.profileId, surveyActivity.surveyId, aAttKey);

        return thumbnailUrl;
    }

    @JavascriptInterface
    public String getAttachmentKeysJSON() {
        try {
            AttachmentStore attachmentStore = AttachmentStore.getInstance();
            HashMap<String, AttachmentImage> allAttachments = attachmentStore.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);

            Collection<AttachmentImage> allVals = allAttachments.values();
            for (AttachmentImage ai : allVals) {
                ai.setUrlForSurveyWebView(BaseApplication.getContentAuthority() + "/attachment/" + surveyActivity.profileId + "/"
                    + surveyActivity.surveyId
                    + "/" + ai.getId());
            }

            Gson gson = new Gson();
            String json = gson.toJson(allAttachments);

            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @JavascriptInterface
    public void setAttachmentKeysJSON(String aAttachmentKeysJson) {
        AttachmentStore attachmentStore = AttachmentStore.getInstance();
        // Writes the page's attachment keys JSON for the current survey.
        attachmentStore.writeAttachmentsKeys(surveyActivity.profileId, surveyActivity.surveyId, aAttachmentKeysJson);
    }

    /**
     * Tries aBaseName, then aBaseName_1, aBaseName_2 and so on until no stored attachment has that
     * name without its extension. With "shelf.jpg" and "shelf_1.png" present, "shelf" yields
     * "shelf_2". Attachments flagged as deleted still count.
     */
    public static String getFirstFreeAttachmentName(String aBaseName, String aProfileId, String aSurveyId) {
        Set<Map.Entry<String, AttachmentImage>> attachments = AttachmentStore.getInstance().loadAttachments(aProfileId, aSurveyId).entrySet();
        int index = 0;
        String candidate;
        do {
            candidate = aBaseName + (index > 0 ? "_" + index : "");
            index++;
        } while (attachmenNameTaken(candidate, attachments));
        return candidate;
    }

    /**
     * A null set means no name is taken.
     */
    private static boolean attachmenNameTaken(String aName, Set<Map.Entry<String, AttachmentImage>> attachments) {
        if (attachments == null) {
            return false;
        }
        for (Map.Entry<String, AttachmentImage> entry : attachments) {
            String originalName = entry.getValue().getOriginalName();
            // compare the name without its extension
            if (originalName != null && (originalName.lastIndexOf('.') < 0 ? originalName : originalName.substring(0, originalName.lastIndexOf('.'))).equals(aName)) {
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public void captureAttachmentWithName(String attachmentTemplate, String templateID, String displayName, String attachmentGPS) {
        // Passes its four arguments unchanged in the same positions, with null settings so
        // parseSettings uses the defaults.
        captureAttachmentWithNameAndSettings(attachmentTemplate, templateID, displayName, attachmentGPS, null);
    }

    @JavascriptInterface
    public void captureAttachmentWithNameAndSettings(String aRowId, String aAttTemplate, String aAttName, String aAttGPS, String aCapttureAttachSetJSON) {
        // The fourth argument sets both the image file name template and the audio name format;
        // the first three go to the attachment chooser together with the settings.
        CaptureAttachmentSettings captureSettings = parseSettings(aCapttureAttachSetJSON);
        surveyActivity.imageHelper.setFileNameTemplate(aAttGPS);
        surveyActivity.imageHelper.setCaptureSettings(captureSettings);
        surveyActivity.audioHelper.setOriginalNameFormat(aAttGPS);
        surveyActivity.audioHelper.setCaptureSettings(captureSettings);

        surveyActivity.showAttachmentChooser(aRowId, aAttTemplate, aAttName, captureSettings);
    }

    private CaptureAttachmentSettings parseSettings(String aCapttureAttachSetJSON) {
        // Starts from a copy of the default settings, merges the page's settings over them, and
        // merges the picker-only settings last.
        CaptureAttachmentSettings defaults = new CaptureAttachmentSettings(AppSettings.defaultAttachmentSettings);

        Gson gson = new Gson();

        // A null JSON string gives null here, which leaves the defaults and the picker-only
        // settings.
        CaptureAttachmentSettings supplied = gson.fromJson(aCapttureAttachSetJSON, CaptureAttachmentSettings.class);

        if (supplied != null) {
            // Capturing to internal storage turns off all third-party image, audio and video
            // capture before the merge.
            if (supplied.captureToInternal != null && supplied.captureToInternal) {
                supplied.allow3rdPartyImageCapture = false;
                supplied.allow3rdPartyAudioRecorders = false;
                supplied.allow3rdPartyVideoRecorders = false;
            }

            defaults.merge(supplied);
        }
        defaults.merge(AppSettings.pickerOnlySettings);

        return defaults;
    }

    @JavascriptInterface
    public boolean getAllowPickingVideoDefault() {
        // Default video picking flag from the app settings.
        return AppSettings.defaultAttachmentSettings.allowPickingVideo;
    }

    @JavascriptInterface
    public void deleteImage(String aAttKey) {
        AttachmentStore attachmentStore = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> allAttachments = attachmentStore.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);

        AttachmentImage attachment = allAttachments.get(aAttKey);
        attachment.setDeleted(true);

        attachmentStore.saveAttachments(surveyActivity.profileId, surveyActivity.surveyId, allAttachments);

        // Determine if there are any remaining non-deleted attachments (e.g. still a valid count).
        boolean remainingNotDeleted = false;
        for (String key : allAttachments.keySet()) {
            AttachmentImage img = allAttachments.get(key);
            if (!img.isDeleted()) {
                remainingNotDeleted = true;
                break;
            }
        }

        surveyActivity.survey.setHasAttachments(remainingNotDeleted);
        surveyActivity.survey.addToImageCount(-1);
    }

    @JavascriptInterface
    public void captureAudio(String inObjectID, String inAudioName, String inAudioTemplate) {

    }

    @JavascriptInterface
    public void captureImage(String inAttachmName, String inAttKey, String inTemplID) {
       captureAttachmentWithName(inAttachmName, inAttKey, inTemplID, null);
    }

    @JavascriptInterface
    public void playAudio(String inAttKey) {
        AttachmentStore attachmentStore = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> allAttachments = attachmentStore.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);
        AttachmentImage att = allAttachments.get(inAttKey);

        File target = FileStorage.getFile(att.isInternalFile(), att.getFilename());

        audioPlayer.setFilePath(target.getPath());
        audioPlayer.play();

    }

    @JavascriptInterface
    public void stopAudio() {
        // Releases the player, which also stops any playback.
        audioPlayer.release();
    }

    @JavascriptInterface
    public void setShouldSubmitOnCompleted(final boolean value) {

        InboxManager manager = InboxManager.getInstance();
        try {
            Inbox inbox = manager.getInbox(surveyActivity.profileId);
            Survey activeSurvey = inbox.getSurveyById(surveyActivity.surveyId);
            activeSurvey.setShouldSubmitOnCompleted(value);
            try {
                ActivityLog.log(activeSurvey.getProfile().getId(), activeSurvey.getIdForLogs(), "DONE", "Setting completed to " + value);
            } catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            throw e;
        }

    }


    /// Audio Record
    /**
     * Starts audio recording.
     *
     * @param filename Filename to use when saving the recorded file.
     * @return <code>true</code> if recording started.
     */
    @JavascriptInterface
    public synchronized boolean startAudioRecording(String filename) {
        // Same as the two-argument version with a null folder.
        return startAudioRecording(filename, null);
    }

    /**
     * Starts audio recording.
     *
     * @param filename Filename to use when saving the recorded file.
     * @param folder passed on to the recorder.
     * @return <code>true</code> if recording started.
     */
    @JavascriptInterface
    public synchronized boolean startAudioRecording(String filename, String folder) {
        // Returns false without recording when the European setting is on.
        if (ShopperSettings.getInstance().isEuropean()) {
            return false;
        }
        // Invalid names are logged and refused.
        if (FilenameValidator.isInvalidFilename(filename)) {
            ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Invalid filename: " + filename);
            return false;
        }
        // Missing permissions start the permission request and return false; the page has to call
        // again after permission is granted.
        if (!surveyActivity.audioPermissions.hasAllPermissions()) {
            surveyActivity.audioPermissions.checkPermissions();
            return false;
        }
        // The recorder is static on SurveyActivity, so only one recording at a time is possible
        // across activity instances.
        if (SurveyActivity.activeRecorder != null) {
            ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Already recording. Filename requested: " + filename);
            return false; // Active recording already in progress, deny subsequent calls
        }
        try {
            SurveyActivity.activeRecorder = new AudioRecorder(surveyActivity.survey, filename, folder);
            SurveyActivity.activeRecorder.setErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Error during recording: " + what + " " + extra);
                    // Clearing the recorder on error lets a later start go ahead.
                    SurveyActivity.activeRecorder = null;
                }
            });

            // The page gets whatever startRecording reports.
            return SurveyActivity.activeRecorder.startRecording();
        } catch (Exception oops) {
            oops.printStackTrace();
            ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Error on start. " + ExceptionUtils.getStackTrace(oops));
            SurveyActivity.activeRecorder = null;
            return false;
        }
    }

    @JavascriptInterface
    public void stopAudioRecording() {
        try {
            if(SurveyActivity.activeRecorder!=null) {
                SurveyActivity.activeRecorder.stopRecording();
                SurveyActivity.activeRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "A RECORD", "Error on stop. " + ExceptionUtils.getStackTrace(e));
            SurveyActivity.activeRecorder=null;
        }

    }
    
    @JavascriptInterface
    public String getAudioMeta(String fileName) {
    	// Metadata for the given file from the activity's audio helper.
    	return surveyActivity.audioHelper.getMetadata(fileName);
    }
    @JavascriptInterface
    public String getVideoMeta(String fileName) {
    	// Uses the same audio helper metadata call as getAudioMeta.
    	return surveyActivity.audioHelper.getMetadata(fileName);
    }
    
    /*	Scanning Support
     */
    @JavascriptInterface
    public void scanBarcode(String aQID) {
        try {
            // Errors from starting the scan are printed only.
            surveyActivity.startBarcodeScan(aQID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @JavascriptInterface
    public void setDefaultScanner(String aScanner) {
    	// Scanner choice passed to the activity unchanged.
    	surveyActivity.setScanBarCodeMode(aScanner);
    }

    /*	Text input
     */
    @JavascriptInterface
    public void textBox(final String aValue, final String aTitle, final String aCallback, final String aOptionsJson) {
        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                try {
                    if (surveyActivity.textBoxOpen) {
                        return;
                    }
                    String options = aOptionsJson != null && !"".equals(aOptionsJson) ? aOptionsJson : "{}";
                    JSONObject jsonOptions = new JSONObject(options);
                    // The flag and callback are set before the activity starts, so a second call
                    // made meanwhile is ignored.
                    surveyActivity.textBoxOpen = true;
                    surveyActivity.textBoxCallback = aCallback;
                    Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
                    intent.putExtra("EXTRAKEY_VALUE", aValue);
                    intent.putExtra("EXTRAKEY_TITLE", aTitle);
                    intent.putExtra("EXTRAKEY_RULETYPE", jsonOptions.optInt("ruleType", 0));
                    intent.putExtra("EXTRAKEY_STRING_DONE", jsonOptions.optString("doneString", ""));
                    intent.putExtra("EXTRAKEY_STRING_HINT", jsonOptions.optString("hintString", ""));
                    intent.putExtra("EXTRAKEY_SINGLE_LINE", jsonOptions.optBoolean("singleLine", false));
                    // Static reference to this activity, set before the text box starts.
                    SurveyActivity.currentActivity = surveyActivity;
                    surveyActivity.startActivityForResult(intent, 34448);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void textBoxAt(int posX, int posY, int width, int height, String aValue, String aTitle, int aRuleType,
            String aCallback, String aDoneString, String aHintString) {
        // Uses margins of 0.
        textBoxAtC(posX, posY, width, height, 0, 0, aValue, aTitle, aRuleType, aCallback, aDoneString, aHintString);
    }

    @JavascriptInterface
    public void textBoxAtC(int posX, int posY, int width, int height, int marginX, int marginY, final String aValue,
            final String aTitle, final int aRuleType, final String aCallback, final String aDoneString,
            final String aHintString) {
        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                try {
                    if (surveyActivity.textBoxOpen) {
                        return;
                    }
                    surveyActivity.textBoxOpen = true;
                    surveyActivity.textBoxCallback = aCallback;
                    Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
                    intent.putExtra("EXTRAKEY_VALUE", aValue);
                    intent.putExtra("EXTRAKEY_TITLE", aTitle);
                    intent.putExtra("EXTRAKEY_RULETYPE", aRuleType);
                    intent.putExtra("EXTRAKEY_STRING_DONE", aDoneString);
                    intent.putExtra("EXTRAKEY_STRING_HINT", aHintString);
                    SurveyActivity.currentActivity = surveyActivity;
                    surveyActivity.startActivityForResult(intent, 34448);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*	Pickers
     */
    @JavascriptInterface
    public void showDatePicker(String id) {
    	// Defaults to today; Calendar months start at 0, so January is 0.
    	Calendar c = Calendar.getInstance();
    	showDatePicker(id, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) );
    }
    @JavascriptInterface
    public void showDatePicker(String id, int year, int month, int day ) {
    	// Date values passed to the activity's picker unchanged.
    	surveyActivity.showDatePicker(id, year, month, day);
    }
    
    @JavascriptInterface
    public void showTimePicker(String id) {
    	// Defaults to the current time, hour in 0 to 23.
    	Calendar c = Calendar.getInstance();
    	showTimePicker(id, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) );
    }
    
    @JavascriptInterface
    public void showTimePicker(String id, int hourOfDay, int minute) {
    	surveyActivity.showTimePicker(id, hourOfDay, minute);
    }
    
    @JavascriptInterface
    public void showLoadingDialog(final String message) {
    	// Message shown by the activity's progress dialog; hideLoadingDialog closes it.
    	surveyActivity.showProgress(message);
    }
    
    @JavascriptInterface
    public String isInPracticeMode() {
        // Returned as the strings "true" or "false".
        return surveyActivity.isPracticeMode() ? "true" : "false";
    }
    
    @JavascriptInterface
    public void setWarningsCount(final String count){
        try {
            surveyActivity.survey.setWarnings(Integer.parseInt(count));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @JavascriptInterface
    public String getDistanceFromCurrentLocation(){
        LocationWithDistance current = new LocationWithDistance();
        int status;
        Gson gson = new Gson();
        Location myLocation = BaseApplication.getInstance().geoBroker.getCurrentLocationN();

        // status -2: current location unknown, -1: store location unknown
        if (myLocation == null) {
            status = -2;
            current.setStatus(status);
        }
        else {
            current.setLocation(myLocation);
            LatLng storeLocation = surveyActivity.survey.getLatLng();
            String locationAccuracy = surveyActivity.survey.getAccuracy();
            if ("G".equals(locationAccuracy) && storeLocation != null) {
                double distInMiles = GeoUtils.distanceInMiles(myLocation, storeLocation);
                double distanceInMeters = Math.abs(distInMiles * METERS_IN_MILE);
                current.setDistance(distanceInMeters);
            }
            else {
                status = -1;
                current.setStatus(status);
            }
        }

        return gson.toJson(current);
    }
    
    /**
     * Keys are written without quotes, so the text is a JavaScript object literal such as
     * {latitude:51.5,longitude:-0.12,accuracy:10.0,timestamp:...}, not strict JSON. A location
     * time of 0 is replaced with the current time.
     */
    public String locationToJSON(Location l) {
    	return new StringBuilder("{")
    			.append("latitude:").append(l.getLatitude()).append(",")
    			.append("longitude:").append(l.getLongitude()).append(",")
    			.append("accuracy:").append(l.getAccuracy()).append(",")
    			.append("timestamp:").append(l.getTime()==0?System.currentTimeMillis():l.getTime())
    			.append("}")
    			.toString();
    }
    
    @JavascriptInterface
    public String getLocation() {
    	// The page receives null when there is no current location.
    	Location myLocation = BaseApplication.getInstance().geoBroker.getCurrentLocationN();
        if (myLocation == null)
            return null;
        return locationToJSON(myLocation);

    }
    
}
