/*
 * Runs one background sync pass over the stored profiles on an AsyncTask thread and holds a
 * partial wake lock for the whole pass. For each profile, runSync uploads the activity log,
 * fetches the server inbox, recreates instances the server lost, and prunes surveys and protos the
 * server no longer lists. It then refreshes protos and dataset resources and walks each incoming
 * survey to download it, post the local copy, merge metadata or ask the user to settle a conflict.
 * Failures become entries in the caller's errorsByProfile map rather than a failed result. OAuth
 * profiles build their inbox from work-allocation records instead.
 */
package com.cylara.mobiaudit.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64OutputStream;

import com.NEWmobiAudit.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.OnboardingResponse;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.DateFormats;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.errors.LibraryException;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.LanguageSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.StorageFiles;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.notices.BlockNotices;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.quotas.QuotaDatabase;
import com.cylara.mobiaudit.quotas.QuotaSourceRegistry;
import com.cylara.mobiaudit.quotas.QuotaSyncer;
import com.cylara.mobiaudit.sql.RawDataOpenHelper;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.cylara.mobiaudit.sql.RelDataOpenHelper;
import com.cylara.mobiaudit.sql.ResourceTableStore;
import com.cylara.mobiaudit.survey.AudioAttachment;
import com.cylara.mobiaudit.survey.ImageVideoCaptureHelper;
import com.cylara.mobiaudit.sync.dao.CorruptedViewStateException;
import com.cylara.mobiaudit.sync.dao.EmptyViewStateException;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.cylara.mobiaudit.sync.records.SyncRecord;
import com.cylara.mobiaudit.util.view.ProgressListener;
import client.msp.api.model.MspEntry;
import com.cylara.profiles.model.ProfileList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes no parameters, publishes SyncStatus objects for progress and conflict prompts, and returns
 * a Boolean. runSync returns true once its profile loop ends, so callers must read errorsByProfile
 * to learn what failed.
 */
public class SyncTask extends AsyncTask<Void, SyncStatus, Boolean>{

	private final String logTag = SyncManager.class.getName();

	/**
	 * Created lazily by acquireWakeLock and set back to null by releaseWakeLock, so it is non-null
	 * only while the current run holds the lock.
	 */
	private PowerManager.WakeLock wakeLock;
	private ProfileManager profileManager;
	private InboxManager surveyStore;
	/**
	 * When true, surveys whose ids are in surveyIdFilter are skipped, saved surveys are finalized
	 * locally instead of posted, and conflicts are settled in favour of the server without
	 * prompting the user.
	 */
	private boolean forced;
	/**
	 * Owned by the caller and keyed by profile id. addProfileError appends to the list already
	 * stored under that key, so errors from this run join any entries the caller put there before.
	 */
	private final HashMap<String, ArrayList<SyncError>> errorsByProfile;
	/**
	 * Read only when forced is true, and dereferenced in that case, so a forced task needs a
	 * non-null set.
	 */
	private HashSet<String> surveyIdFilter;
	/**
	 * May be left null by the caller; runSync then replaces it with a default SyncOptions. When
	 * isEnabled returns true, only the active profile is synced.
	 */
	private SyncOptions gate;
	/**
	 * Working map, keyed by server id, for the profile currently being synced. runSync resets it
	 * to null per profile and fills it from the current inbox before the survey loop.
	 * postAndRefreshSurvey writes into it, so it must be set before any post happens.
	 */
	HashMap<String, Survey> surveysByServerId;
	
	/**
	 * Receives each published SyncStatus on the UI thread through onProgressUpdate; may stay null,
	 * in which case progress is dropped.
	 */
	private StatusListener progressListener;
	private SyncFinishedListener completeListener;
	
	
	/**
	 * The two managers are singletons fetched once here, so the task works against whatever
	 * instances exist when it is constructed.
	 */
	public SyncTask(boolean forced, HashSet<String> surveyIdFilter,
			HashMap<String, ArrayList<SyncError>> errorsByProfile) {
		super();
		this.forced = forced;
		this.surveyIdFilter = surveyIdFilter;
		this.errorsByProfile = errorsByProfile;		
		profileManager = ProfileManager.getInstance();
		surveyStore = InboxManager.getInstance();
	}
	
	/**
	 * Returns the parsed server inbox, or throws an Exception whose message is one of the keys
	 * that reportSyncFailure maps to user text. A null body means no connection. A body with the
	 * authenticationFailure marker yields one of three authentication errors, depending on the
	 * AccountBlocked and ForcePasswordChange markers. Any other body is handed to Gson as is.
	 */
	private Inbox fetchInbox(Profile profile) throws Exception{
		String inboxJsonStr = SyncApi.getInbox(profile);
				
		if(inboxJsonStr == null){
			throw new Exception("ERROR_NO_CONNECTION", HttpRequest.NO_CONNECTION_ERROR);
		}else{
			if( inboxJsonStr.indexOf("authenticationFailure") > -1 ){
				
				// indexOf at or below -1 means AccountBlocked is absent, which gives the plain
				// authentication error. The ForcePasswordChange check below is reached only when
				// both markers are present.
				if (inboxJsonStr.indexOf("AccountBlocked") <= -1) {
					throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
				} 
				
				if (inboxJsonStr.contains("ForcePasswordChange")) {
					
					// This is a reference comparison, so the session-expired callback fires only
					// when the profile object passed in is the very one the manager reports as
					// active. The exception is thrown either way.
					if (ProfileManager.getInstance().getActiveProfile() == profile) {
						MobiAudit mobiAudit = SyncManager.getInstance().getActivity();
						
						if (mobiAudit != null) {
							mobiAudit.onSessionExpired();
						}
					}					
					
					throw new Exception("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD");
				}
				
				// Reached when AccountBlocked is present but ForcePasswordChange is not.
				throw new Exception("ERROR_AUTHENTIVATION_FAILURE_BLOCKED");
			}else{
				// A fresh Gson instance is built on each call. Unknown JSON fields are ignored and
				// missing ones stay at their defaults in the Inbox object.
				Gson gson = new GsonBuilder().create();
				return gson.fromJson(inboxJsonStr, Inbox.class);
			}
		}
	}
	
	/**
	 * Asks the server to create an instance from surveyID, which is a template id for temp surveys
	 * or the old server id for lost ones. The result depends on the stat attribute: ok gives a
	 * valid record holding the instance id and version id, error gives an invalid record that
	 * tells the caller to drop the survey, and anything else throws.
	 */
	private SurveyRecord createServerSurvey(Survey survey, String surveyID, boolean shouldSubmitOnCompleted) throws Exception {

		// The proto argument is the profile id directly followed by the local survey id, with no
		// separator.
		String proto = survey.getProfile().getId() + survey.getId();
		HttpRequest request = SyncApi.buildAddSurveyRequest(survey.getProfile(), surveyID, proto, shouldSubmitOnCompleted);
		String response = request.execute();

		// A null response is logged together with the HTTP status and becomes a connection error,
		// which aborts this profile's sync in runSync.
		if (response == null) {
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(),
					"ERROR CRT",
					"Error Creating a survey. HTTP Status!=200 ("
							+ request.getStatusCode() + ") Check for dumps. Matrix:" + surveyID +" Comp:"+shouldSubmitOnCompleted);
			throw new Exception("ERROR_NO_CONNECTION");
		}
		
		String stat = StringUtils.extractAttribute(response, "stat");

		SurveyRecord s = null;

		// A reply with stat ok still needs both instanceId and versionId; if either is missing, it
		// is treated as a server error, not as success.
		if ("ok".equals(stat)) {				
			String sid = StringUtils.extractAttribute(response, "instanceId");
			String vid = StringUtils.extractAttribute(response, "versionId");
			if(sid == null || vid==null){
				ActivityLog.log(survey.getProfile().getId(), survey
						.getIdForLogs(), "ERROR CRT",
						"Error Creating a survey. Invalid ids. Resp:"+response+" Matrix:" + surveyID +" Comp:"+shouldSubmitOnCompleted);
				throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
			}
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "CREATE", "Survey created on server: "+ sid+" Resp:"+response+" Matrix:" + surveyID +" Comp:"+shouldSubmitOnCompleted);
			s = new SurveyRecord(true, sid, vid);
		} else if ("error".equals(stat)) {
			// For generation 3 surveys, the stored view state is compressed and written into the
			// activity log, so the data is kept in the log before the caller removes the survey. A
			// RuntimeException while reading it is wrapped as CorruptedViewStateException, which
			// recoverMissingSurveys catches to delete the survey.
			if ("3".equals(survey.getGenerationVersion())) {
				String viewState;
				try {
					viewState = StorageFiles.readViewState(survey.getProfile().getId(),
							survey.getId(), survey.getProfile().isEncrytedFileFormatV2());
				} catch (RuntimeException e) {
					throw new CorruptedViewStateException(e);
				}				
				// A null view state is logged as empty data, so the removal still goes ahead.
				String data = viewState != null ? compressAndEncode(viewState) : "";
				
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT",
						"Error Creating a survey. Removing. Resp:"+response+" Matrix:" + surveyID +" Comp:"+shouldSubmitOnCompleted+" Data: " + data);
			} else {
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT",
					"Error Creating a survey. Removing. Resp:"+response+" Matrix:" + surveyID +" Comp:"+shouldSubmitOnCompleted+" Data: " + survey.getSkipped()+survey.getParsedXML());
			}			
			
			// The invalid record carries empty ids; recoverMissingSurveys reacts to it by removing
			// the survey from the inbox.
			s = new SurveyRecord(false, "", "");
		} else {
			ActivityLog.log(survey.getProfile().getId(), survey
					.getIdForLogs(), "ERROR CRT",
					"Error Creating a survey. Resp:"+response+" Matrix:" + surveyID +" Comp:"+shouldSubmitOnCompleted);
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
		}
		return s;
	}
	
	/**
	 * Thin wrapper that sends one attachment, addressed by the survey's server id and the
	 * attachment's question id, file name, original name, mime type and silent-recording flag.
	 */
	private MHUploadAttachmentResponse postAttachment(Profile profile, Survey survey,
			AttachmentImage image) throws MediaHubException, IOException  {
			return SyncApi.uploadAttachment(profile, survey.getServerID(),
					image.getQid(), image.isInternalFile(), image.getFilename(),
					image.getOriginalName(), image.getAttachmentMimeType(), image.isSilentAudioRecording());
	}

	/**
	 * Uploads one unsynced attachment. After a clean upload it re-keys the entry in attachmentMap
	 * under the server-issued id. A missing or empty local file is logged as a sync error but
	 * still counts as handled. A failed network call throws. The map is saved after each
	 * attachment, so finished uploads survive a later failure.
	 */
	private void uploadAttachment(AttachmentImage image, Survey survey, Survey s, Profile profile,
			HashMap<String, AttachmentImage> attachmentMap, AttachmentStore imageStore) throws Exception {
		MHUploadAttachmentResponse postAttachmentResponse;
		Exception fileError;
		try {
			postAttachmentResponse = postAttachment(profile, survey, image);
			fileError = null;
		} catch (FileNotFoundException | EmptyFileException e) {
			fileError = e;
			postAttachmentResponse = null;
		} catch (MediaHubException e) {
			throw new Exception("ERROR_MEDIA_HUB_RESPONSE_INVALID", e);
		}

		if (postAttachmentResponse != null && postAttachmentResponse.getError() != null) {
			String errorSource = "";

			if (postAttachmentResponse.getError().getSource() != null) {
				errorSource = postAttachmentResponse.getError().getSource();
			}

			// A status of ok together with an error object is only logged. The response is kept,
			// so the code below treats it as a success and reads its attachment id.
			if ("ok".equals(postAttachmentResponse.getStatus())) {
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR ATT",
						"Attachment upload failed. Media hub has rejected the attachment: " + errorSource);
			} else {
				// Only the two listed error sources count as a rejection, and rejectAttachment
				// aborts the profile through its exception. Any other error source clears the
				// response, which leads to the connection error below.
				boolean isAttachmentRejected = ("file_type_not_supported".equals(errorSource) ||
						"file_contains_a_virus".equals(errorSource));

				if (isAttachmentRejected) {
					// always throws
					rejectAttachment(profile, survey, errorSource);
				} else {
					postAttachmentResponse = null;
				}
			}
		}

		// Reached when the response was cleared or never arrived and no file problem explains it.
		// The connection error stops this survey's post and the rest of the profile.
		if (postAttachmentResponse == null && fileError == null) {
			throw new Exception("ERROR_NO_CONNECTION", HttpRequest.NO_CONNECTION_ERROR);
		}

		if (fileError != null) {
			reportSyncError(profile, profile.getProfileStringSyncError());
			logSyncError(profile,
					String.format(localize("R.string.message_sync_attach_error"),
							survey.getEscapedName(), survey.getEscapedLocation()),
					fileError);
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR ATT",
					"Attachment upload failed with: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(fileError));
		} else {
			// The local id key is removed before the server id is put in. The entry therefore
			// moves to the new key, and later deletes use the server's id.
			String newId = postAttachmentResponse.getAttachmentID();
			attachmentMap.remove(image.getId());
			image.setId(newId);
			attachmentMap.put(newId, image);
		}
		// Missing-file attachments are also marked synced and counted here, so later syncs do not
		// retry them. The count goes on the remote copy, which is the one kept after the post.
		image.setSynced(true);
		s.setImageCount(s.getImageCount() + 1);
		imageStore.saveAttachments(profile, survey, attachmentMap);
	}
	
	/**
	 * Sends the local survey to the server and updates the remote copy s. It first deletes
	 * attachments flagged as deleted, then uploads the unsynced ones oldest first, then posts the
	 * form data. It returns false only when the server reports the instance deactivated, and true
	 * when the post worked or when there was nothing readable to send.
	 */
	private boolean postSurvey(Profile profile, Survey survey, Survey s,
			boolean shouldSubmitOnCompleted, boolean survChunk) throws Exception {
		// Templates always count as chunks, so the chunk-discarded handling further down never
		// applies to them.
		boolean isChunk = survey.isTemplate() ? true : survChunk;

		AttachmentStore imageStore = AttachmentStore.getInstance();

		HashMap<String, AttachmentImage> attachmentMap = imageStore
				.loadAttachments(profile, survey);

		// Iterates over a copy of the keys because entries are removed from the map inside the
		// loop. The server delete is sent before the local entry is dropped.
		for (String key : attachmentMap.keySet().toArray(new String[0])) {
			AttachmentImage image = attachmentMap.get(key);
			if (image.isDeleted()) {
				SyncApi.deleteAttachment(profile, image.getId());
				attachmentMap.remove(key);
			}
		}

		// Saves right after the deletions, so they are kept even if an upload below throws.
		imageStore.saveAttachments(profile, survey, attachmentMap);

		List<AttachmentImage> attachments = new ArrayList<AttachmentImage>(
				attachmentMap.values());

		// Sorts by creation time ascending. For example, attachments created at 200 and 100 are
		// sent in the order 100, then 200.
		Collections.sort(attachments, new Comparator<AttachmentImage>() {
			@Override
			public int compare(AttachmentImage lhs,
					AttachmentImage rhs) {
				return lhs.getTimeCreated() < rhs.getTimeCreated() ? -1
						: (lhs.getTimeCreated() > rhs.getTimeCreated() ? 1 : 0);
			}
		});

		// Only attachments not yet marked synced are sent. uploadAttachment may throw and end the
		// post before the form data goes out.
		for (AttachmentImage img : attachments) {
			if (!img.isSynced()) {
				uploadAttachment(img, survey, s, profile, attachmentMap, imageStore);
			}
		}

		imageStore.saveAttachments(profile, survey, attachmentMap);

		// Locale.US keeps the format independent of the device locale. Username, password and
		// generation version are URL-encoded, and the survey fields are appended to this string.
		String userPassStr = String.format(Locale.US, "username=%s&password=%s&genVersion=%s&keepalive=true&usesession=true",
				StringUtils.urlEncode(profile.getUsername()),
				StringUtils.urlEncode(profile.getPassword()),
				StringUtils.urlEncode(survey.getGenerationVersion()));
		String postParams;
		try {
			postParams = userPassStr + buildSurveyPostParams(profile, survey, shouldSubmitOnCompleted);
		} catch (EmptyViewStateException e) {
			sendSuspendCount(survey);
			sendScreenOuts(survey);
			sendDiscards(survey);

			ActivityLog.log(
					survey.getProfile().getId(),
					survey.getIdForLogs(),
					"EMPTY VS", "Empty viewstate, nothing to send.");

			s.setSync(true);
			return true;
		} catch (RuntimeException e) {
			reportSyncError(profile, profile.getProfileStringSyncError());
			logSyncError(profile,
					localize("message_sync_survey_skipped_error").replace("%instanceID%", survey.getIdForLogs()), e);

			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "VSAAPPEND",
					"Survey Instance Skipped!");

			s.saved = true;
			return true;
		}

		HttpRequest request = SyncApi.buildSurveyPostRequest(profile, postParams);
		String result = request.execute();

		if (result == null) {				
			ActivityLog.log(
					survey.getProfile().getId(),
					survey.getIdForLogs(),
					"ERROR POST", "Error posting a survey. HTTPSTAT!=200 ("	+ request.getStatusCode() + ") Check for dumps.");
			// Only HTTP 500 is treated as a server error. Any other non-success status becomes a
			// connection error that aborts the profile. For 500, the error is recorded and a
			// ServerException is thrown, which the callers in runSync catch so the next survey can
			// be handled.
			if (request.getStatusCode() != 500) {
				throw new Exception("ERROR_NO_CONNECTION", HttpRequest.NO_CONNECTION_ERROR);
			}
			ServerException exception = new ServerException(request.getStatusCode(), request.getErrorBody());
			reportSyncError(profile, profile.getProfileStringSyncError());
			logSyncError(profile,
					localize("ma_message_sync_survey_skipped_server_error").replace("%instanceID%", survey.getIdForLogs()), exception);
			ActivityLog.log(
					survey.getProfile().getId(),
					survey.getIdForLogs(),
					"ERROR POST", "Survey Instance Skipped! Server error 500: " + exception.getBody());
			throw exception;
		}

		String stat = StringUtils.extractAttribute(result, "stat");

		// A deactivated instance returns false, and postAndRefreshSurvey then deletes the local
		// files and drops the survey from the working map.
		if ("deactivated".equals(stat)) {
			ActivityLog.log(
					survey.getProfile().getId(),
					survey.getIdForLogs(),
					"DEACTIVAT",
					"Survey was send to 9G table");
			return false;
		}

		if (!"ok".equals(stat)) {
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR POST",
					"Error posting a survey. Resp: " + result);
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
		}

		// For generation 3, the local view state is deleted only after the server accepted the
		// post, so a failed post keeps the data for the next sync.
		if ("3".equals(survey.getGenerationVersion()))
			StorageFiles.deleteViewState(profile.getId(), survey.getId());

		survey.clearLocalShopperNote();
		ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "POST",
				"Survey posted. Resp: " + result);

		// Geolocations and the shopper note are cleared only after a successful post, so a failed
		// post sends them again next time.
		surveyStore.removeGeoLocation(profile.getId(), survey.getId());

		// Each helper removes only the events the server acknowledged. Unacknowledged ones stay on
		// the survey and are sent after the next post.
		sendSuspendCount(survey);
		sendScreenOuts(survey);
		sendDiscards(survey);

		// Resets both timers so the next post reports only time spent after this one.
		survey.setTotalTime(0L);
		survey.setActiveTime(0L);

		// A non-chunk post answered with chunkDiscarded="true" turns off submit-on-complete on
		// both copies and notifies the activity.
		if (!isChunk && result.contains("chunkDiscarded=\"true\"")) {
			survey.setShouldSubmitOnCompleted(false);
			s.setShouldSubmitOnCompleted(false);

			ActivityLog.log(
					survey.getProfile().getId(),
					survey.getIdForLogs(),
					"POST CONF",
					"Chunk discarded: " + survey.getId());
			// Any exception from the notification, including one from a missing activity, is
			// ignored, so the post still counts as done.
			try {
				SyncManager.getInstance().getActivity().onChunkDiscarded(survey);
			} catch (Exception e) {
			}
		}
		// Reads the version attribute from the raw reply. 9 is the length of version=" so the
		// value starts right after the quote. For example, version="42" yields 42, up to the next
		// quote.
		int idx = result.indexOf("version=\"");
		if (idx > -1) {
			idx += 9;
			s.setVersionid(result.substring(idx, result.indexOf('\"', idx)));
		}
		s.setProfile(survey.getProfile());
		// 11 is the length of completed=" so the value is read the same way. Only the value true
		// maps to complete; any other value maps to incomplete. Without the attribute, the stat is
		// left unchanged.
		int completedIdx = result.indexOf("completed=\"");

		if (completedIdx > -1) {
			completedIdx += 11;
			String complStat = result.substring(completedIdx, result.indexOf(
					'\"', completedIdx));
			s.setStat("true".equals(complStat) ? "complete" : "incomplete");
		}
		s.setSync(true);
		return true;
	}

	/**
	 * Compresses the string as raw deflate data, with nowrap set to true so there is no zlib
	 * header or checksum, and encodes the result as URL-safe Base64 without line breaks. Any
	 * failure is rethrown as an internal server error.
	 */
	private String compressAndEncode(String inputStr) throws Exception {
		String result = null;

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// URL_SAFE swaps the two Base64 symbols that clash in URLs, and NO_WRAP keeps the
			// output on one line, so the value can be placed directly in a form parameter.
			int options = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
			Base64OutputStream b64os = new Base64OutputStream(stream, options);
			byte buf[];
			DeflaterOutputStream compressor = new DeflaterOutputStream(b64os, new Deflater(
					Deflater.DEFAULT_COMPRESSION, true));
			
			compressor.write(inputStr.getBytes("UTF-8"));

			// Closing the compressor finishes the deflate stream and closes the Base64 stream
			// beneath it. The explicit Base64 flush and close follow, and the buffer is read only
			// after this point, so it holds complete output.
			compressor.flush();
			compressor.close();
			b64os.flush();
			b64os.close();

			// Base64 output is ASCII, so building the String with the default charset keeps the
			// characters unchanged.
			buf = stream.toByteArray();
			result = new String(buf);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR", e);
		}
		
		return result;
	}

	
	/**
	 * Builds the survey part of the post body as a chain of & separated parameters, appended right
	 * after the credential string. Generation 3 surveys send their compressed view state. Older
	 * generations send geo strings, the parsed XML and the skips. An empty view state throws
	 * EmptyViewStateException, which postSurvey turns into a nothing-to-send result.
	 */
	private String buildSurveyPostParams(Profile profile, Survey survey, boolean shouldSubmitOnCompleted) throws Exception {
		String result;

		String s1 = "&INSTANCE=" + survey.getServerID();
		s1 += "&PROTO=" + survey.getProtoId();
		s1 += "&HEAD_DATE=" + survey.getHeadDate();
		s1 += "&HEAD_TIME=" + survey.getHeadTime();

		// useClient=1 is added only when the survey should be submitted on completion.
		if(shouldSubmitOnCompleted){
			s1 += "&useClient=1";
		}
		if (survey.getHeadTimeOut() != null) {
			s1 += "&HEAD_TIMEOUT=" + survey.getHeadTimeOut();
		}

		if ("3".equals(survey.getGenerationVersion())) {
			String viewState = StorageFiles.readViewState(profile.getId(), survey.getId(),
					profile.isEncrytedFileFormatV2());
			// A null view state and an empty string are treated alike and reported as having
			// nothing to send.
			if (viewState == null || "".equals(viewState)) {
				throw new EmptyViewStateException();
			} else {
				
				s1 += "&vscompressed=true&ViewState=" + compressAndEncode(viewState);
			}
		} else {
			// Geo strings are joined with no delimiter after GEOINFO=, and the parsed XML is
			// appended directly after them.
			ArrayList<GeoLocation> geoData = surveyStore.getGeoLocations(profile.getId(), survey.getId());
			s1 += "&GEOINFO=";
			for (GeoLocation l : geoData) {
				s1 += l.getGeoString();
			}		

			s1 = s1 + survey.getParsedXML();

			s1 += "&SKIPS=" + survey.getSkipped();
		}

		// The note is sent only when present and non-empty. Unlike the header fields, it is
		// URL-encoded.
		if (survey.getLocalShopperNote() != null && !survey.getLocalShopperNote().equals("")) {
			s1 += "&NONSURVEYpostNote=" + StringUtils.urlEncode(survey.getLocalShopperNote());
		}

		// Durations go out in whole seconds, with integer division truncating. Idle is total minus
		// active, clamped at zero. For example, 90500 ms total and 30200 ms active give 90 s and
		// 30 s, so idle is 60.
		Long surveyActiveDuration = survey.getActiveTime() / 1000L;
		Long surveyDuration = survey.getTotalTime() / 1000L;
		Long surveyIdleDuration = surveyDuration - surveyActiveDuration;

		if(surveyIdleDuration < 0) {
			surveyIdleDuration = 0L;
		}

		s1 +=	"&IN_SURVEY_DURATION=" + surveyDuration;
		s1 +=	"&IN_SURVEY_IDLE=" + surveyIdleDuration;
	
		// The same track version is sent with every post.
		s1 +="&TRACK_VERSION=2";

		result = s1;

		return result;
	}
	
	/**
	 * Adds two entries to the profile's errors, the generic sync error and a localized message
	 * naming the survey, then throws. The exception message has the error source appended, so
	 * reportSyncFailure treats it as a generic failure.
	 */
	private void rejectAttachment(Profile profile, Survey survey, String  error) throws Exception {
		reportSyncError(profile, profile.getProfileStringSyncError());
		reportSyncError(
				profile,
				String.format(
						localize("ma_sync_error_attachment_rejected"),
						survey.getId(), survey.getEscapedName(),
						survey.getEscapedLocation()));
		throw new Exception("ERROR_MEDIA_HUB_ATTACHMENT_REJECTED " + error);
	}

	/**
	 * Turns a profile-level exception into user-facing error entries. Matching is on the exact
	 * message, so a message with extra text falls into the generic branch. Each branch adds the
	 * generic profile error first, and a second entry with the chosen message and the exception
	 * follows, giving two entries per failure. profile is dereferenced in each branch.
	 */
	private void reportSyncFailure(Profile profile, Exception  e) {
		String message;
		if (profile != null) {																			
			ActivityLog.log(profile.getId(), "", "SYNC ERROR", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
		}

		if(e.getMessage() != null) {
			// Connection failures get the three-part message: sync failed, unable to reach the
			// server, try again.
			if(e.getMessage().equals("ERROR_NO_CONNECTION")){
				reportSyncError(profile, profile.getProfileStringSyncError());
				message = localize("R.string.sync_sync_faild") + " " + localize("R.string.sync_unable_to_connect_to_server") + " "
						+localize("R.string.sync_try_again");
			}
			else if(e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE") || e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED") || e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD")){
				reportSyncError(profile, profile.getProfileStringSyncError());

				String loginError = localize("R.string.sync_sync_faild") + " ";

				// The three authentication errors share a prefix and differ only in the sentence
				// added after it.
				if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED")) {
					loginError += localize("ma_message_account_blocked");
				} else if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD")) {
					loginError += localize("ma_message_force_password_change");
				} else {
					loginError += localize("R.string.sync_wrong_password");
				}

				message = loginError;
			}else{
				reportSyncError(profile, profile.getProfileStringSyncError());
				message = localize("R.string.sync_sync_faild");
			}
		}else{
			// An exception without a message gets its stack trace printed and the generic failure
			// text.
			e.printStackTrace();
			reportSyncError(profile, profile.getProfileStringSyncError());
			message = localize("R.string.sync_sync_faild");
		}
		logSyncError(profile, message, e);
	}

	/**
	 * Adds an entry without an exception. logSyncError differs only in attaching the exception.
	 */
	private void reportSyncError(Profile profile, String message) {
		addProfileError(profile.getId(), message, null);
	}

	private void logSyncError(Profile profile, String message, Exception e) {		
		addProfileError(profile.getId(), message, e);
	}

	/**
	 * Gets or creates the list for the profile and appends to it. The put stores a new list and is
	 * a no-op for one already present.
	 */
	private void addProfileError(String profileId, String message, Exception e) {
		ArrayList<SyncError> errors = errorsByProfile.get(profileId);
		if (errors == null) {
			errors = new ArrayList<SyncError>();
		}
		errors.add(new SyncError(message, e));
		errorsByProfile.put(profileId, errors);
	}

	/**
	 * Posts either the current or the backup activity log of the given profile id, and clears that
	 * log only after the server returned a reply. A missing log does nothing. Every exception is
	 * caught here, so a failed upload never stops the sync.
	 */
	private void uploadSyncLog(Profile profile, String userEmail, boolean current)
	{
		try{
			String log = null;
			if(current == true){
				log = ActivityLog.readLog(userEmail);

			}else{
				log = ActivityLog.readBackupLog(userEmail);
			}

			if(log == null){
				return;
			}

			SyncStatus result = new SyncStatus();
			result.setLine1(localize("message_sync_uploading_sync_log"));
			result.setLine2("");
			// Progress is published only when there is a log to send.
			publishProgress(result);
			String upload = SyncApi.postBlackBox(profile, log);

			if(upload == null){
				return;
			}else{
				if(current == true){
					ActivityLog.clearLog(userEmail);
				}else{
					ActivityLog.clearBackupLog(userEmail);
				} 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends the total suspend count as one history event. The count is reset to zero only when the
	 * server answered; otherwise it is sent again after the next post.
	 */
	private void sendSuspendCount(Survey d) {

		if (d.getSuspendCount() < 1)
			return;

		int numberSuspends = d.getSuspendCount();

		String result = SyncApi.addHistoryEvent(d.getProfile(),
				d.getServerID(), "MOBIAUDIT.SUSPEND", "", Integer.toString(
						numberSuspends, 10), "0");

		if (result != null) {
			d.setSuspendCount(0);
		}
	}

	/**
	 * Sends one history event per screen-out date, formatted in UTC as yyyy-MM-dd HH:mm:ss. Only
	 * dates the server acknowledged are removed, so failed ones are retried later.
	 */
	private void sendScreenOuts(Survey d) {

		ArrayList<Date> screenOuts = d.getScreenOuts();

		if (screenOuts.size() < 1)
			return;

		Profile profile = d.getProfile();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		// Both the US locale and UTC are fixed, so the text sent does not depend on device
		// settings.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (Date date : screenOuts) {
			String result = SyncApi.addHistoryEvent(profile, d.getServerID(),
					"SCREENOUT", "", df.format(date), "0");
			if (result != null) {
				d.removeScreenOut(date);
			}
		}
	}

	/**
	 * Same pattern as sendScreenOuts, with the discard event name and the discard list.
	 */
	private void sendDiscards(Survey d) {

		ArrayList<Date> discards = d.getDiscards();

		if (discards.size() < 1)
			return;

		Profile profile = d.getProfile();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (Date date : discards) {
			String result = SyncApi.addHistoryEvent(profile, d.getServerID(),
					"MOBIAUDIT.DISCARD", "", df.format(date), "0");
			if (result != null) {
				d.removeDiscard(date);
			}
		}
	}

	/**
	 * Uploads only the current log. The backup-log branch of uploadSyncLog is not used from here.
	 */
	private void uploadLogs(Profile profile, String userEmail)
	{
		uploadSyncLog(profile, userEmail, true);
	}

	/**
	 * Counts fixed-size steps across the resource phases and publishes a status line for each. It
	 * is passed to ResourceDownloader as its listener too, so downloads advance the same counter.
	 */
	class ProgressTracker  {
		int total = 0;
		int done = 0;
		String title;
		String progressFormat;

		/**
		 * total is set once by the caller to the sum of all planned steps; done starts at zero.
		 */
		public ProgressTracker(int total) {
			super();
			this.title = localize("R.string.sync_getting_resource_data");
			this.progressFormat = localize("R.string.sync_n_of_n");
			this.total = total;
		}

		/**
		 * Shows done+1 of total before the step runs, then increments. With total 5, the first
		 * call shows 1 of 5 and leaves done at 1. Byte progress is zeroed so a bar from an earlier
		 * step is not left showing.
		 */
		public void publishNext() {
			SyncStatus result = new SyncStatus();
			result.setLine1(title);
			result.setLine2(String.format(progressFormat, done+1, total));
			Long zero = 0L;
			result.setCurrentProgress(zero);
			result.setTotalProgress(zero);
			publishProgress(result);

			done++;
		}
	}

	/**
	 * Deletes each discarded survey id on the server. An id is removed from the profile's list
	 * only when the delete succeeds, so failed ids are retried next sync.
	 */
	private void sendDiscardedSurveys(Profile profile){ 
		if(profile.getDiscardedSurvey() == null){
			return;
		}
		// Iterates over an array copy because discardedRemove changes the underlying collection
		// inside the loop.
		Object[] surveysIdToDelete = profile.getDiscardedSurvey().toArray();

		for (Object currentSurveyToDelete : surveysIdToDelete) {
			String idToDelete = (String) currentSurveyToDelete;
			boolean status = SyncApi.deleteSurvey(profile, idToDelete);
									
			if(status == true){				
				profile.discardedRemove(idToDelete);
			}
		}
	}

	/**
	 * Write failures are added as profile errors instead of thrown, so the sync keeps going with
	 * the in-memory inbox.
	 */
	private void saveInbox(Profile profile) {
		try {
			InboxManager.getInstance().saveInbox(profile.getId());
		} catch (LibraryException e) {
			reportSyncError(profile, profile.getProfileStringSyncError());
			logSyncError(profile, localize("error_writing_file"), e);						
		}
	}

	/**
	 * Used after a failed profile sync. Surveys in the incoming inbox that are missing from the
	 * working map are added to it marked grayed, and the map replaces the current inbox's surveys.
	 * For example, incoming ids A and B with only A in the map adds B as grayed. Nothing happens
	 * when no inbox was fetched.
	 */
	private void removeUnavailableSurveys(Profile profile, Inbox currentInbox,
			Inbox incomingInbox, HashMap<String, Survey> incomingSurveysByServerId) {

		if (incomingInbox == null) {
			return;
		}
		
		// If the failure happened before the working map was built, the current inbox's own map is
		// used as the base.
		if(incomingSurveysByServerId == null){
			incomingSurveysByServerId = currentInbox.getSurveysByServerSurveyId();
		}
		
		Set<String> incomingSurveys = incomingInbox.getSurveyServerIds();
		incomingSurveys.removeAll(incomingSurveysByServerId.keySet());
		HashMap<String, Survey> incomingSurveysMap = incomingInbox.getSurveysByServerSurveyId();

		String[] removedIds = incomingSurveys.toArray(new String[0]);
		// The ids are copied to an array before the loop, so the set is not read while the map is
		// being changed.
		for (String currentId : removedIds) { 
			Survey survey = incomingSurveysMap.get(currentId);
			survey.grayed = true; 
			incomingSurveysByServerId.put(currentId, survey);
		}
		// The surveys are replaced even when no ids were added, and the inbox is then saved.
		currentInbox.setSurveys(incomingSurveysByServerId);

		saveInbox(profile);
	}

	/**
	 * Compares current and incoming resources by GUID and sorts them into four lists: removed,
	 * changed, new datasets and other new resources. It then processes the lists in that order and
	 * saves the inbox after each phase that changed anything. A failed update download throws a
	 * connection error, and failed new downloads throw SyncAbortException only after the
	 * successful ones are saved.
	 */
	private void syncResources(Profile profile, Inbox currentInbox,
			Inbox incomingInbox, boolean canUseFiltering) throws Exception {

		ArrayList<Resource> incomingResources = incomingInbox.getResources();
		ArrayList<Resource> currentResources = currentInbox.getResources(); 
		HashMap<String, Resource> foundResources = incomingInbox.getResourcesKeysWithDate();
		HashMap<String, Resource> currentFoundResources = currentInbox.getResourcesKeysWithDate();

		// Without an incoming list, nothing changes, and current resources are kept as they are.
		if (incomingResources == null) {
			return;
		}
		
		ArrayList<Resource> removeResources = new ArrayList<Resource>();
		ArrayList<Resource> datasetResources = new ArrayList<Resource>();
		ArrayList<Resource> updateResources = new ArrayList<Resource>();
		ArrayList<Resource> addResources = new ArrayList<Resource>();

		
		for (Resource resource : currentResources) {

			// A current resource whose GUID the server no longer lists is scheduled for removal.
			if (foundResources.containsKey(resource.getGuid()) == false) {
				removeResources.add(resource);
				continue;
			}

			Resource resourceToUpdate = foundResources.get(resource.getGuid());

			// Datasets whose incoming node type is the fixed GUID checked here are updated when
			// their node type changed, or when any of the three modification timestamps differ.
			// They are also updated when filtering applies, which needs both canUseFiltering and
			// the resource's own filtering flag; otherwise they are skipped.
			if ("dataset".equals(resource.getContentType()) && "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resourceToUpdate.getNodeTypeGUID())) {
				// When the node type changed, the local metadata is overwritten first, and the
				// resource then falls through to the update list.
				if(resourceToUpdate.getNodeTypeGUID().equals(resource.getNodeTypeGUID()) == false){
					resource.update(resourceToUpdate);
				} else if (StringUtils.isEqual(
						resource.getLastDateTimeRawDataSetDataIsModified(),
						resourceToUpdate.getLastDateTimeRawDataSetDataIsModified())
						&& StringUtils.isEqual(
						resource.getLastDateTimeRawDataSetSecurityIsModified(),
						resourceToUpdate.getLastDateTimeRawDataSetSecurityIsModified())
						&& StringUtils.isEqual(resource.getLastDateTimeSchemaIsModified(),
						resourceToUpdate.getLastDateTimeSchemaIsModified())
						&& (!canUseFiltering || !resource.isHasFiltering())) {
					continue;
				}
			} else if (resource.getLastModified() == null
					|| resource.getLastModified().equals(
					foundResources.get(resource.getGuid())
							.getLastModified())) {
				// Other resources are skipped when the local lastModified is null or equal to the
				// incoming one; any other difference adds them to the update list.
				continue;
			}

			updateResources.add(resource);
		}
		// New resources are those whose GUID is missing locally. Datasets are downloaded one by
		// one below, and other files go through ResourceDownloader.
		for (Resource resource : incomingResources) {
			if (currentFoundResources.containsKey(resource.getGuid()) == false) {
				if ("dataset".equals(resource.getContentType())) {
					datasetResources.add(resource);
				} else {
					addResources.add(resource);
				}

			}
		}
		
		// The total covers all four lists, so the step counter runs across every phase.
		ProgressTracker progressTracker = new ProgressTracker(removeResources.size() + datasetResources.size() + updateResources.size() + addResources.size());
		// Reports byte progress of single file downloads, separate from the step counter.
		ProgressListener progressListener = new ProgressListener() {
			
			@Override
			public void onProgress(long current, long total) {
				SyncStatus status = new SyncStatus();
				status.setCurrentProgress(Long.valueOf(current));
				status.setTotalProgress(Long.valueOf(total));
				publishProgress(status);
			}
		};

		for (Resource resource : removeResources) {
			progressTracker.publishNext();
			// A removed dataset's table is dropped; other resources have their files deleted. The
			// inbox entry goes in both cases.
			if ("dataset".equals(resource.getContentType())) {
				syncDataset(resource, profile);
			} else {
				StorageFiles.deleteResource(profile, resource);
			}
			currentInbox.removeResource(resource);
		}
		if (removeResources.size() > 0) {
			saveInbox(profile);
		}

		for (Resource resource : updateResources) {
			progressTracker.publishNext();

			if ("dataset".equals(resource.getContentType())) {
				// A dataset update that returns false is skipped, so its metadata is not updated
				// and it is compared again next sync.
				if (!downloadDataset(resource, profile, null)) {
					continue;
				}
			} else {
				// The target path is set before the download, so the file is written to the
				// profile's resource location.
				resource.setFilename(StorageFiles.resourcePath(profile, resource));
				if (!SyncApi.downloadResource(profile, resource, progressListener)) {
					throw new Exception("ERROR_NO_CONNECTION", HttpRequest.NO_CONNECTION_ERROR);
				}
			}
			// Incoming metadata is copied only after the content is in place. A failed download
			// throws before this line, so the old timestamps stay and the resource is retried
			// later.
			resource.update(foundResources.get(resource.getGuid()));
		}
		if (updateResources.size() > 0) {
			saveInbox(profile);
		}

		boolean requestSent = false;

		for (Resource resource : datasetResources) {
			progressTracker.publishNext();
			// Only datasets that downloaded are added to the inbox; requestSent records whether
			// any were.
			if ("dataset".equals(resource.getContentType()) && downloadDataset(resource, profile, null)) {
				currentInbox.addResource(resource);
				requestSent = true;
			}
		}
		if (requestSent) {
			saveInbox(profile);
		}
		
		// The abort exception is prepared up front with a single blank stack frame and thrown only
		// at the end, after successful downloads are added and saved.
		final Exception SYNCH_ABORT_EXCEPTION = new SyncAbortException();
		SYNCH_ABORT_EXCEPTION.setStackTrace(new StackTraceElement[] {new StackTraceElement("", "", "", 0)});
		
		boolean resourcesAdded = false;
		boolean downloadFailed = false;
		int cancelledTasks = 0; 
		
		if(addResources.size() > 0){
			ResourceDownloader loader = new ResourceDownloader();
			loader.setListener(progressTracker);
						
			// Each returned task carries its resource and outcome. Successful ones join the inbox,
			// and a failure of any kind sets downloadFailed.
			for (ResourceDownloader.ResourceTask task : loader.downloadAll(profile, addResources)) {
				if (task.isSuccess()){
					currentInbox.addResource(task.getResource());
					resourcesAdded = true;
					continue;
				}
				// On KitKat and later, cancelled tasks are counted and other task exceptions have
				// their stack trace replaced with one blank frame.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Exception taskException = task.getException();
					if(taskException instanceof ResourceDownloader.ResourceTask.CancelledException) {
						cancelledTasks += 1;
					} else {
						taskException.setStackTrace(new StackTraceElement[] {new StackTraceElement("", "", "", 0)});				
					}
				}
				downloadFailed = true;
			}
		}
		
		if(cancelledTasks > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			new Exception("Canceled downloades: " + cancelledTasks).setStackTrace(new StackTraceElement[] {new StackTraceElement("", "", "", 0)});
		}

		if (resourcesAdded) {
			saveInbox(profile);
		}

		// Any failed new download aborts this profile's sync after the successful ones were saved.
		if(downloadFailed) {
			throw SYNCH_ABORT_EXCEPTION;
		}
	}

	/**
	 * Sends onboarding data for the logged-in job-board profile, if there is one. Only replies
	 * with status versionError, versionWarning or onboarding are kept, stored in the inbox details
	 * and saved. The view is then refreshed on the UI thread. Every exception, including a null
	 * inbox or reply, is caught so onboarding never stops the sync.
	 */
	private void syncOnboarding() {
		Profile profile = ProfileManager.getInstance().getLoggedInMajProfile();

		if (profile == null) {
			return;
		}

		try {
			String response = SyncApi.sendOnboarding(profile);
			Gson gson = new GsonBuilder().create();
			OnboardingResponse onboardingResponse = gson.fromJson(response, OnboardingResponse.class);

			if (onboardingResponse == null) {
				return;
			}

			Inbox inbox = surveyStore.getInbox(profile.getId());

			if (!"versionError".equals(onboardingResponse.getStatus()) &&
					!"versionWarning".equals(onboardingResponse.getStatus()) &&
					!"onboarding".equals(onboardingResponse.getStatus())) {
				return;
			}

			// Version errors and warnings are stamped with the app version code current at sync
			// time.
			if ("versionError".equals(onboardingResponse.getStatus()) ||
					"versionWarning".equals(onboardingResponse.getStatus())) {
				onboardingResponse.versionAtSync = BaseApplication.getVersionCode();
			}

			inbox.getInboxDetails().onboarding = onboardingResponse;
			saveInbox(profile);

			// The activity is looked up again inside the Runnable on the UI thread.
			if (SyncManager.getInstance().getActivity() != null) {
				SyncManager.getInstance().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SyncManager.getInstance().getActivity().refreshOnboardingView();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recreates server instances for local surveys that need one. Temp surveys are created from
	 * their template id. Saved surveys whose server id is missing from the new inbox are recreated
	 * from that id. Other surveys are left alone. Returns true if at least one was recreated, so
	 * the caller fetches the inbox again to pick up the new ids.
	 */
	private boolean recoverMissingSurveys(Inbox oldI, Inbox newI)
		throws Exception {
		boolean surveyResurrected = false;

		HashSet<String> remoteSurveyId = new HashSet<String>();
		
		// The set holds the ids listed in the new inbox, and local server ids are checked against
		// it.
		for (Survey survey : newI.surveys) {
			remoteSurveyId.add(survey.id);
		}

		// Iterates over a copy because removeSurvey changes the inbox's list during the loop.
		ArrayList<Survey> oldSurveys = new ArrayList<Survey>(oldI.getSurveys());

		for (int i = 0; i < oldSurveys.size(); i++) {
			Survey survey = oldSurveys.get(i);
			String surveyId;
			boolean shouldSubmitOnCompleted;
			try {
				if (survey.isTemp()) {
					surveyId = survey.getTempleteSurveyId();
					shouldSubmitOnCompleted = survey.isShouldSubmitOnCompleted();
				} else {

					if (!remoteSurveyId.contains(survey.getServerID())) {
						// Only saved surveys are recreated. A missing unsaved survey is skipped
						// here and removed later by the server-id pruning in runSync.
						if (survey.saved == true) {
							String logTxt = "Instance is in the user's mailbox on the device, but not on the server. Attempting to recover from this scenario.";
							ActivityLog.log(
									survey.getProfile().getId(),
									survey.getIdForLogs(),
									"CRT MISS", logTxt);
						} else {
							continue;
						}
						
						surveyId = survey.getServerID();
						shouldSubmitOnCompleted = survey.isShouldSubmitOnCompleted();

					} else {
						continue;
					}
				}

				// The server decides between a valid and an invalid record. Connection and server
				// errors propagate out of this method and abort the profile.
				SurveyRecord surveyResponse = createServerSurvey(survey, surveyId, shouldSubmitOnCompleted);			
				if (surveyResponse.isValid()) {
					surveyResurrected = true;
					survey.setServerID(surveyResponse.getKey());
					// The record's key becomes the new server id and its name, with hyphens
					// removed, becomes the version id. The survey is then treated as saved and no
					// longer temp.
					survey.setVersionid(surveyResponse.getName().replace("-", ""));
					survey.saved = true;
					survey.setTemp(false);
				} else {
					// An invalid record means the server refused creation, so the local survey is
					// removed from the inbox.
					oldI.removeSurvey(survey);
				}

			} catch (CorruptedViewStateException e) {
				// A corrupted view state is reported, using the wrapped cause as the exception.
				// The survey is then removed and its files deleted.
				reportSyncError(survey.getProfile(), survey.getProfile().getProfileStringSyncError());
				logSyncError(survey.getProfile(),
						localize("message_sync_survey_skipped_error").replace("%instanceID%", survey.getIdForLogs()),
						(Exception) e.getCause());
		
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "VSAAPPEND",
						"Survey Instance Skipped on CreateSurvey!");
				
				oldI.removeSurvey(survey);
				survey.deleteSurveyFiles();
			}

			// The inbox is saved after each processed survey, so progress made so far is kept if a
			// later create throws.
			saveInbox(survey.getProfile());
		}

		return surveyResurrected;
	}

	/**
	 * Used in forced mode for saved surveys instead of posting them. runSync passes the local
	 * survey as incoming and the remote survey as surv. It waits one second, then marks the remote
	 * copy synced and complete and copies the local attachment flags onto it.
	 */
	private void finalizeSurvey(Profile p, Survey incoming, Survey surv) {
		try {
			// An interrupt only cuts the pause short; the survey is still finalized.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		surv.setSync(true);
		surv.setStat("complete");
		if (incoming != null) {
			surv.setAllowAttachments(incoming.isAllowAttachments());
			surv.setHasAttachments(incoming.isHasAttachments());
		}

	}

	/**
	 * Despite its name, it deletes every local attachment file of the survey and saves an empty
	 * map. downloadSurvey calls it when the server reports zero images.
	 */
	private void syncAttachments(Profile profile, Survey survey) {
		AttachmentStore imageStore = AttachmentStore.getInstance();

		HashMap<String, AttachmentImage> attachmentMap = imageStore
				.loadAttachments(profile, survey);

		HashSet<String> removeList = new HashSet<String>();
		removeList.addAll(attachmentMap.keySet());

		String[] removeArray = removeList.toArray(new String[0]);
		// The map is saved only when something was removed.
		if (removeArray.length > 0) {
			for (String key : removeArray) {
				AttachmentImage image = attachmentMap.get(key);
				imageStore.deleteAttachmentFile(image);
				attachmentMap.remove(key);
			}
			imageStore.saveAttachments(profile, survey, attachmentMap);
		}
	}

	/**
	 * Makes the local attachments match the server's list. It builds a remote map and classifies
	 * each attachment's type, deletes local entries the server lacks, then downloads only the new
	 * ones. The survey's hasAttachments flag is set from whether any supported type exists. Each
	 * change is saved right away, so a failure leaves the store consistent up to that point.
	 */
	private void downloadAttachments(Profile profile, Survey survey) {

		List<InboxAPIAttachment> attachments = SyncApi.fetchAttachments(
				profile, survey.getServerID());

		HashMap<String, AttachmentImage> remoteHash = new HashMap<String, AttachmentImage>();

		boolean surveyHasValidAttachment = false;

		for (InboxAPIAttachment attachment : attachments) {
			String attId = attachment.getAttachmentID();
			AttachmentImage image = new AttachmentImage();
			// Local storage path per attachment, under the profile and survey ids.
			String filename = profile.getId() + "/" + survey.getId() + "/"
					+ attId + ".txt";
			String filetype = attachment.getFileExtension();

			image.setId(attId);
			image.setPassword(attachment.getPassword());

			// Generation 3 uses the full internal id as question id, and older generations use the
			// proto question id. A null id becomes an empty string.
			if ("3".equals(survey.getGenerationVersion())) {
				image.setQid(attachment.getInternalIDFull());
			} else {
				image.setQid(attachment.getProtoQuestionID());
			}
			
			if(image.getQid() == null) {
				image.setQid("");
			}

			image.setAttachmentPosition(attachment.getAttachmentPosition());

			// The extension is lowercased with a US locale and trimmed before matching.
			if (filetype != null) {
				filetype = filetype.toLowerCase(Locale.US).trim();
				if (filetype.length() > 1) {
					image.setOriginalName(profile.getId() + "/"
							+ survey.getId() + "/" + attId + "." + filetype);
				}
				Date date = DateFormats.parseSqlUtc(attachment
						.getDateAttached());
				if (date != null) {
					image.setTimeCreated(date.getTime());
				}
				image.setFileSizeInBytes(attachment.getFileSizeInBytes());
				image.setOriginalName(attachment.getFilePath());
				image.setSurveyImageWidth(attachment.getSurveyImageWidth());
				image.setSurveyImageHeight(attachment.getSurveyImageHeight());

				// The video content type is checked before any extension, so video wins even for
				// an extension listed below. Extensions not listed are marked unsupported.
				if (attachment.getContentType() != null
						&& attachment.getContentType().startsWith("video/")) {
					image.setType("video");
				} else if ("png".equals(filetype) || "jpg".equals(filetype)
						|| "gif".equals(filetype) || "bmp".equals(filetype)
						|| "pgpeg".equals(filetype) || "tiff".equals(filetype)
						|| "jpeg".equals(filetype) || "tif".equals(filetype)) {
					image.setType("image");
				} else if ("3gp".equals(filetype) || "3gpp".equals(filetype)
						|| "amr".equals(filetype) || "mp3".equals(filetype)
						|| "mpeg".equals(filetype) || "wav".equals(filetype)
						|| "x-ms-wma".equals(filetype) || "aac".equals(filetype)
						|| "x-wav".equals(filetype) || "mp4".equals(filetype)) {
					image.setType("audio");
				} else {
					image.setType("nosupported");
				}
			} else {
				// Without an extension, the attachment is treated as an image.
				image.setType("image");
			}
			image.setSynced(true);
			image.setDeleted(false);
			image.setFilename(filename);
			remoteHash.put(attId, image);

			// A single supported attachment is enough to set hasAttachments; unsupported ones are
			// stored but do not count.
			if (!"nosupported".equals(image.getType())) {
				surveyHasValidAttachment = true;
			}
		}
		survey.setHasAttachments(surveyHasValidAttachment);

		AttachmentStore imageStore = AttachmentStore.getInstance();

		HashMap<String, AttachmentImage> imageHash = imageStore
				.loadAttachments(profile, survey);

		// Local ids minus remote ids: each of these has its file deleted and is dropped, with the
		// map saved after every removal.
		HashSet<String> removeList = new HashSet<String>();
		removeList.addAll(imageHash.keySet());
		removeList.removeAll(remoteHash.keySet());

		for (String key : removeList.toArray(new String[0])) {
			AttachmentImage image = imageHash.get(key);
			imageStore.deleteAttachmentFile(image);
			imageHash.remove(key);
			imageStore.saveAttachments(profile, survey, imageHash);
		}

		// Remote ids minus local ids. Only these are downloaded, and attachments already stored
		// locally are left untouched.
		HashSet<String> newList = new HashSet<String>();
		newList.addAll(remoteHash.keySet());
		newList.removeAll(imageHash.keySet());

		for (String key : newList) {
			try {
				AttachmentImage image = remoteHash.get(key);
				if ("image".equals(image.getType())) {
					// Requested width is the longer screen side, clamped to between 400 and 2000.
					// For example, 1080x1920 gives 1920, 320x240 gives 400, and 2560x1600 gives
					// 2000.
					int width = Math.max(BaseApplication.screenWidth,
							BaseApplication.screenHeight);
					width = width >= 400 ? width : 400;
					width = width > 2000 ? 2000 : width;
					HttpRequest request = SyncApi.buildImageRequest(profile,
							image.getId(), image.getPassword(), width);
					// A failed save skips the attachment without adding it to the map, so it is
					// still new on the next sync.
					if (!request.saveToFile(true, image.getFilename())) {
						continue;
					}
					String f = FileStorage.getFile(true,
							image.getFilename()).getPath();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode reads the size without loading pixels. A width below 1
					// means the file is not a readable image, and it is skipped.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(f, options);

					if (options.outWidth < 1) {
						continue;
					}

					// AttachmentStore picks a sample size from the screen size, and the full
					// decode then loads the downsampled bitmap, which is stored as a JPEG
					// thumbnail at quality 85.
					options.inSampleSize = AttachmentStore
							.calculateInSampleSize(
									options,
									BaseApplication.screenWidth, BaseApplication.screenHeight);
					options.inJustDecodeBounds = false;
					Bitmap b = BitmapFactory.decodeFile(
							f, options);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 85, stream);

					String thumbnailFile = "/" + profile.getId() + "/"
							+ survey.getId() + "/" + image.getId()
							+ "thumb.txt";

					File destination = FileStorage.getFile(true,
							thumbnailFile);
					FileOutputStream fo = new FileOutputStream(destination);
					stream.writeTo(fo);
					stream.flush();
					stream.close();
					fo.flush();
					fo.close();

					// The thumbnail path is recorded on the attachment, which is then added to the
					// map below.
					image.setInternalFile(true);
					image.setThumbnailFilePath(thumbnailFile);
					image.setSynced(true);
				} else if ("audio".equals(image.getType())) {
					// Audio is downloaded in full and a metadata file is built from the local
					// file.
					HttpRequest request = SyncApi.buildAttachmentRequest(
							profile, image.getId(), image.getPassword());
					boolean downloaded = request.saveToFile(true,
							image.getFilename());
					String f = FileStorage.getFile(true,
							image.getFilename()).getPath();
					long fileSize = AppFiles.getFileLength(f);

					String metadata;
					if ("video".equals(image.getType())) {
						metadata = new ImageVideoCaptureHelper(null, null)
								.buildVideoMetadata(f, fileSize, null);
					} else {
						metadata = new AudioAttachment().buildMetadata(f,
								fileSize, null);
					}

					String metaFilePath = "/" + profile.getId() + "/"
							+ survey.getId() + "/" + image.getId() + "meta.txt";

					FileStorage.copyFile(
							true, metaFilePath, metadata, false);

					image.setInternalFile(true);
					image.setMataFilePath(metaFilePath);

					// The metadata file is written even when the download failed. The attachment
					// is still kept out of the map and retried next sync.
					if (!downloaded) {
						continue;
					}
					image.setSynced(true);
				} else if ("video".equals(image.getType())) {
					// Video is not downloaded; an online URL is stored with a size of zero.
					String url = SyncApi.buildAttachmentUrl(profile,
							image.getId(), image.getPassword());
					image.setOnlineURL(url);
					image.setSynced(true);
					image.setFileSizeInBytes(0L);
				}
			} catch (Exception e) {
				// Any exception skips only this attachment, which stays out of the map.
				e.printStackTrace();
				continue;
			}
			// Unsupported types reach this line too, so they are stored without a download.
			imageHash.put(key, remoteHash.get(key));
			imageStore.saveAttachments(profile, survey, imageHash);
		}
	}

	/**
	 * Downloads a dataset into the profile's raw-data database and replaces its table. Datasets
	 * with any other node type go to fetchDatasetDirect. The request asks the server to execute
	 * the dataset named by the decoded original filename. Columns and the three manifest
	 * timestamps are read from the schema, and the rows from data. Returns true or throws, and the
	 * database and helper are closed in every case.
	 */
	private boolean downloadDataset(Resource resource, Profile profile, Resource currentResource) throws Exception {
		if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
			return fetchDatasetDirect(resource, profile);
		}
		
		RawDataOpenHelper rawDataOpenHelper = null;
		SQLiteDatabase db = null;
		
		try {
			HttpRequest request = new HttpRequest();
			String identityAlias = OpportunitiesManager.getInstance().getIdentityAlias(profile);
	
			String uri = String
					.format(Locale.US,
							"%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true",
							profile.getUrl(), identityAlias);
			// The dataset name is stored encoded in the original filename field and decoded before
			// use.
			String guid = resource.getOriginalFilename();
			guid = StringUtils.decode(guid);
	
			String jsonString = String
					.format(Locale.US,
							"{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}",
							guid);
	
			try {
				// The JSON request is URL-encoded as ISO-8859-1 and sent as the post form field.
				// If encoding fails, the unencoded JSON is sent.
				jsonString = "post=" + URLEncoder.encode(jsonString, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			request.setUrl(uri);
			request.setPost(jsonString);
			// The profile's cookie store carries its session to the server.
			request.setCookieStore(profile.getCookieStore());
			String response = request.execute();
	
			// A null body aborts with a connection error before the local table is touched.
			if (response == null) {
				throw new Exception("ERROR_NO_CONNECTION", HttpRequest.NO_CONNECTION_ERROR);
			}
	
			JSONObject jsonObject = new JSONObject(response)
					.getJSONObject("dataset");
			JSONArray array = jsonObject.getJSONObject("schema").getJSONArray(
					"columns");
	
			
			JSONObject manifestObj = jsonObject.getJSONObject("schema").getJSONObject("manifest");
			String lastDateModifiedSecurity = manifestObj.getString("LastDateTimeRawDataSetSecurityIsModified");
			String lastDateModifiedData = manifestObj.getString("LastDateTimeRawDataSetDataIsModified");
			String lastDateModifiedSchema = manifestObj.getString("LastDateTimeSchemaIsModified");
			
			ArrayList<RawDataSetColumn> columns = new ArrayList<RawDataSetColumn>();
			for (int x = 0; x < array.length(); x++) {
				JSONObject item = array.getJSONObject(x);
				columns.add(new RawDataSetColumn(Integer.valueOf(item.getInt("ColumnID")), item
						.getString("name"), item.getString("datatype")));
				
				// A column with RawDataSetFilteringTypeID 3 sets hasFiltering. syncResources uses
				// that flag to refresh the dataset when filtering applies.
				if(item.getInt("RawDataSetFilteringTypeID") == 3) {
					resource.setHasFiltering(true);
				}
			}
			rawDataOpenHelper = new RawDataOpenHelper(BaseApplication.getAppContext(), profile.getId());			
			db = rawDataOpenHelper.openWritable();
			// The drop, create and inserts run in one transaction, so the new table is committed
			// together at setTransactionSuccessful and endTransaction.
			db.beginTransaction();
			if (RawDataOpenHelper.tableExists(db, resource.getGuid())) {
				RawDataOpenHelper.dropTable(
						db, resource.getGuid());
			}
	
			RawDataOpenHelper.createTable(
					db, resource.getGuid(), columns);
	
			array = jsonObject.getJSONArray("data");
			int count = array.length();
			for (int x = 0; x < count; x++) {
				RawDataOpenHelper.insertRows(
						db, resource.getGuid(), columns,
						array.getJSONArray(x));
			}
	
			db.setTransactionSuccessful();
			db.endTransaction();
			// Timestamps are stored in ISO form, the same form syncResources compares against on
			// the next sync.
			resource.setLastDateTimeRawDataSetDataIsModified(DateFormats.toIsoDateTime(lastDateModifiedData));
			resource.setLastDateTimeRawDataSetSecurityIsModified(DateFormats.toIsoDateTime(lastDateModifiedSecurity));
			resource.setLastDateTimeSchemaIsModified(DateFormats.toIsoDateTime(lastDateModifiedSchema));
			// uploadDatasets passes the incoming resource here, so its timestamps also match after
			// the re-download and syncResources then sees no change.
			if(currentResource != null) {
				currentResource.setLastDateTimeRawDataSetDataIsModified(DateFormats.toIsoDateTime(lastDateModifiedData));
				currentResource.setLastDateTimeRawDataSetSecurityIsModified(DateFormats.toIsoDateTime(lastDateModifiedSecurity));
				currentResource.setLastDateTimeSchemaIsModified(DateFormats.toIsoDateTime(lastDateModifiedSchema));
			}
			
			resource.setColumns(columns);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}
			if (rawDataOpenHelper != null) {
				rawDataOpenHelper.close();
			}
		}
		return true;
	}

	/**
	 * Drops the local table of a removed dataset: raw-data tables here, relational tables through
	 * clearDatasetTable. Errors are printed and swallowed, so a removal never aborts the sync.
	 */
	private void syncDataset(Resource resource, Profile profile) {
		if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
			clearDatasetTable(resource, profile);
			return;
		}

		SQLiteDatabase db = null;
		RawDataOpenHelper rawDataOpenHelper = null;
		try {
			rawDataOpenHelper = new RawDataOpenHelper(BaseApplication.getAppContext(), profile.getId());
			db = rawDataOpenHelper.openWritable();
			RawDataOpenHelper.dropTable(db, resource.getGuid());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
			if (rawDataOpenHelper != null) {
				rawDataOpenHelper.close();
			}
		}
	}
	
	/**
	 * Drops the dataset's table from the relational database; errors are printed and swallowed.
	 */
	private void clearDatasetTable(Resource resource, Profile profile) {
		SQLiteDatabase db = null;
		RelDataOpenHelper relDataOpenHelper = null;
		try {
			relDataOpenHelper = new RelDataOpenHelper(BaseApplication.getAppContext(), profile.getId());
			db = relDataOpenHelper.openWritable();
			RelDataOpenHelper.dropTable(db, resource.getGuid());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
			if (relDataOpenHelper != null) {
				relDataOpenHelper.close();
			}
		}
	}

	/**
	 * Downloads a dataset into the relational database, with columns given by name only and rows
	 * inserted as JSON arrays. The old table is dropped right after a non-null response, before
	 * parsing. The table is created outside the transaction, and only the inserts are committed
	 * together. Returns true or throws.
	 */
	private boolean fetchDatasetDirect(Resource resource, Profile profile) throws Exception {

		RelDataOpenHelper relDataOpenHelper = null;
		SQLiteDatabase db = null;

		try {
			
			relDataOpenHelper = new RelDataOpenHelper(BaseApplication.getAppContext(), profile.getId());
			db = relDataOpenHelper.openWritable();
			
			HttpRequest request = new HttpRequest();
			String identityAlias = OpportunitiesManager.getInstance().getIdentityAlias(profile);
			
			String uri = String
					.format(Locale.US,
							"%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true",
							profile.getUrl(), identityAlias);
			String guid = resource.getOriginalFilename();
			guid = StringUtils.decode(guid);
	
			String jsonString = String
					.format(Locale.US,
							"{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}",
							guid);
	
			try {
				jsonString = "post=" + URLEncoder.encode(jsonString, "ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			request.setUrl(uri);
			request.setPost(jsonString);
			request.setCookieStore(profile.getCookieStore());
			String response = request.execute();
	
			if (response == null) {
				throw new Exception("ERROR_NO_CONNECTION", HttpRequest.NO_CONNECTION_ERROR);
			}
			
			if (RelDataOpenHelper.tableExists(db, resource.getGuid())) {
				RelDataOpenHelper.dropTable(
						db, resource.getGuid());
			}
	
			JSONObject jsonObject = new JSONObject(response)
					.getJSONObject("dataset");
			JSONArray array = jsonObject.getJSONObject("schema").getJSONArray(
					"columns");
	
			ArrayList<String> columns = new ArrayList<String>();

			for (int x = 0; x < array.length(); x++) {
				columns.add(array.getJSONObject(x).getString("name"));
			}
			
			RelDataOpenHelper.createTable(
					db, resource.getGuid(), columns);
			// Only the row inserts are inside the transaction.
			db.beginTransaction();
			
			array = jsonObject.getJSONArray("data");
			int count = array.length();
			for (int x = 0; x < count; x++) {
				RelDataOpenHelper.insertJsonRow(
						db, resource.getGuid(), 
						array.getJSONArray(x));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}
			if (relDataOpenHelper != null) {
				relDataOpenHelper.close();
			}
		}
		return true;
	}
	
	/**
	 * Syncs the job-board profile's account list instead of an inbox. An empty or null reply is an
	 * internal error, and the authentication marker gives the plain authentication error.
	 * Otherwise the parsed list updates the identity alias and the stored profiles.
	 */
	private void syncCurrentProfile() throws Exception{
		Profile profile = ProfileManager.getInstance().getLoggedInMajProfile();
		
		if(profile == null){
			return; 
		}
		
		String resultData = SyncApi.fetchDefaultMspList(profile);

		if (resultData == null || "".equals(resultData)) {
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
		}

		if (resultData.indexOf("authenticationFailure") > -1) {
			throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
		}

		ProfileList profileList = ProfileList.parse(resultData);
		
		ProfileManager.getInstance().updateIdentityAlias(profileList.getIdentityAlias());
		
		ArrayList<MspEntry> profileArray = profileList.getProfiles();

		// Profiles added here are appended to the manager's list, which the loop in runSync may
		// reach later in the same run.
		ProfileManager.getInstance().syncProfiles(profileArray);
	}
	
	/**
	 * Refreshes the locally stored rules script when the server's manifest changes. The manifest
	 * must contain the expected manifest marker and differ from the stored copy. The script is
	 * downloaded next, and both files are written only when it is non-empty. A failed script fetch
	 * therefore leaves the old manifest, and the check repeats next run.
	 */
	private void updateRules() {

		HttpRequest rulesRequestManifest = new HttpRequest();
		rulesRequestManifest.setUrl("https://rules.example/open/data.asp?post=%7B%22action%22%3A%22getdata%22%2C%22JSONPath%22%3A%22dataset.data.result%22%2C%22dataset%22%3A%7B%22datasetname%22%3A%22%2FApps%2FSM%2FSurvey%2FGetRulesAndEvents_2JSEscaped%22%7D%2C%22parameters%22%3A%5B%7B%22name%22%3A%22SecurityObjectUserID%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22MiscSettings%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22ScriptName%22%2C%22value%22%3A%22SkipsAndTriggers2Execute_manifest.js%22%7D%5D%7D");
		String newManifest = rulesRequestManifest.fetch();

		// An empty or null manifest ends the check without touching local files.
		if (newManifest != null && !"".equals(newManifest)) {
			newManifest = StringUtils.percentDecode(newManifest.trim());

			String expectedString = "\"manifest\": \"" + "SkipsAndTriggers2Execute_manifest.js" + "\"";
			if (newManifest.indexOf(expectedString) == -1 ) {
				return;
			}

			String currentManifest = AppFiles.readFileText(BaseApplication.getPathSeparator() + "SkipsAndTriggers2Execute_manifest.js");

			if (newManifest.equals(currentManifest) == true) {
				return;
			}

			HttpRequest rulesRequestJs = new HttpRequest();
			rulesRequestJs.setUrl("https://rules.example/mobiaudit/SkipsAndTriggers2Execute.js");
			String js = rulesRequestJs.fetch();

			if (js != null && !"".equals(js)) {
				AppFiles.writeFile(BaseApplication.getPathSeparator()  + "SkipsAndTriggers2Execute.js",
						js, false);
				// The manifest is written after the script, so a stored manifest always comes
				// after its script.
				AppFiles.writeFile(BaseApplication.getPathSeparator()  + "SkipsAndTriggers2Execute_manifest.js",
						newManifest, false);
			}
		}
	}
	
	/**
	 * Sends local edits of raw-data datasets to the server before syncResources replaces their
	 * tables. A dataset with no exported changes is skipped. After a successful upload, inserted
	 * rows are cleared and the dataset is downloaded again with the incoming resource passed in,
	 * so its timestamps match. A failed upload throws and aborts the profile.
	 */
	private void uploadDatasets(Profile profile, Inbox currentInbox, Inbox incomingInbox) 
			throws Exception{
		
		RawDataOpenHelper rawDataOpenHelper = new RawDataOpenHelper(BaseApplication.getAppContext(),
				profile.getId());
		
		ResourceTableStore resourceTableStore = new ResourceTableStore(rawDataOpenHelper);

		for (Resource resource : currentInbox.getResources()) {

			// Only datasets with the fixed node-type GUID have exportable changes; relational
			// datasets are skipped.
			if ("dataset".equals(resource.getContentType()) && "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
				
				String xml;
				try {
					xml = resourceTableStore.exportChanges(resource);
				} catch (Exception e) {
					ActivityLog.log(profile.getId(), "", "ERROR DBR", "Error getting dataset changes:  " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
					e.printStackTrace();
					throw e;
				}

				// A null export means nothing changed locally.
				if (xml == null) {
					continue;
				}
				Resource foundItem = null;
				// The server copy is found by GUID in the incoming inbox, and its metadata is
				// updated by the re-download.
				for (Resource found : incomingInbox.getResources()) {
					if (resource.getGuid().equals(found.getGuid())) {
						foundItem = found;
						break;
					}
				}

				if (foundItem != null) {
					String columnSignature = resourceTableStore.getColumnSignature(resource);
					String identityAlias = OpportunitiesManager.getInstance().getIdentityAlias(profile);
					boolean status = SyncApi.uploadDatasetChanges(profile,
							identityAlias, resource.getGuid(), 2,
							columnSignature, xml);

					if (status == false) {
						throw new Exception("ERROR_ERROR_DETASET_SYNC", HttpRequest.NO_CONNECTION_ERROR);
					} else {
						// Inserted rows are deleted only after the server accepted them, so failed
						// uploads are sent again.
						resourceTableStore.deleteInserted(resource);
					}

					downloadDataset(resource, profile, foundItem);
					saveInbox(profile);
				} else {
					// If the server no longer lists the dataset, the changes are written to the
					// activity log and not sent.
					ActivityLog.log(profile.getId(), "",
							"ERROR DBR",
							"DB Resource missing on the server. Data not sent: " + xml);
				}
			}
		}	

	}

	/**
	 * Has no body; runSync calls it once per profile after the inbox was fetched.
	 */
	private void onProfileSynced(Profile profile) {

	}
	
	/**
	 * Asks the server for quota data newer than the stored version and imports the reply into the
	 * profile's quota database.
	 */
	private void syncQuotas(Profile profile) {
		QuotaDatabase quotaDatabase = QuotaSourceRegistry.getInstance().getQuotaSource(profile.getId());
		String quotaXml = SyncApi.fetchQuotas(profile, quotaDatabase.readVersion());
		
		new QuotaSyncer(profile, quotaDatabase).importResponse(quotaXml);
	}

	/**
	 * Builds the inbox of an OAuth profile from entity records. It fetches work allocations, then
	 * the survey forms and locations they refer to. It creates a generation 3 proto for each form
	 * not yet stored, and a survey for each allocation from allocation and location fields.
	 * Surveys already present keep their status and submitting flag; new ones get an empty survey
	 * file.
	 */
	private void syncOAuthProfile(Profile profile){
		SyncStatus result = new SyncStatus();
		result.setLine1(localize("R.string.sync_getting_inbox"));
		result.setLine2("");
		publishProgress(result);

		List<SyncRecord> workAllocations = EntityQueries.getWorkAllocations(EntityQueries.fetchAccessToken(profile.getId()), profile);
		HashSet<String> surveyFormNaturalKeys = new HashSet<>();
		HashSet<String> locationsNaturalKeys = new HashSet<>();

		// Natural keys are collected in sets, so each form and location is queried once however
		// many allocations share it.
		for (SyncRecord rec : workAllocations) {
			surveyFormNaturalKeys.add(rec.getNaturalKey("SurveyForm"));
			locationsNaturalKeys.add(rec.getNaturalKey("Location"));
		}

		Map<String, SyncRecord> surveyForms = EntityQueries.getSurveyForms(EntityQueries.fetchAccessToken(profile.getId()), profile, surveyFormNaturalKeys.toArray(new String[0]));
		String accessToken = EntityQueries.fetchAccessToken(profile.getId());
		Map<String, SyncRecord> locations = EntityQueries.getLocations(accessToken, profile, locationsNaturalKeys.toArray(new String[0]));
		HashSet<String> clientNaturalKeys = new HashSet<>();

		for(SyncRecord locationRecord: locations.values()) {
			clientNaturalKeys.add(locationRecord.getNaturalKey("Client"));
		}

		Inbox currentInbox = surveyStore.getInbox(profile.getId());
		HashMap<String, Proto> protos = currentInbox.getProtoById();

		for(SyncRecord surveyFormRecord: surveyForms.values()) {
			// Only forms without a stored proto are fetched; existing protos are not refreshed
			// here.
			if(protos.containsKey(surveyFormRecord.getId()) == false) {
				protos.remove(surveyFormRecord.getId());
				Proto proto = new Proto();
				proto.setProtoSurveyID(surveyFormRecord.getId());
				proto.setProtoSurveyVersion(surveyFormRecord.getNaturalKey("Form"));
				// The form's natural key is both the proto version and the key used to query its
				// fields.
				proto.setGenerationVersion("3");
				saveProtoFile(accessToken, profile, surveyFormRecord.getNaturalKey("Form"), proto);
				protos.put(surveyFormRecord.getId(), proto);
			}
		}

		currentInbox.setProtos(protos);
		saveInbox(profile);
		// The working map is taken after the protos are saved, so the surveys below are merged
		// over the current inbox's surveys.
		surveysByServerId = currentInbox.getSurveysByServerSurveyId();

		for(SyncRecord rec: workAllocations){
			Survey survey = surveysByServerId.get(rec.getId());

			SyncRecord location = locations.get(rec.getNaturalKey("Location"));

			new com.google.gson.Gson();

			// A new Survey object is built for every allocation, whether or not one exists, and
			// replaces the stored one in the map.
			Survey newSurvey = new Survey();
			newSurvey.id = rec.getId();
			newSurvey.name = rec.getDisplayName("SurveyForm");
			newSurvey.protoId = rec.getNaturalKey("SurveyForm");
			newSurvey.payRate = rec.getString("PayRate");
			newSurvey.payCurrency = rec.getDisplayName("PayCurrency");

			// A due date is taken as 23:59 local time on that day. dueInMinutes is the whole
			// minutes from now, negative once past; for example, a due time 90.5 minutes ahead
			// gives 90.
			String dueDate = rec.getString("DueDate");
			if(dueDate != null && !dueDate.equals("")) {
				newSurvey.dueLocal = dueDate + "T23:59:00.000";
				Date d = DateFormats.parseIsoLocal(newSurvey.dueLocal);
				if(d != null) {
					newSurvey.dueUtc = DateFormats.formatIsoUtc(d);
					newSurvey.dueInMinutes = "" + ((d.getTime() - new Date().getTime()) / 60000);
				}
			}

			newSurvey.packageID = rec.getReferenceCode("PackageID");

			// Flags are stored as the strings 1 and 0, taken from display names Yes and Can
			// Decline.
			boolean canDecline = "Can Decline".equals(rec.getDisplayName("DeclineMode"));
			String isTemplate = "0";
			newSurvey.isNotDecline = canDecline ? "0" : "1";
			newSurvey.isReturnedToShopper = "Yes".equals(rec.getDisplayName("IsReturnedToShopper")) ? "1" : "0"; 
			boolean isAcceptanceRequired = "Yes".equals(rec.getDisplayName("IsAcceptanceRequired"));
			boolean isAccepted = "Yes".equals(rec.getDisplayName("IsAccepted"));
			// Acceptance is flagged only when it is required and not yet given.
			newSurvey.acceptanceRequired = isAcceptanceRequired && !isAccepted  ? "1" : "0"; 
			newSurvey.allowSendIncomplete = "Yes".equals(rec.getDisplayName("IsAllowIncomplete")) ? "1" : "0"; 
			newSurvey.inboxVisibility = "Yes".equals(rec.getDisplayName("IsVisibleInInbox")) ? "1" : "0";

			String plannedStartDate = rec.getString("StartDate");

			if(plannedStartDate != null && !plannedStartDate.equals("")) {
				// Start dates are taken as local midnight, and scheduled dates as 11:59:59.
				newSurvey.startLocal = plannedStartDate + "T00:00:00.000";
				Date pSD = DateFormats.parseIsoLocal(newSurvey.startLocal);
				if(pSD != null) {
					newSurvey.startUtc = DateFormats.formatIsoUtc(pSD);
				}
			}

			String scheduledDate = rec.getString("ScheduledDate");

			if (scheduledDate != null && !scheduledDate.equals("")) {
				newSurvey.plannedDate = scheduledDate + "T11:59:59.000";
			}

			if ("Yes".equals(rec.getDisplayName("IsReplicable"))) {
				isTemplate = "1";
			}
			newSurvey.isTemplateField = isTemplate;

			// A point is built only when both coordinates exist, with longitude first as in the
			// WKT POINT form.
			String latitude = location.getString("Latitude"); 
			String longitude = location.getString("Longitude");

			if(latitude != null && longitude != null) {
				newSurvey.setGeography("POINT (" + longitude + " " + latitude + ")");
			}

			newSurvey.state = location.getReferenceCode("StateRegion");
			newSurvey.setAccuracy(location.getString("GeocodeAcquired"));
			newSurvey.locationName = location.getString("Name");
			newSurvey.locid = location.getString("StoreID");
			newSurvey.country = location.getDisplayName("Country");
			newSurvey.address2 = location.getString("Address2");
			newSurvey.zip = location.getString("PostalCode");
			newSurvey.address = location.getString("Address"); 
			newSurvey.setLocationLogo(location.getString("LocationPhotoURL"));
			newSurvey.setMystLocationID(location.getId());
			newSurvey.setGenerationVersion("3");
			newSurvey.stat = "incomplete";
			newSurvey.setCertIDsCSV("");

			// An existing survey keeps its local status and submitting state; every other field
			// comes from the server records.
			if (survey != null) {
				newSurvey.stat = survey.stat;
				newSurvey.submitting = survey.submitting;
			} else {
				// A new survey gets an empty survey file, so later reads find one.
				StorageFiles.writeSurvey(profile.getId(), rec.getId(), "");
			}
			surveysByServerId.put(rec.getId(), newSurvey);
		}
		
		currentInbox.setSurveys(surveysByServerId);
		saveInbox(profile);

		workAllocations.toString();
	}

	/**
	 * Queries the form fields for the given form version and stores the returned XML as the proto
	 * file under the proto's survey id. A fresh access token is fetched for the query.
	 */
	private static void saveProtoFile(String accessToken, Profile profile, String version, Proto proto) {
		String xml = EntityQueries.queryFormFields(EntityQueries.fetchAccessToken(profile.getId()), profile, version);
		StorageFiles.writeProto(profile.getId(), proto.getProtoSurveyID(), xml);
	}

	/**
	 * Downloads a proto into its storage path with encryption turned on and returns whether the
	 * file was saved.
	 */
	private boolean downloadProto(Profile profile, Proto proto) {
		HttpRequest request = SyncApi.buildProtoSurveyRequest(profile, proto.getProtoSurveyID(), proto.getGenerationVersion());
		String path = StorageFiles.protoFilePath(profile, proto);
		request.setEncrypted(true);
		return request.saveToFile(path);
	}

	// true when any incoming survey has a location that no current survey has
	private boolean hasNewLocations(Survey[] currentSurveys, ArrayList<Survey> incomingSurveys) {
		HashSet<String> locationIds = new HashSet<String>();
		for (Survey survey : currentSurveys) {
			locationIds.add(survey.getLocid());
		}
		int size = incomingSurveys.size();
		for (int i = 0; i < size; i++) {
			if (!locationIds.contains(incomingSurveys.get(i).getLocid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs when the device clock differs from the server time in the inbox details by more than
	 * five minutes in either direction, and optionally shows an alert. The difference is device
	 * minus server; for example, device 10:07 and server 10:00 give 420000 ms, which is above
	 * 300000. Missing or unparseable server time skips the check.
	 */
	private void checkClockSkew(Profile profile, Inbox inbox, boolean showAlert) {
		if (inbox == null || inbox.getInboxDetails() == null
				|| inbox.getInboxDetails().currentTime == null) {
			return;
		}

		Date serverDateTime = DateFormats.parseIsoZulu(inbox.getInboxDetails().currentTime);

		if (serverDateTime == null) {
			return;
		}

		long difference = new Date().getTime() - serverDateTime.getTime();

		// Five minutes millis
		long fiveMinutes = 5 * 60 * 1000;
		if (difference > fiveMinutes || difference < -fiveMinutes) {
			// The alert is shown only when asked for, and the log records whether it appeared.
			boolean dialogShown = showAlert ? showDateAlert() : false;
			
			ActivityLog.log(profile.getId(), "0",
					"DT INACC","Inaccurate date time, offset: "+difference+", alert: "+dialogShown);
		}
	}

	/**
	 * Returns true only when an activity exists and the dialog call did not throw.
	 */
	private boolean showDateAlert() {
        if (SyncManager.getInstance().getActivity() != null) {
        	try {
				SyncManager.getInstance().getActivity().showDateAlertDialog();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }

		return false;
	}

	/**
	 * Registers the device for push notifications for an active profile when notifications are
	 * enabled and the inbox preference is on, which it is by default. It does nothing when the id
	 * is empty or already stored on the profile. The id is stored and profiles saved only after
	 * the server replied. Every exception is caught.
	 */
	private void registerForNotifications(Profile profile) {
		if (BaseApplication.pushNotificationsEnabled && profile.getActive()) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
			try {
				if (preferences.getBoolean("pref_inbox_notifications", true)) {
					String registrationId = MobiAudit.getRegistrationId(BaseApplication.getAppContext());
					if (registrationId != null && !"".equals(registrationId)) {
						if (registrationId.equals(profile.getGCMRegistrationId())) {
							return;
						}
						SyncStatus status = new SyncStatus();
						status.setLine1(localize("R.string.sync_subscribing_for_notifications"));
						status.setLine2("");
						publishProgress(status);
						String result = SyncApi.registerNotification(profile, registrationId);
						if (result == null) {
							return;
						}
						profile.setGCMRegistrationId(registrationId);
						ProfileManager.getInstance().saveProfiles();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches a survey's data and writes it locally, then syncs its attachments and location logo.
	 * Closed surveys are not downloaded. A null reply throws a connection error.
	 */
	private void downloadSurvey(Profile profile, Survey survey) throws Exception {
		if (survey.isClosed()) {
			return;
		}
		String data = SyncApi.fetchSurveyXml(profile, survey.getServerID(), survey.getGenerationVersion());
		if (data == null) {
			throw new Exception("ERROR_NO_CONNECTION", HttpRequest.NO_CONNECTION_ERROR);
		}
		int idx;
		// generation 3 responses carry survey data and view state joined by a separator
		if ("3".equals(survey.getGenerationVersion())
				&& (idx = data.indexOf("vsssb0b75eb7-82fe-4f2d-b05c-e466f3f12df0vsss")) >= 0) {
			// 44 is the length of the separator, so the view state starts right after it. Without
			// a separator, generation 3 data is stored whole as survey data.
			StorageFiles.writeSurvey(profile.getId(), survey.getId(), data.substring(0, idx));
			StorageFiles.writeViewState(profile.getId(), survey.getId(), data.substring(idx + 44), profile.isEncrytedFileFormatV2());
		} else {
			StorageFiles.writeSurvey(profile.getId(), survey.getId(), data);
		}
		// A positive image count downloads attachments. Zero clears hasAttachments and deletes all
		// local attachment files.
		if (survey.getImageCount() > 0) {
			downloadAttachments(profile, survey);
		} else {
			survey.setHasAttachments(false);
			syncAttachments(profile, survey);
		}
		downloadLogo(profile, survey.getLocationLogoUnescaped());
		survey.initLocationLogoLocalURL();
	}

	/**
	 * Posts the local survey, then carries its custom properties and work onto the remote copy. A
	 * post that worked is followed by a download of the server version, stored under its server
	 * id. A deactivated survey has its local files deleted and is removed from the working map.
	 * Exceptions from the post propagate before any of this runs.
	 */
	private void postAndRefreshSurvey(Profile profile, Survey localSurvey, Survey remoteSurvey,
			boolean shouldSubmitOnCompleted, boolean survChunk) throws Exception {
		boolean posted = postSurvey(profile, localSurvey, remoteSurvey, shouldSubmitOnCompleted, survChunk);
		remoteSurvey.setCustomProperties(localSurvey.getCustomProperties());
		remoteSurvey.setInstanceCustomProperties(localSurvey.getInstanceCustomProperties());
		remoteSurvey.setWork(localSurvey.getWork());
		if (posted) {
			downloadSurvey(profile, remoteSurvey);
			surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
		} else {
			localSurvey.deleteSurveyFiles();
			surveysByServerId.remove(localSurvey.getServerID());
		}
	}

	/**
	 * Downloads a location logo once. A relative URL is prefixed with the profile's base URL, and
	 * an existing file is not downloaded again. Errors are printed and swallowed.
	 */
	private void downloadLogo(Profile profile, String url) {
		try {
			if (url != null && !url.trim().equals("")) {
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = profile.getUrl() + url;
				}
				String fileName = StorageFiles.inboxLogoPath(url);
				if (!new File(AppFiles.getFilesDir(), fileName).exists()) {
					SyncApi.buildThumbnailRequest(profile, url).saveToFile(fileName);
				}
			}
		} catch (Exception e) {
			profile.getProfileStringInbox();
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected Boolean doInBackground(Void... params) {

		return runSync();
	}
	
	/**
	 * Runs the whole pass. It prepares the gate, wake lock and rules, orders the profiles, and
	 * syncs each profile in turn, with every failure caught per profile. The wake lock is released
	 * after the last profile.
	 */
	@SuppressWarnings("unchecked")
	private Boolean runSync() {
		if (gate == null) {
			gate = new SyncOptions();
		}
		acquireWakeLock();
		// Rules are updated only when no survey key is set on the manager.
		if (SyncManager.getInstance().getSyncKey() == null) {
			updateRules();
		}

		ArrayList<Profile> profiles = profileManager.getProfiles();
		Profile majProfile = profileManager.getLoggedInMajProfile();
		// The job-board profile is moved to index 0, so it runs first and is the one checked for
		// clock skew and language.
		if (majProfile != null) {
			profiles.remove(majProfile);
			profiles.add(0, majProfile);
		}
		// With the gate enabled, the list shrinks to the active profile alone, if one exists.
		if (gate.isEnabled()) {
			Profile activeProfile = profileManager.getActiveProfile();
			if (activeProfile != null) {
				profiles = new ArrayList<Profile>();
				profiles.add(activeProfile);
			}
		}
		syncOnboarding();

		// The account's MSP profiles, added by the job-board account's turn, sync in this run too.
		for (int i = 0; i < profiles.size(); i++) {
			Profile profile = profiles.get(i);
			SyncStatus result = new SyncStatus(localize("R.string.sync_profile") + "<br/><font color='#9F9F9F' size='14sp'>"
					+ profile.getProfileStringSync() + "</font>");
			result.setLine1("");
			result.setLine2("");
			publishProgress(result);

			// OAuth profiles skip the rest of the loop body, and their failures are reported only
			// for the active profile.
			if (profile.isOAuth()) {
				try {
					syncOAuthProfile(profile);
				} catch (Exception e) {
					e.printStackTrace();
					if (profile.getActive()) {
						SyncManager.getInstance().activeSurveyKey = null;
						reportSyncFailure(profile, e);
					}
				}
				continue;
			}

			// Notification registration and log upload happen even when the profile has no local
			// inbox.
			registerForNotifications(profile);
			uploadLogs(profile, profile.getId());
			Inbox currectInbox = surveyStore.getInbox(profile.getId());
			if (currectInbox == null) {
				continue;
			}
			// Reset so a failure handler for this profile does not use the map of the profile
			// before it.
			this.surveysByServerId = null;
			result = new SyncStatus();
			result.setLine1(localize("R.string.sync_getting_inbox"));
			result.setLine2("");
			publishProgress(result);

			Inbox incomingInbox = null;
			try {
				// Job-board profiles only sync their account list. continue also skips the log
				// upload at the end of the loop body.
				if (profile.isMAJ() || profile.isMAJLogedOut()) {
					syncCurrentProfile();
					continue;
				}
				// Discarded surveys are deleted on the server first, so the fetched inbox no
				// longer lists them.
				sendDiscardedSurveys(profile);
				incomingInbox = fetchInbox(profile);

				if (SyncManager.getInstance().getActivity() != null) {
					BlockNotices.showSyncBlocks(SyncManager.getInstance().getActivity(), profile, incomingInbox);
				}
				currectInbox.blocks = incomingInbox.blocks;
				// Recreated surveys have new server ids, so the inbox is fetched again to include
				// them.
				if (recoverMissingSurveys(currectInbox, incomingInbox)) {
					incomingInbox = fetchInbox(profile);
				}
				// Only the first profile in the list may show the clock alert.
				checkClockSkew(profile, incomingInbox, i == 0);
				// The app language follows the inbox only when the user has not overridden it and
				// the first profile is active.
				if (!BaseApplication.isLanguageOverridden()) {
					if (profile.getActive() && i == 0) {
						LanguageSettings.getInstance().setLanguage(incomingInbox.getInboxDetails().language);
						BaseApplication.getInstance().reloadLanguage();
					}
				}
				profile.isFirstSync = false;
				onProfileSynced(profile);

				// drop local surveys the server no longer lists, except the one being edited
				Set<String> removedServerIds = currectInbox.getSurveyServerIds();
				removedServerIds.removeAll(incomingInbox.getSurveyIds());
				HashMap<String, Survey> currentSurveysByServerId = currectInbox.getSurveysByServerSurveyId();
				String editingProtoId = null;
				for (String serverId : removedServerIds) {
					Survey survey = currentSurveysByServerId.get(serverId);
					if ((survey.getProfile().getId() + survey.getId()).equals(SyncManager.getInstance().getSyncKey())) {
						editingProtoId = survey.getProtoId();
						continue;
					}
					if (survey.isTemp()) {
						continue;
					}
					survey.deleteSurveyFiles();
					currectInbox.surveys.remove(survey);
				}

				// Protos the server dropped are deleted unless a remaining survey or the edited
				// survey still uses them.
				HashSet<String> usedProtoIds = new HashSet<String>();
				for (Survey survey : currectInbox.surveys) {
					usedProtoIds.add(survey.protoId);
				}
				Set<String> removedProtoIds = currectInbox.getProtoIds();
				removedProtoIds.removeAll(incomingInbox.getProtoIds());
				HashMap<String, Proto> oldProtoById = currectInbox.getProtoById();
				for (String protoId : removedProtoIds) {
					if (protoId.equals(editingProtoId)) {
						continue;
					}
					if (usedProtoIds.contains(protoId)) {
						continue;
					}
					StorageFiles.deleteProto(profile, protoId);
					currectInbox.protos.remove(oldProtoById.get(protoId));
				}

				// Both flags are true only for the exact string True.
				currectInbox.setQuotasSupport("True".equals(incomingInbox.inboxDetails.quotasSupport));
				currectInbox.setShouldCheckIfAfterStartDate("True".equals(incomingInbox.getInboxDetails().shouldCheckIfAfterStartDate));
				saveInbox(profile);

				// Protos of closed incoming surveys are not downloaded.
				HashSet<String> closedProtoIds = new HashSet<String>();
				for (Survey survey : incomingInbox.surveys) {
					if (survey.isClosed()) {
						closedProtoIds.add(survey.getProtoId());
					}
				}

				// A missing inbox detail or a null or different language counts as a change, which
				// forces every proto to download again.
				boolean languageChanged;
				if (currectInbox.inboxDetails != null) {
					languageChanged = !(currectInbox.inboxDetails.language != null
							&& currectInbox.inboxDetails.language.equals(incomingInbox.inboxDetails.language));
				} else {
					languageChanged = true;
				}

				HashMap<String, Proto> protoById = currectInbox.getProtoById();
				// A trailing null proto is removed; nulls in other positions are skipped in the
				// loop.
				if (incomingInbox.protos.size() > 0) {
					if (incomingInbox.protos.get(incomingInbox.protos.size() - 1) == null) {
						incomingInbox.protos.remove(incomingInbox.protos.size() - 1);
					}
				}
				int protoCount = incomingInbox.protos.size();
				for (int p = 0; p < protoCount; p++) {
					if (incomingInbox.protos.get(p) == null) {
						continue;
					}
					SyncStatus status = new SyncStatus();
					status.setLine1(localize("R.string.sync_getting_forms"));
					String progressFormat = localize("R.string.sync_n_of_n");
					status.setLine2(String.format(progressFormat, Integer.valueOf(p + 1), Integer.valueOf(protoCount)));
					status.setCurrentProgress(Long.valueOf(p));
					status.setTotalProgress(Long.valueOf(protoCount));
					publishProgress(status);

					String protoSurveyID = incomingInbox.protos.get(p).getProtoSurveyID();
					Proto proto = incomingInbox.protos.get(p);
					// A proto is downloaded when it is new or its version, generation or the
					// language changed, unless a closed survey uses it. The old entry is removed
					// first, so a failed download leaves no stale entry.
					if ((protoById.size() == 0
							|| !protoById.containsKey(protoSurveyID)
							|| !protoById.get(protoSurveyID).getProtoSurveyVersion().equals(proto.getProtoSurveyVersion())
							|| languageChanged
							|| !protoById.get(protoSurveyID).getGenerationVersion().equals(proto.getGenerationVersion()))
							&& !closedProtoIds.contains(proto.getProtoSurveyID())) {
						protoById.remove(protoSurveyID);
						if (!downloadProto(profile, proto)) {
							ActivityLog.log(profile.getId(), "", "ERROR DP",
									"Error downloading proto: " + proto.getProtoSurveyID());
							// One failed proto download aborts the profile's sync.
							throw new Exception("ERROR_INTERNAL_SERVER_ERROR", HttpRequest.NO_CONNECTION_ERROR);
						}
						protoById.put(protoSurveyID, proto);
					}
				}

				currectInbox.setProtos(protoById);
				// The inbox details are replaced by the server's and stamped with the current
				// version code before saving.
				currectInbox.setInboxDetails(incomingInbox.getInboxDetails());
				currectInbox.getInboxDetails().versionAtSync = BaseApplication.getVersionCode();
				if (SyncManager.getInstance().getActivity() != null) {
					if (currectInbox.getInboxDetails().versionCheckResult != null
							&& !"".equals(currectInbox.getInboxDetails().versionCheckResult)) {
						SyncManager.getInstance().getActivity().showVersionCheckResult(profile,
								currectInbox.getInboxDetails().versionCheckResult,
								StringUtils.decode(currectInbox.getInboxDetails().versionCheckMessage));
					}
				}
				saveInbox(profile);

				result = new SyncStatus();
				result.setLine1(localize("R.string.sync_getting_resource_data"));
				result.setLine2("");
				publishProgress(result);
				// Local dataset edits are uploaded before syncResources, which would otherwise
				// replace those tables.
				uploadDatasets(profile, currectInbox, incomingInbox);
				this.surveysByServerId = currectInbox.getSurveysByServerSurveyId();
				// The canUseFiltering argument is true only when an incoming survey has a location
				// id that no local survey has.
				syncResources(profile, currectInbox, incomingInbox,
						hasNewLocations(this.surveysByServerId.values().toArray(new Survey[0]), incomingInbox.surveys));

				int surveyCount = incomingInbox.surveys.size();
				for (int n = 0; n < surveyCount; n++) {
					Survey survey = incomingInbox.surveys.get(n);
					if (survey == null) {
						continue;
					}
					// In forced mode, surveys named in the filter are skipped.
					if (forced && surveyIdFilter.contains(survey.getId())) {
						continue;
					}
					String surveyKey = profile.getId() + survey.getId();
					// The key is set before each survey so other code can see which one is
					// syncing. It is cleared after the loop or in the failure handler.
					SyncManager.getInstance().activeSurveyKey = surveyKey;
					// the survey currently open in the editor is left alone
					if (surveyKey.equals(SyncManager.getInstance().getSyncKey())) {
						continue;
					}
					Survey localSurvey = this.surveysByServerId.get(survey.getId());
					// Surveys marked load-predefined-only are left as they are in the working map.
					if (localSurvey != null && localSurvey.isLoadPredefinedOnly()) {
						continue;
					}
					if (localSurvey != null) {
						// A survey that was temp keeps its local id and server id, so it stays
						// under the same key.
						if (localSurvey.wasTemp()) {
							survey.setId(localSurvey.id);
							survey.setServerID(localSurvey.getServerID());
						}
						if (localSurvey.getTimestamp() != null) {
							survey.setTimestamp(localSurvey.getTimestamp());
						}
						survey.setMoreVisible(localSurvey.isMoreVisible());
						// On a proto mismatch, a saved or synced non-template survey keeps its
						// local proto, since its data was built on it. Otherwise the local survey
						// takes the server's proto.
						if (!localSurvey.protoId.equals(survey.protoId)) {
							boolean template = localSurvey.isTemplate();
							if (!template && (localSurvey.saved || localSurvey.sync)) {
								survey.protoId = localSurvey.protoId;
							} else {
								localSurvey.protoId = survey.protoId;
							}
						}
					}

					SyncStatus status = new SyncStatus();
					status.setLine1(localize("R.string.sync_getting_survey"));
					status.setLine2(String.format(localize("R.string.sync_n_of_n"),
							Integer.valueOf(n + 1), Integer.valueOf(surveyCount)));
					status.setCurrentProgress(Long.valueOf(n));
					status.setTotalProgress(Long.valueOf(surveyCount));
					publishProgress(status);

					if (localSurvey != null) {
						survey.setWarnings(localSurvey.getWarnings());
					}

					// Surveys with no local copy are downloaded and added.
					if (localSurvey == null) {
						downloadSurvey(profile, survey);
						this.surveysByServerId.put(survey.getServerID(), survey);
						continue;
					}

					// A survey closed locally but open on the server is downloaded again.
					if (localSurvey.isClosed() && !survey.isClosed()) {
						downloadSurvey(profile, survey);
						if (localSurvey.wasTemp()) {
							survey.copyWasTempAtributesFrom(localSurvey);
						}
						this.surveysByServerId.put(survey.getServerID(), survey);
						continue;
					}

					// Same version and generation on both sides: a saved local survey is posted,
					// or finalized when forced. A grayed one is downloaded again. Any other is
					// updated in place from the server's metadata, and its logo is downloaded only
					// if the logo changed.
					if (localSurvey.versionid.equals(survey.versionid)
							&& localSurvey.getGenerationVersion().equals(survey.getGenerationVersion())) {
						if (localSurvey.saved) {
							status = new SyncStatus();
							status.setLine1(localize("R.string.sync_posting_survey"));
							publishProgress(status);
							if (!forced) {
								try {
									postAndRefreshSurvey(profile, localSurvey, survey, false, false);
								} catch (ServerException e) {
									// already reported while posting
								} catch (RuntimeException e) {
									// Only a RuntimeException caused by StreamCorruptedException
									// is reported and skipped; any other exception aborts the
									// profile.
									if (!(e.getCause() instanceof StreamCorruptedException)) {
										throw e;
									}
									reportSyncError(profile, profile.getProfileStringSyncError());
									logSyncError(profile,
											"Corrupted Survey! Survey data can't be sent to the server: "
													+ localSurvey.getId() + " " + localSurvey.getServerID(), e);
								}
								continue;
							}
							finalizeSurvey(profile, localSurvey, survey);
							this.surveysByServerId.put(survey.getServerID(), survey);
							continue;
						}
						if (localSurvey.grayed) {
							downloadSurvey(profile, survey);
							this.surveysByServerId.put(survey.getServerID(), survey);
							continue;
						}
						localSurvey.UpdateWithRemoteOnSync(survey);
						this.surveysByServerId.put(survey.getServerID(), localSurvey);
						if (!org.apache.commons.lang3.StringUtils.equals(localSurvey.getLocationLogoUnescaped(), survey.getLocationLogoUnescaped())) {
							localSurvey.setLocationLogo(survey.getLocationLogo());
							downloadLogo(profile, survey.getLocationLogoUnescaped());
						}
						continue;
					}

					// The version differs and there are no local changes, so the server copy
					// replaces the local one.
					if (!localSurvey.saved) {
						downloadSurvey(profile, survey);
						if (localSurvey.wasTemp()) {
							survey.copyWasTempAtributesFrom(localSurvey);
						}
						this.surveysByServerId.put(survey.getServerID(), survey);
						continue;
					}

					// both sides changed: ask the user which version wins
					BaseApplication.setCurrentSurveyId((Integer) null);
					// Forced runs skip the prompt, so the default here makes the server version
					// win.
					Integer choice = R.id.buttonServer;
					if (!forced) {
						SyncStatus conflict = new SyncStatus();
						conflict.setLocalSurvey(localSurvey);
						conflict.setRemoteSurvey(survey);
						// The conflict status carries both copies to the UI. This thread then
						// waits on the app context until a current survey id is set, which needs a
						// notify on that same object to wake it.
						publishProgress(conflict);
						Context context = BaseApplication.getAppContext();
						synchronized (context) {
							while (BaseApplication.getCurrentSurveyId() == null) {
								context.wait();
							}
						}
						choice = BaseApplication.getCurrentSurveyId();
					}
					// The local copy is put in first, so a skipped conflict leaves it in place.
					this.surveysByServerId.put(localSurvey.getServerID(), localSurvey);
					int choiceId = choice;
					if (choiceId == R.id.buttonLocal) {
						try {
							ActivityLog.log(profile.getId(), localSurvey.getIdForLogs(), "CONF",
									"Conflict resolved: LOCAL");
						} catch (Exception e) {
							e.printStackTrace();
						}
						status = new SyncStatus();
						status.setLine1(localize("R.string.sync_posting_survey"));
						publishProgress(status);
						try {
							postAndRefreshSurvey(profile, localSurvey, survey, true, false);
						} catch (ServerException e) {
							// already reported while posting
						}
						continue;
					}
					// Any answer other than the two buttons skips the survey and flags the skip on
					// the manager.
					if (choiceId != R.id.buttonServer) {
						SyncManager.getInstance().conflictSkipped = true;
						continue;
					}
					try {
						ActivityLog.log(profile.getId(), localSurvey.getIdForLogs(), "CONF",
								"Conflict resolved: SERVER");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// For generation 3, choosing the server still posts the local data, as a
					// chunk, before the server version is downloaded.
					if ("3".equals(localSurvey.getGenerationVersion())) {
						try {
							postAndRefreshSurvey(profile, localSurvey, survey, false, true);
						} catch (ServerException e) {
							// already reported while posting
						}
						continue;
					}
					// For older generations, the local data is written to the activity log and
					// then dropped in favour of the server copy.
					try {
						String discardedData = buildSurveyPostParams(profile, localSurvey, false);
						ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CONF",
								"Discarded data: Matrix:" + localSurvey.getTempleteSurveyId()
										+ " Comp:" + localSurvey.isShouldSubmitOnCompleted()
										+ " Data: " + discardedData);
					} catch (EmptyViewStateException e) {
						ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CONF",
								"Discarded data: Matrix:" + localSurvey.getTempleteSurveyId()
										+ " Comp:" + localSurvey.isShouldSubmitOnCompleted()
										+ " Data: Empty viewstate, nothing to send.");
					} catch (RuntimeException e) {
						ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "CONF",
								"Error while getting survey data: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
					}
					downloadSurvey(profile, survey);
					if (localSurvey.wasTemp()) {
						survey.copyWasTempAtributesFrom(localSurvey);
					}
					this.surveysByServerId.put(survey.getServerID(), survey);
				}

				// The working map replaces the inbox's surveys, and the inbox is saved; quotas
				// follow only when the server supports them.
				SyncManager.getInstance().activeSurveyKey = null;
				currectInbox.setSurveys(this.surveysByServerId);
				saveInbox(profile);
				if (currectInbox.isQuotasSupport()) {
					result = new SyncStatus();
					result.setLine1(localize("sync_syncing_quotas"));
					result.setLine2("");
					publishProgress(result);
					syncQuotas(profile);
				}
				// Profiles that are not active are unregistered from notifications at the end of a
				// successful sync.
				if (!profile.getActive()) {
					SyncApi.unregisterNotification(profile);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures of inactive profiles are only printed. For the active profile, surveys
				// that could not be synced are shown grayed and the failure is reported.
				if (profile.getActive()) {
					SyncManager.getInstance().activeSurveyKey = null;
					removeUnavailableSurveys(profile, currectInbox, incomingInbox, this.surveysByServerId);
					reportSyncFailure(profile, e);
				}
			}
			// The log is uploaded again after the profile, so entries written during its sync are
			// sent in the same run.
			uploadLogs(profile, profile.getId());
		}
		// The wake lock is released only after every profile has been processed.
		releaseWakeLock();
		return true;
	}

    /**
     * Looks up the key in the localization manager.
     */
    private String localize(String str) {
		return LocalizationManager.getInstance().lookup(str);
	}
	
	/**
	 * Creates and acquires a partial wake lock, which keeps the CPU running with the screen off.
	 * Does nothing if a lock is already held by this task.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) BaseApplication
					.getAppContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"SYNC: WAKE LOCK!");

			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}
	
	/**
	 * Releases only a lock still held, then clears the field so acquireWakeLock can create a new
	 * one.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Runs on the UI thread after doInBackground. The success flag is not passed on to the
	 * listener.
	 */
	@Override
	protected void onPostExecute(Boolean isSuccess) {
		if (completeListener != null) {
			completeListener.onFinished();
		}
	}
	
	@Override
	protected void onProgressUpdate(SyncStatus... progress) {
		SyncStatus currentProgress;

		// Each publishProgress call passes exactly one status, so only the first element is read.
		currentProgress = progress[0];
		
		if(progressListener != null) {
			progressListener.onStatus(currentProgress);
		}		
	}
	
	public void setCompleteListener(
			SyncFinishedListener completeListener) {
		this.completeListener = completeListener;
	}

	public void setProgressListener(
			StatusListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * Read at the start of runSync, so it must be set before the task runs to take effect.
	 */
	public void setGate(SyncOptions gate) {
		this.gate = gate;
	}
}
