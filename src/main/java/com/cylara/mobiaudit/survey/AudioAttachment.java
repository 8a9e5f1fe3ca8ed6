/*
 * Lets a survey question attach an audio clip, either recorded or picked from existing audio.
 * startAudioCapture stores the success and failure script templates and the question id. It builds
 * pick, open-document and record intents from the capture settings and SDK level, then launches a
 * chooser or first shows a two-choice dialog. onActivityResult hands the result to
 * resolveAudioPath, which finds where the audio lives. importAudio copies the audio into
 * per-profile, per-survey storage, writes a JSON metadata file beside it and registers an
 * AttachmentImage. Fields set by startAudioCapture and onActivityResult are read by these later
 * steps, so capture must be started before a result arrives.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.files.PathValidator;
import com.cylara.mobiaudit.intent.IntentHelper;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AudioAttachment {

	/**
	 * Used as the fragment tag when the source-type dialog is shown.
	 */
	private static final String TAG = "com.cylara.mobiaudit.survey.c";
	public SurveyActivity activity;

	private CaptureAttachmentSettings captureSettings;
	/**
	 * Receives every resolved attachment name in resolveFileName. The no-argument constructor
	 * leaves it null; AudioRecorder only calls buildMetadata on such an instance.
	 */
	private FilenameValidator callback = null;
	/**
	 * Output location handed to recorders; reset and reassigned by startAudioCapture, and used as
	 * the source path when the result carries no data.
	 */
	private Uri outputUri;
	/**
	 * Format templates passed to String.format: the failure one gets the error text, the success
	 * one gets the attachment id and "audio".
	 */
	String failureMessage;
	String successMessage;

	/**
	 * Seeded from the result's "length" extra (default "00:00") and replaced by the retriever's
	 * duration when one is reported; written into the metadata as a quoted string.
	 */
	String duration;
	String qid;
    /**
     * When set, this names the attachment instead of the source file; a %ORIGINALFILENAME%
     * placeholder is replaced by the source name without extension.
     */
    private String originalNameFormat;

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    public AudioAttachment() {
    }

    public AudioAttachment(SurveyActivity activity, FilenameValidator callback) {
        this.activity = activity;
        this.callback = callback;
    }

	/**
	 * Places the file in the public ringtones directory under a timestamped name; only type 9
	 * yields a file, any other type returns null.
	 */
	private static File createOutputFile(int type) {
    	File imageLocationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
    	File imageFile = null;
    	if (type == 9) {
        	imageFile = new File(imageLocationDir.getPath() + File.separator + generateFileName());
    	} 
    	return imageFile;
    }
    
    private static String generateFileName() {
    	return "AUDIO_" + DATE_FORMAT.format(new Date()) + ".mp4";
    }
    
    public static Uri getOutputUri(int type) {
    	return Uri.fromFile(createOutputFile(type));
    }
    
    /**
     * Canonical paths resolve ".." and links before comparing, so "root/../x" is rejected. The
     * forced trailing separator stops a sibling such as "/data/rootX" from matching base
     * "/data/root", and it also rejects the base directory itself.
     */
    private static boolean isInsideFolder(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    private String getLocalizedString(String key) {	
    	return LocalizationManager.getInstance().lookup(key);
    }
       
    /**
     * Example: format "Q1_%ORIGINALFILENAME%" and path "/x/clip.m4a" give "Q1_clip", made unique
     * for this survey, validated, then ".m4a" is appended. Validation sees the name before the
     * extension is added. Without a format, the last path segment is validated and used with its
     * extension.
     */
    private String resolveFileName(String path) {
        String name;
        if (this.originalNameFormat != null) {

            if (this.originalNameFormat.indexOf("%ORIGINALFILENAME%") >= 0) {
                String tmp = path.substring(path.lastIndexOf("/") + 1);
                String tmpNoExt = tmp.substring(0, tmp.lastIndexOf("."));
                name = this.originalNameFormat.replace("%ORIGINALFILENAME%", tmpNoExt);
            } else {
                name = this.originalNameFormat;
            }

            name = MobiAuditJSStuff.getFirstFreeAttachmentName(name, this.activity.profileId, this.activity.surveyId);
            this.callback.validateFilename(name);

            name += path.substring(path.lastIndexOf("."));
        } else {
            name = path.substring(path.lastIndexOf("/") + 1);
            this.callback.validateFilename(name);
        }
        return name;
    }


	/**
	 * Works out a source path from the result and imports it, returning the new attachment id. A
	 * null return means the error was already reported through showError.
	 */
	public String resolveAudioPath(Intent data) {
		String path = null;
		Uri sourceUri;
		boolean fromUri = true;
		String forceFileName = null;
		boolean useInternal = false;

		// No result intent: the recording is expected at outputUri, and a fresh one is generated
		// if none was set.
		if (data == null)
		{
			if (outputUri == null)
			{
				outputUri = getOutputUri(9);
			}
			path = outputUri.getPath();
			fromUri = false;
		}
		else
		{
			// recording already saved to internal storage
			if (data.hasExtra("EXTRA_KEY_USE_INTERNAL"))
			{
				// This path is relative to the PathValidator root; importAudio prefixes it and
				// checks it stays inside that root.
				path = data.getStringExtra("EXTRA_KEY_USE_INTERNAL");
				useInternal = true;
				fromUri = false;
			}
			else
			{
				sourceUri = data.getData();
				if (sourceUri != null)
				{
					// A DATA column gives a direct file path. Without it, DISPLAY_NAME marks a
					// document Uri whose content is streamed and whose display name becomes the
					// attachment name. If neither column exists, path stays null and "no audio
					// selected" is reported.
					Cursor cursor = activity.getContentResolver().query(sourceUri, null, null, null, null);
					// No provider row, so the Uri's own path is treated as a file path.
					if (cursor == null)
					{
						path = sourceUri.getPath();
						fromUri = false;
					}
					else
					{
						cursor.moveToFirst();
						if (cursor.getColumnIndex(MediaStore.MediaColumns.DATA) > -1)
						{
							// file
							path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							fromUri = false;
						}
						else if (cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) > -1)
						{
							// external
							path =sourceUri.toString();
							forceFileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						}

						cursor.close();
					}
				}
				else
				{
					path = outputUri.getPath();
					fromUri = false;
				}
			}
		}

		if (path != null)
		{
			try
			{
				return importAudio(path, useInternal, fromUri, forceFileName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				showError( "something strange happened");
				return null;
			}
		}

		showError("no audio selected");
		return null;
	}

	/**
	 * Builds the metadata JSON by string concatenation. Only the title passes through
	 * JSONObject.quote; date, duration, mimetype and size are inserted as they are. A null
	 * mimetype therefore appears as the text null in quotes. Example: {"date": "…", "duration":
	 * "5300", "mimetype": "audio/mp4", "title": "clip.mp4", "size": "2048"}. If the API is below
	 * 10 or the retriever throws, the fallback JSON has no mimetype field.
	 */
	@SuppressLint("NewApi")
	public String buildMetadata(String path, long length, String forceTitle)
	{
        String metadata = "{}";
        boolean success = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)	/* MediaMetadataRetriever needs API 10 */
        {
            try
            {
                MediaMetadataRetriever data = new MediaMetadataRetriever();
                data.setDataSource(path);

                String tmpDuration = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (tmpDuration != null)
                {
                    // METADATA_KEY_DURATION is reported in milliseconds and overrides the
                    // "mm:ss"-style value taken from the result extra.
                    duration = tmpDuration;
                }
                String audioTitle = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (audioTitle == null)
                {
                    audioTitle = path.substring(path.lastIndexOf("/") + 1);
                }

                // With no embedded date, the current time is used, formatted dd/MM/yyyy HH:mm:ss
                // in the US locale.
                String date = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (date == null)
                {
                    Calendar ts = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                    date = sdf.format(ts.getTime());
                }
                String mimeType = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                // A caller-supplied title overrides both the embedded title and the file name.
                if (forceTitle != null)
                {
                    audioTitle = forceTitle;
                }
                metadata = "{\"date\": \"" + date + "\"," +
                        "\"duration\": \"" + duration + "\"," +
                        "\"mimetype\": \"" + mimeType + "\"," +
                        "\"title\": " + JSONObject.quote(audioTitle) + "," +
                        "\"size\": \"" + length + "\"" +
                        "}";
                success = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        if (!success)
        {
            Calendar ts = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            String date = sdf.format(ts.getTime());
            String audioTitle = path.substring(path.lastIndexOf("/"));

            if (forceTitle != null)
            {
                audioTitle = forceTitle;
            }
            metadata = "{\"date\": \"" + date + "\"," +
                    "\"duration\": \"" + duration + "\"," +
                    "\"title\": " + JSONObject.quote(audioTitle) + "," +
                    "\"size\": \"" + length + "\"" +
                    "}";
        }
        return metadata;
	}

	/**
	 * Internal recordings already sit in app storage, so they are neither copied nor renamed and
	 * dest keeps their relative path. Other sources are copied to profileId/surveyId/<uuid>.txt.
	 * After the copy, the length check, metadata file, survey flag, attachment record and image
	 * count follow in that order. Returns the new id, or null after reporting an error.
	 */
	String importAudio(String path, boolean useInternal, boolean fromUri, String forceFileName) throws IOException {
		String fileName;
		String fullpath = path;
		if (useInternal) {
			fullpath = PathValidator.getRootPath() + path;
			// Rejects a relative path that climbs out of the root, for example "/../x".
			if (!isInsideFolder(PathValidator.getRootPath(), fullpath)) {
				showError("Invalid file.");
				return null;
			}
		}

		if (forceFileName != null)
		{
			fileName = forceFileName;
		}
		else
		{
			fileName = this.resolveFileName(fullpath);
		}

        // ammend the attachment name with extension if there is none!
        if (!(fileName.indexOf('.') >= 0)) {
            fileName += ".mp3";
        }

		String id = UUID.randomUUID().toString();

		String dest = path;
		if (!useInternal) {
			// Copied audio always gets a ".txt" name keyed by the id; getMetadata's legacy branch
			// depends on this pattern.
			dest = activity.profileId + "/" + activity.surveyId + "/" + id + ".txt";
		}

		if (!useInternal)
		{
			FileStorage.fileExists(true, dest);
			if (fromUri)
			{
				org.apache.commons.io.FileUtils.copyInputStreamToFile(activity.getContentResolver().openInputStream(Uri.parse(fullpath)), FileStorage.getFile(true, dest));
				// Streamed content has no local path, so fullpath switches to the copy for the
				// length and metadata reads. A plain file copy keeps reading the source.
				fullpath = FileStorage.getFile(true, dest).getPath();
			}
			else
			{
				org.apache.commons.io.FileUtils.copyFile(new File(fullpath), FileStorage.getFile(true, dest));
			}
		}

		long length = AppFiles.getFileLength(fullpath);

		if (length < 1) {
			showError("Empty file.");
			return null;
		}
		
		String metadata = buildMetadata(fullpath, length, null);
		// Stored next to the audio as "<uuid>meta.txt", for example "/p1/s9/<uuid>meta.txt".
		String meta = "/" + activity.profileId + "/" + activity.surveyId + "/" + id + "meta.txt";
		FileStorage.copyFile(true, meta, metadata, false);



		Survey s = InboxManager.getInstance().getInbox(activity.profileId).getSurveyById(activity.surveyId);
		s.setHasAttachments(true);

		AttachmentStore store = AttachmentStore.getInstance();
		// The whole attachment map is loaded, extended with the new entry and saved back, keyed by
		// the random id.
		HashMap<String, AttachmentImage> attachments = store.loadAttachments(activity.profileId, activity.surveyId);

		AttachmentImage image = new AttachmentImage();
		image.setFileSizeInBytes(length);
		image.setOriginalName(fileName);
		image.setDeleted(false);
		image.setInternalFile(true);
		image.setMataFilePath(meta);
		image.setFilename(dest);
		image.setId(id);
		image.setQid(this.qid);
		image.setType("audio");
		image.setSynced(false);

		attachments.put(id, image);
		store.saveAttachments(activity.profileId, activity.surveyId, attachments);

		s.addToImageCount(1);

		return id;
	}

	/**
	 * The duration extra is read before resolving because buildMetadata falls back to it when the
	 * media reports none. Any result other than OK reports "user cancel".
	 */
	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
            CharSequence tmpDuration = data != null ? data.getCharSequenceExtra("length") : null;
            this.duration = tmpDuration != null ? tmpDuration.toString() : "00:00";
			String audio_path = resolveAudioPath(data);
			if (audio_path != null) {
				activity.evaluateScript(String.format(Locale.US, successMessage, audio_path, "audio"));
			}
		} else {
			showError("user cancel");
		}
	}

    public void setCaptureSettings(CaptureAttachmentSettings captureSettings) {
        this.captureSettings = captureSettings;
    }

    public void setActivity(SurveyActivity activity) {
        this.activity = activity;
    }

	/**
	 * Does nothing when no failure template was set, for example on an instance where capture was
	 * never started.
	 */
	void showError(String message) {
		if (failureMessage != null) {
			activity.evaluateScript(String.format(Locale.US, failureMessage, message));
		}
	}
	
	/**
	 * Builds the candidate intents and picks the launch path. Recording plus picking on Android
	 * 10+ with at least three candidates shows the two-choice dialog; otherwise one system chooser
	 * is started. Without recording, Android 4.4+ offers the document picker plus picker apps, and
	 * older devices start the MediaStore pick intent directly.
	 */
	void startAudioCapture(String successMessage, String failureMessage, String qid) {
		this.outputUri = null;
		this.failureMessage = failureMessage;
		this.successMessage = successMessage;
		this.qid = qid;
    	 	
    	Intent getContent = new Intent();
        getContent.setAction(Intent.ACTION_PICK);
        getContent.setType("vnd.android.cursor.dir/audio");
        getContent.setData(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

		Intent openDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		openDocument.addCategory(Intent.CATEGORY_OPENABLE);
		openDocument.setType("audio/*");

		// record
		Intent recordA = new Intent();
		recordA.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		// recordA carries outputUri so a third-party recorder can write there.
		this.outputUri = getOutputUri(9);
		IntentHelper.putOutputUri(recordA, this.outputUri);

		Intent recordB = new Intent();
		// recordB targets this app's own recorder component.
		recordB.setComponent(new ComponentName(BaseApplication.getAppContext().getPackageName(), "com.cylara.mobiaudit.audio.AudioHandler"));
		recordB.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

		// always capture to internal storage from Android 11 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// This changes the shared settings object, so the flag stays set for later uses of it.
			this.captureSettings.captureToInternal = true;
		}

		if (this.captureSettings.captureToInternal)
		{
			// Relative target "/profile/survey/AUDIO_<timestamp>.mp4"; resolveAudioPath reads the
			// same "EXTRA_KEY_USE_INTERNAL" key from the result.
			String target = "/" + activity.profileId + "/" + activity.surveyId + "/" + generateFileName();
			recordB.putExtra("EXTRA_KEY_USE_INTERNAL", target);
		}
		else
		{
			// Replaces outputUri, so the Uri already put into recordA is no longer the one stored
			// in the field.
			this.outputUri = getOutputUri(9);
			recordB.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		}

        List<Intent> targetedIntents = new ArrayList<Intent>();
        List<Intent> alternateIntents = new ArrayList<Intent>();

		if (captureSettings.allow3rdPartyAudioRecorders)
		{
			IntentHelper.addIntentsSkippingAudio(targetedIntents, recordA);
		}

		// from Android 6 on our own recorder goes to the targeted intents
		if (Build.VERSION.SDK_INT >= 23)
		{
			targetedIntents.add(recordB);
			// recordB is rebuilt so later branches that list it or use it as the chooser base do
			// not reuse the instance already in targetedIntents.
			recordB = new Intent();
			recordB.setComponent(new ComponentName(BaseApplication.getAppContext().getPackageName(), "com.cylara.mobiaudit.fake.intent"));
			recordB.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		}

		if (captureSettings.allowRecordingAudio) {

			boolean created = false;

			if (captureSettings.allowPickingAudio) {

				// ACTION_OPEN_DOCUMENT exists from Android 4.4 on. Below that, recordB becomes the
				// chooser base; from 4.4 up to 5.x it joins the targeted list.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (Build.VERSION.SDK_INT < 23) {
						targetedIntents.add(recordB);
					}
				} else {
					openDocument = recordB;
				}

				IntentHelper.addIntentsSkippingAudio(alternateIntents, getContent);

				int numTargetIntents = targetedIntents.size() + alternateIntents.size();

				// Example: one third-party recorder plus the own recorder plus one picker app
				// gives three candidates and shows the dialog.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && numTargetIntents >= 3) {
					final Intent chooser = Intent.createChooser(openDocument, getLocalizedString("R.string.title_getaudio_select_source"));
                    final SourceTypeChooserDialog sourceTypeDialog = new SourceTypeChooserDialog();
                    sourceTypeDialog.setShowIcons(true);
					sourceTypeDialog.setItemClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On Android 10+ the own recorder was the last entry added to
                            // targetedIntents. The "new" row therefore makes it the chooser's main
                            // target with the rest as extras, while the "existing" row keeps the
                            // document picker and adds the picker apps.
                            switch(v.getId()) {
                                case R.id.choose1Layout:
									Intent tmp = targetedIntents.remove(targetedIntents.size() - 1);
                                    chooser.putExtra(Intent.EXTRA_INTENT, tmp);
									// add rest to secondary menu
                                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[0]));
                                    break;
                                case R.id.choose2Layout:
                                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, alternateIntents.toArray(new Parcelable[0]));
                                    break;
                                default:
                                    return;
                            }
                            // Uses the same request code as the direct launch at the end of this
                            // method.
                            activity.startActivityForResult(chooser, 8667);
                            sourceTypeDialog.dismiss();
                        }
                    });
					sourceTypeDialog.show(activity.getSupportFragmentManager(), TAG);
					// this dialog is async, so if we call it have to return straight away
					created = true;
				}
			} else {
				// Recording only: the chooser is built around recordB.
				openDocument = recordB;
			}

			if (created) {
				return;
			}

			// Without the dialog, one chooser lists recorders and picker apps together.
			targetedIntents.addAll(alternateIntents);

			getContent = Intent.createChooser(openDocument, getLocalizedString("R.string.title_getaudio_select_source"));
			getContent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents.toArray(new Parcelable[0]));

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<Intent> list = new ArrayList<>();
            IntentHelper.addIntentsSkippingAudio(list, getContent);

			getContent = Intent.createChooser(openDocument, getLocalizedString("R.string.title_getaudio_select_source"));
            getContent.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toArray(new Parcelable[0]));
		}

    	activity.startActivityForResult(getContent, 8667);
	}
	
	/**
	 * Prefers the stored metadata path. Older entries without one derive it from the filename, for
	 * example "p/s/<uuid>.txt" becomes "p/s/<uuid>meta.txt". A null result becomes "{}".
	 */
	public String getMetadata(String uuid) {
		String txt = null;
	    
		AttachmentStore store = AttachmentStore.getInstance();
		HashMap<String,AttachmentImage> attachments = store.loadAttachments(activity.profileId, activity.surveyId);
		AttachmentImage i = attachments.get(uuid);
		
		if (i.getMataFilePath() != null) {
			txt = FileStorage.getPath(i.isInternalFile(), i.getMataFilePath());
		} else {
			txt = AppFiles.readFileText(BaseApplication.getPathSeparator() + i.getFilename().replace(".txt", "meta.txt"));
		}

		if (txt == null) {
			txt = "{}";
		}
		
		return txt;
	}

	public void setOriginalNameFormat(String originalNameFormat) {
		this.originalNameFormat = originalNameFormat;
	}

}
