/*
 * Singleton that keeps each survey's attachment index as a JSON map from attachment key to
 * AttachmentImage, stored at a profile- and survey-specific path. loadAttachments and
 * saveAttachments convert that map to and from the text that readAttachmentsKeys and
 * writeAttachmentsKeys move to and from disk. It also decodes stored images at reduced size and
 * builds content URLs for thumbnails.
 */
package com.cylara.mobiaudit.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.StringUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

public class AttachmentStore {

  // Use Initialization On Demand Holder pattern for Singleton
  private static class AttachmentStoreHolder {
    private final static AttachmentStore instance = new AttachmentStore();
  }

  /**
   * The holder builds the one instance first, so any later call to this constructor, such as
   * through reflection, throws.
   */
  private AttachmentStore() {
    // Prevent from the reflection api.
    if (AttachmentStoreHolder.instance != null) {
      throw new IllegalStateException("Already instantiated");
    }
  }

  public static AttachmentStore getInstance() {
    return AttachmentStoreHolder.instance;
  }

  /**
   * Returns null when the file is absent. The first decode only fills in the image's dimensions;
   * the second decodes the pixels at the reduced sample size.
   */
  public Bitmap loadSampledBitmap(String attachmentFileName, int reqWidth, int reqHeight) {
    File file = new File(AppFiles.getFilesDir(), attachmentFileName);
    if(!file.exists()) {
      return null;
    }

    // First decode with inJustDecodeBounds=true to check dimensions
    String filePath = file.getPath();
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(filePath, options);
  }

  /**
   * Uses the larger of the two integer ratios, or 1 when neither exceeds 1. For example, a
   * 4000x3000 image with a 800x600 request gives ratios of 5 and 5, so the result is 5. A 1000x500
   * image with the same request gives 1 and 0, so the result is 1. A zero requested size throws
   * ArithmeticException.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options,
                                          int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;

    // Ratios of the raw size to the requested size
    final int halfHeight = height / reqHeight;
    final int halfWidth = width / reqWidth;

    return (halfHeight > 1 || halfWidth > 1) ? Math.max(halfHeight, halfWidth) : 1;
  }

  /**
   * An unknown key makes get return null, and the following call then throws NullPointerException.
   */
  public String getThumbnailUrl(String profileId, String surveyId,
                                String attachmentKey) {
    HashMap<String, AttachmentImage> attachments = loadAttachments(profileId, surveyId);
    AttachmentImage attachmentImage = attachments.get(attachmentKey);
    String result;
    if (attachmentImage.getThumbnailFilePath() != null) {
      result = BaseApplication.getContentAuthority() + "/thumbnail/" + profileId + "/" + surveyId + "/" + attachmentKey;
    } else {
      String filename = attachmentImage.getFilename();
      // Without a stored thumbnail path, the thumbnail name is derived from the file name:
      // "a1.txt" becomes "a1thumb.txt".
      String thumbnailName = filename.replace(".txt", "thumb.txt");
      result = BaseApplication.getContentAuthority() + "/" + BaseApplication.getPathSeparator() + thumbnailName;
    }
    return result;
  }

  public HashMap<String, AttachmentImage> loadAttachments(Profile profile, Survey survey) {
    return loadAttachments(profile.getId(), survey.getId());
  }

  /**
   * Callers never get null: a missing file, or JSON that parses to null, yields a new empty map.
   */
  public HashMap<String, AttachmentImage> loadAttachments(String profileId, String surveyId) {
    String attachmentsJSONString = readAttachmentsKeys(profileId, surveyId);
    if ( attachmentsJSONString == null ) {
      return new HashMap<String, AttachmentImage>();
    }

    Type attachmentsType = new TypeToken<HashMap<String, AttachmentImage>>(){}.getType();
    HashMap<String, AttachmentImage> attachments = new Gson().fromJson(attachmentsJSONString, attachmentsType);
    if (attachments == null ) {
      return new HashMap<String, AttachmentImage>();
    }
    return attachments;
  }

  public void deleteAttachmentFile( AttachmentImage attachmentImage ) {
    // delete the file:
    String path = BaseApplication.getPathSeparator() + attachmentImage.getFilename();
    AppFiles.deleteFile(path);
  }

  public void saveAttachments(Profile profile, Survey survey, HashMap<String, AttachmentImage> attachments) {
    saveAttachments( profile.getId(), survey.getId(), attachments );
  }

  public void saveAttachments(String profileId, String surveyId, HashMap<String, AttachmentImage> attachments) {
    // The whole map is serialized, replacing the stored index rather than merging with it.
    String attachmentsKeys = new Gson().toJson(attachments);
    writeAttachmentsKeys(profileId, surveyId, attachmentsKeys);
  }

  public String readAttachmentsKeys(String profileId, String surveyId) {
    // This path must match the one built in writeAttachmentsKeys.
    String path = BaseApplication.getPathSeparator() + "/" + profileId + "/" + surveyId + "/" + "surveyAttachmentsKeys.txt";
    String attachmentsKeys = AppFiles.readFileText(path);
    if (attachmentsKeys == null) {
      return null;
    }
    StringUtils.noOp(attachmentsKeys);
    return attachmentsKeys;
  }

  public void writeAttachmentsKeys(String profileId, String surveyId, String attachmentsKeys) {
    StringUtils.identity(attachmentsKeys);

    String path = BaseApplication.getPathSeparator() + "/" + profileId + "/" + surveyId + "/" + "surveyAttachmentsKeys.txt";
    // The whole JSON index is written in one call, at the same path that readAttachmentsKeys uses.
    AppFiles.writeFile(path, attachmentsKeys, false);
  }
}
