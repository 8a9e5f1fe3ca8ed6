/*
 * Lets a survey screen attach photos and videos to the current survey. `startImageCapture` and
 * `startVideoCapture` record the script callbacks and question id, then launch a chooser or
 * recorder that writes to `pendingUri` or to an internal relative path. The activity hands the
 * result to `handleImageResult` or `handleVideoResult`, which work on a thread-pool `AsyncTask` to
 * locate the file. Images then pass through `processImage` (compressed copy, rotated thumbnail,
 * EXIF metadata) and videos through `saveAttachment` (copy plus metadata). Both add an
 * `AttachmentImage` record and report the new id through the script callback on the UI thread.
 * `saveState` and `restoreState` carry the callbacks and the last capture path across activity
 * recreation.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.cameraActivity.CameraActivity;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.files.PathValidator;
import com.cylara.mobiaudit.intent.IntentHelper;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A handler for any activity that wishes to capture images
 * and complete when the image has been processed and saved
 */
public class ImageVideoCaptureHelper {

    /**
     * Fragment tag under which both capture paths show the `SourceTypeChooserDialog`.
     */
    private static final String DIALOG_TAG = "com.cylara.mobiaudit.survey.d";
    /**
     * Shared formatter for generated media names; it has one-second resolution, so two names made
     * in the same second are equal.
     */
    private static SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Static, so it survives helper re-creation; `restoreState` refills it, and the result
     * handlers fall back to it when `pendingUri` is null.
     */
    private static String lastCapturedPath;

    /**
     * Script format string taking one `%s` argument, the error text; `showError` fills it in and
     * evaluates it.
     */
    String imageCallBackFail;
    /**
     * Script format string taking two arguments, the attachment id and "image" or "video".
     */
    String imageCallBackWin;
    /**
     * Stored as the qid of every attachment created until the next capture starts.
     */
    String imageQuestionId;
    /**
     * File URI that the current capture is expected to write to; `copyContentUriToFile` also
     * points it at each copied file.
     */
    private Uri pendingUri;
    /**
     * Maximum box for the rotated thumbnail in `processImage`; `startImageCapture` overrides it
     * and `startVideoCapture` sets both sides to 0.
     */
    int maxWidth = 640;
    int maxHeight = 480;
    /**
     * Optional attachment name template; null keeps the source file's own name.
     */
    private String fileNameTemplate;
    /**
     * Receives every attachment name chosen in `resolveAttachmentName` for validation.
     */
    private final FilenameValidator callbacks;
    /**
     * Must be set through `setCaptureSettings` before either start method is called, as both read
     * it without a null check.
     */
    private CaptureAttachmentSettings captureSettings;
    public SurveyActivity surveyActivity;
    /**
     * Combined with `captureSettings.allowPickingImage`; both must be true for gallery and
     * document sources to appear.
     */
    private boolean allowPicking = true;

    /**
     * The activity is replaceable later through `setSurveyActivity`, for example after the
     * activity is recreated.
     */
    public ImageVideoCaptureHelper(SurveyActivity surveyActivity, FilenameValidator callbacks) {
        this.surveyActivity = surveyActivity;
        this.callbacks = callbacks;
    }

    /**
     * Create a file to store a captured image (type 1) or video (type 123).
     * Populates the global lastCapturedPath variable.
     */
    public static File createOutputFile(int type) {
        File file = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MobiAudit");
        // A missing pictures subfolder that cannot be created yields null instead of a file.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        // For any type other than 1 or 123 the method returns null and leaves `lastCapturedPath`
        // unchanged.
        if (type == 1) {
            lastCapturedPath = "" + mediaStorageDir.getPath() + File.separator + generateImageName();
            file = new File(lastCapturedPath);
        } else if (type == 123) {
            lastCapturedPath = "" + mediaStorageDir.getPath() + File.separator + generateVideoName();
            file = new File(lastCapturedPath);
        }
        return file;
    }

    /**
     * Produces e.g. "IMG" + "yyyyMMdd_HHmmss" + ".jpg"; the same name is reused as the internal
     * relative file name.
     */
    private static String generateImageName() {
        return "IMG" + fileNameDateFormat.format(new Date()) + ".jpg";
    }

    /**
     * Add a new media file to the device's media store database. This makes it
     * available to any media application on the device, including the device's
     * gallery. This runs on the calling thread.
     */
    private void scanMediaFile(Uri uri) {
        // The broadcast needs a Context, so nothing is scanned while no activity is attached.
        if (surveyActivity != null) {
            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            scanIntent.setData(uri);
            surveyActivity.sendBroadcast(scanIntent);
        }
    }

    /**
     * Copies the listed EXIF tags from the source image to the processed output and stamps its
     * Software tag. This is needed because a file re-encoded from a Bitmap in `compressToFile`
     * carries none of the source's metadata; the plain-copy path keeps it anyway.
     */
    public static void copyExifTags(String inPath, String outPath) throws IOException {
        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(inPath);

        final String[] tags = new String[]{
                "ApertureValue",
                "DateTime",
                "ExposureTime",
                "Flash",
                "FocalLength",
                "GPSAltitude",
                "GPSAltitudeRef",
                "GPSDateStamp",
                "GPSLatitude",
                "GPSLatitudeRef",
                "GPSLongitude",
                "GPSLongitudeRef",
                "GPSProcessingMethod",
                "GPSTimeStamp",
                "ImageLength",
                "ImageWidth",
                "ISOSpeedRatings",
                "Make",
                "Model",
                "Orientation",
                "WhiteBalance",
                "DateTimeOriginal",
                "DateTimeDigitized",
        };


        // save new tags
        androidx.exifinterface.media.ExifInterface newExif = new androidx.exifinterface.media.ExifInterface(outPath);

        // copy all
        for (int x = 0; x < tags.length; x++) {
            // Only tags present in the source are written, so absent ones stay absent in the
            // output.
            String tag = exif.getAttribute(tags[x]);
            if(tag != null)
                newExif.setAttribute(tags[x], tag);
        }

        // mark the image as processed in the Software tag
        String s = exif.getAttribute("Software");
        // An existing value "abc" becomes "abc _rm_image"; with no Software tag the value is just
        // "_rm_image".
        newExif.setAttribute("Software", (s == null ? "" : s + " ") + "_rm_image");


        // Nothing reaches the output file until this call rewrites it.
        newExif.saveAttributes();
    }

    /**
     * Reads the specified image file and writes it to the given location compressed.
     *
     * @return true if compressed file written to <dstFile> or false if not
     */
    private boolean compressToFile(String srcPath, File dstFile, int maxArea, int maxSize) throws IOException {

        // The first decode reads only the header dimensions into `options` without allocating
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int w = options.outWidth;

        // An unreadable or non-image file leaves `outWidth` at 0 or below, so nothing is written.
        if (w < 1) return false;

        int h = options.outHeight;
        File srcFile = new File(srcPath);

        // Size in MB per megapixel is the density measure: a 3 MB file at 4000x3000 (12 MP) gives
        // 0.25.
        double fileSize = srcFile.length() / 1e6;
        double area = (double) (w * h) / 1e6;
        double bpp = fileSize / area;

        // criteria of if a file should be converted
        boolean criteria1 = w * h <= maxArea;
        // Images at or below `maxArea` pixels that are already at most 0.12 MB per megapixel are
        // kept byte for byte.
        boolean criteria2 = bpp <= 0.12;

        // Both criteria must hold for the plain copy; otherwise the image is re-encoded below.
        if (criteria1 && criteria2) {
            // simply copy
            org.apache.commons.io.FileUtils.copyFile(srcFile, dstFile);
            return true;
        }

        // Keeps the aspect ratio while fitting the area: 4000x3000 with `maxArea` 4000000 gives
        // ratio 1.333, newH = sqrt(3000000) ≈ 1732 and newW ≈ 2309.
        double ratio = (double) w / h;
        double newH = Math.sqrt(maxArea / ratio);
        double newW = newH * ratio;

        // small enough images keep their size and are only recompressed
        if (criteria1) {
            // An image within the area but too dense, e.g. 1600x1200 at 0.5 MB (0.26 MB/MP), keeps
            // its dimensions and is only recompressed at the given quality.
            newW = w;
            newH = h;
        }


        // Decode-time subsampling from `AttachmentStore` avoids loading the full-size bitmap
        // before scaling.
        options.inSampleSize = AttachmentStore.calculateInSampleSize(options, (int) newW, (int) newH);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The subsampled bitmap is then scaled to exactly the computed size; `maxSize` below is
        // the JPEG quality (70 from `processImage`).
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(srcPath, options), (int) newW, (int) newH, true);


        // The JPEG is encoded into memory first, and the file is opened only once encoding has
        // finished.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, maxSize, out);

        FileOutputStream outputStream = new FileOutputStream(dstFile);
        try {
            out.writeTo(outputStream);
            out.flush();
            out.close();

            outputStream.flush();
        } finally {
            outputStream.close();
        }

        return true;
    }

    /**
     * Writes a thumbnail whose pixels are turned upright according to an EXIF orientation value,
     * because the thumbnail file gets no EXIF tags of its own. `maxLength` and `maxLength2` only
     * choose the decode subsampling, with no exact rescale; `maxSize` is the JPEG quality. It
     * returns false when the source cannot be decoded.
     */
    private boolean compressWithRotation(String srcPath, File dstFile, int maxLength, int maxLength2, int maxSize, int orientation) throws IOException {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int w = options.outWidth;

        if (w < 1) return false;

        options.inSampleSize = AttachmentStore.calculateInSampleSize(options, maxLength, maxLength2);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);

        int angle = 0;

        // EXIF orientation to rotation angle
        switch (orientation) {
            // EXIF value 6 needs a 90° clockwise turn, 8 needs 270° and 3 needs 180°; every other
            // value, including 0 and the mirrored variants, is left unrotated.
            case 6:
                angle = 90;
                break;

            case 8:
                angle = 270;
                break;

            case 3:
                angle = 180;
                break;

            default:
                angle = 0;
        }

        if (angle > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // `createBitmap` with a matrix returns a new rotated bitmap, swapping width and height
            // for 90° and 270°.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, maxSize, out);

        FileOutputStream outputStream = new FileOutputStream(dstFile);

        out.writeTo(outputStream);
        out.flush();
        out.close();

        outputStream.flush();
        outputStream.close();

        return true;
    }

    /**
     * Creates the capture file as a side effect and updates `lastCapturedPath`; `capture` takes
     * the same type values as `createOutputFile`.
     */
    public static Uri getOutputUri(int capture) {
        return Uri.fromFile(createOutputFile(capture));
    }

    /**
     * Same naming scheme as images with a "VID" prefix and ".mp4" extension.
     */
    private static String generateVideoName() {
        return "VID" + fileNameDateFormat.format(new Date()) + ".mp4";
    }

    // Resolves a path relative to the internal directory, making sure it stays inside it
    private static String resolveInternalPath(String relativePath) throws IOException {
        // `relativePath` is expected to start with a separator, as callers build
        // "/profile/survey/name"; it is appended to the base directory as is.
        String baseDir = String.valueOf(PathValidator.getInternalDirectory());
        // Both sides are canonicalised so that ".." segments and symlinks are resolved before the
        // containment test.
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = new File(baseDir + relativePath).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // "/p/s/../../../x" resolves outside the base and throws; a target equal to the base
        // itself also fails, since the prefix requires a trailing separator.
        if (!targetPath.startsWith(prefix)) {
            throw new IOException("Invalid internal path: " + relativePath);
        }
        // The joined, non-canonical path is what callers use afterwards.
        return baseDir + relativePath;
    }

    // Copies the content behind the given uri into a new picture file
    // and returns its path, or null on failure
    private String copyContentUriToFile(Uri contentUri) {


        // A URI without an authority cannot be opened here, so the method falls through to null.
        String contentScheme = contentUri.getAuthority();
        if (contentScheme != null) {
            InputStream iStstream = null;
            try {
                iStstream = surveyActivity.getContentResolver().openInputStream(contentUri);
                // Each copy gets a fresh picture file and moves `pendingUri` to it, which later
                // `scanMediaFile` calls rely on.
                pendingUri = getOutputUri(1);
                String targetFileName = pendingUri.getPath();

                FileOutputStream oStream = new FileOutputStream(targetFileName);
                try {
                    org.apache.commons.io.IOUtils.copy(iStstream, oStream);

                    oStream.flush();
                } finally {
                    oStream.close();
                }

                // The `finally` below still closes the input stream after this return.
                return targetFileName;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (iStstream != null) {
                        iStstream.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        // Reached both for a URI without an authority and after any I/O failure, which is only
        // printed.
        return null;
    }

    /**
     * Stores a recorded or picked video as an attachment of the current survey.
     *
     * @param filepath path of the video; relative to the internal directory if internal is true
     * @return the id of the new attachment or null on failure
     */

    private String saveAttachment(String filepath, boolean internal) throws IOException {

        // Internal captures must be resolved to an absolute path for reading, while the relative
        // form is kept as the stored name.
        String originalPath = filepath;
        if (internal) {
            filepath = resolveInternalPath(filepath);
        }

        String filename = resolveAttachmentName(filepath);
        String uuid = UUID.randomUUID().toString();

        // An internal video is registered at its relative recording path rather than copied.
        String servername = originalPath;

        if(!internal) {
            // External videos are copied into app storage under a fresh uuid name so the
            // attachment no longer depends on the shared file.
            servername = surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + uuid + ".txt";

            FileStorage.fileExists(true, servername);


            File dstFile = FileStorage.getFile(true, servername);
            File srcFile = new File(filepath);

            org.apache.commons.io.FileUtils.copyFile(srcFile, dstFile);
        }
        // Length is read from the source path, which for internal files is the same file that is
        // registered.
        long fileSize = AppFiles.getFileLength(filepath);

        // A zero-length recording is rejected before any metadata or attachment record is written.
        if (fileSize < 1) {
            showError("Empty file.");
            return null;
        }

        // build video metadata
        String metaData = buildVideoMetadata(filepath, fileSize, null);

        // Metadata lives beside the attachment as "<uuid>meta.txt" in the survey folder.
        String metaFilePath = "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + uuid + "meta" + ".txt";
        FileStorage.copyFile(true, metaFilePath, metaData, false);


        // The survey must already be in the profile's inbox; the flag and count below change that
        // in-memory object.
        Survey survey = InboxManager.getInstance().getInbox(surveyActivity.profileId).getSurveyById(surveyActivity.surveyId);
        survey.setHasAttachments(true);


        AttachmentStore attachments = AttachmentStore.getInstance();
        // The full attachment map is loaded, extended and written back, so the new record is
        // persisted together with all existing ones.
        HashMap<String, AttachmentImage> imageMap = attachments.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);

        AttachmentImage img = new AttachmentImage();
        img.setFileSizeInBytes(fileSize);
        img.setOriginalName(filename);
        img.setDeleted(false);
        img.setInternalFile(true);
        img.setMataFilePath(metaFilePath);
        img.setFilename(servername);
        img.setId(uuid);
        img.setQid(imageQuestionId);
        // Videos get no thumbnail path, unlike images in `processImage`.
        img.setType("video");

        imageMap.put(uuid, img);

        attachments.saveAttachments(surveyActivity.profileId, surveyActivity.surveyId, imageMap);
        // Videos also increase the survey's image count.
        survey.addToImageCount(1);

        return uuid;
    }


    /**
     * Converts an EXIF degrees/minutes/seconds rational triple to decimal degrees, with no sign;
     * the hemisphere stays in the separate Ref tag. A null input gives 0.
     */
    public static double parseGpsCoordinate(String coords) {
        if(coords == null) return 0;

        // e.g. 79/1,53/1,186500/10000
        String[] parts = coords.split(",");

        // "79/1,53/1,186500/10000" gives 79 + 53/60 + 18.65/3600 ≈ 79.8885.
        double degreesA = Math.abs(parseRational(parts[0]));
        double minutesA = parseRational(parts[1]) / 60.0;
        double secondsA = parseRational(parts[2]) / 3600;

        return degreesA + minutesA + secondsA;
    }

    /**
     * A missing "/" makes the index access throw, while a zero denominator gives Infinity or NaN
     * through double division.
     */
    private static double parseRational(String rational) {
        String[] nd = rational.split("/");
        return Double.parseDouble(nd[0]) / Double.parseDouble(nd[1]);
    }

    /**
     * Works out which file the image source produced and passes it to `processImage`, returning
     * the new attachment id or null after reporting the error through `showError`. It runs on the
     * background thread of `handleImageIntent`.
     */
    private String resolveImagePath(Intent data) {
        String filepath = null;
        boolean internal = false;
        // Cameras given an output URI may return no Intent; the file is then at `pendingUri`, or
        // at `lastCapturedPath` when the helper was recreated, because `pendingUri` is not saved.
        if (data == null) {
            if (pendingUri == null) {
                pendingUri = Uri.fromFile(new File(lastCapturedPath));
            }
            filepath = pendingUri.getPath();
            scanMediaFile(pendingUri);
        } else if(data.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
            // The in-app camera reports a path relative to the internal directory, which
            // `processImage` resolves and later deletes.
            filepath = data.getStringExtra("EXTRA_KEY_USE_INTERNAL");
            internal = true;
        } else {
            Uri uri = data.getData();
            if (uri != null) {
                Cursor cursor = null;
                try {
                    // Asks the content provider for the file-system path column; providers that
                    // reject the query fall back to the raw URI path.
                    cursor = surveyActivity.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                } catch (Exception e) {
                    // fall back to the uri path below
                }
                // A null cursor means no provider answered, as with plain file URIs, so the URI's
                // own path is used.
                if (cursor == null) {
                    filepath = uri.getPath();
                } else if (uri.getAuthority().equals(IntentHelper.getFileProviderAuthority())) {
                    // files shared through our own file provider are read from the pending capture uri
                    cursor.close();
                    // Our own file provider's URIs point at the capture file that was prepared
                    // beforehand in `pendingUri`.
                    filepath = pendingUri.getPath();
                    scanMediaFile(pendingUri);
                } else {
                    // Only the first row is read, as a single-image result is expected here.
                    cursor.moveToFirst();
                    filepath = cursor.getString(0);
                    cursor.close();
                }

                // Providers that expose no file path are streamed into a new local picture file
                // instead.
                if (filepath == null){
                    filepath = copyContentUriToFile(uri);
                }
                if (filepath != null) {
                    scanMediaFile(pendingUri);
                }
            } else {
                // A result Intent without data is treated like a camera result that wrote to
                // `pendingUri`.
                filepath = pendingUri.getPath();
                scanMediaFile(pendingUri);
            }
        }
        // Any exception from processing is reported through the fail callback, so the caller only
        // sees null.
        if (filepath != null) {
            try {
                return processImage(filepath, internal);
            } catch (Exception e3) {
                e3.printStackTrace();
                showError("something strange happened");
            }
        } else {
            showError("no image selected");
        }


        return null;
    }

    /**
     * Builds the image source intents from `captureSettings` and permissions and starts them with
     * request code 7885. With picking allowed it shows a chooser, on API 29+ first asking through
     * `SourceTypeChooserDialog` whether to capture or pick. With picking disabled it starts the
     * single capture intent in `result`, or does nothing when capture is unavailable.
     */
    private void launchImageChooser() {
        List<Intent> captureIntents = new ArrayList<Intent>();
        List<Intent> pickerIntents = new ArrayList<Intent>();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // Multi-select results come back as ClipData, which `handleImageResult` routes to
        // `handleMultipleImages`.
        if (Build.VERSION.SDK_INT >= 16) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent pickerIntent = new Intent(surveyActivity, CameraActivity.class);

        // With internal capture the in-app camera gets a relative internal path and `pendingUri`
        // stays null; otherwise it writes to a new public picture file.
        if(captureSettings.captureToInternal) {
            pickerIntent.putExtra("EXTRA_KEY_USE_INTERNAL", "/"+surveyActivity.profileId+"/"+surveyActivity.surveyId+"/"+generateImageName());
        } else{
            pendingUri = getOutputUri(1);
            pickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        }


        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Third-party cameras always need a file URI, so one is created here if internal capture
        // left `pendingUri` empty.
        if (pendingUri == null) pendingUri = getOutputUri(1);
        IntentHelper.putOutputUri(captureIntent, pendingUri);

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);
        if (Build.VERSION.SDK_INT >= 16) {
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent result = null;
        // Without camera permission or with photo taking disabled, `captureIntents` stays empty
        // and `result` stays null.
        if (surveyActivity.cameraPermissions.hasAllPermissions() && captureSettings.allowTakingPhoto) {
            IntentHelper.addCameraAwareIntents(captureIntents, pickerIntent);
            if (captureSettings.allow3rdPartyImageCapture) {
                IntentHelper.addCameraAwareIntents(captureIntents, captureIntent);
                result = captureIntent;
            } else {
                result = pickerIntent;
            }
        }

        final Intent helperIntent;
        // On API 21+ the chooser's main intent is the document picker, and the gallery intent is
        // offered beside it; older versions use the gallery directly.
        if (Build.VERSION.SDK_INT >= 21) {
            helperIntent = Intent.createChooser(intent, translate("R.string.title_getimage_select_source"));
            IntentHelper.addCameraAwareIntents(pickerIntents, galleryIntent);
        } else {
            helperIntent = Intent.createChooser(galleryIntent, translate("R.string.title_getimage_select_source"));
        }

        // Picking needs both this helper's flag and the capture settings' flag.
        if (allowPicking && captureSettings.allowPickingImage) {
            int pickerCount = captureIntents.size() + pickerIntents.size();

            // The two-step dialog is only used on API 29+ with at least three options, at least
            // one of them a camera.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pickerCount >= 3 && captureIntents.size() > 0) {
                final SourceTypeChooserDialog sourceChooserDialog = new SourceTypeChooserDialog();
                sourceChooserDialog.setItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.choose1Layout:
                                // Choosing capture makes the last capture intent the chooser's
                                // main entry and lists the remaining ones, so only cameras are
                                // offered.
                                Intent lastItem = captureIntents.remove(captureIntents.size() - 1);
                                helperIntent.putExtra(Intent.EXTRA_INTENT, lastItem);
                                helperIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Parcelable[0]));
                                break;
                            case R.id.choose2Layout:
                                // Choosing pick keeps the document picker as main entry and adds
                                // the gallery intents.
                                helperIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, pickerIntents.toArray(new Parcelable[0]));
                                break;
                            default:
                                return;
                        }
                        // The listener captures the lists, so a second tap would remove another
                        // capture intent; the dialog is dismissed right after launching.
                        surveyActivity.startActivityForResult(helperIntent, 7885);
                        sourceChooserDialog.dismiss();
                    }
                });
                sourceChooserDialog.show(surveyActivity.getSupportFragmentManager(), DIALOG_TAG);
            } else {
                // Without the dialog, capture and picker options are shown together in one
                // chooser.
                captureIntents.addAll(pickerIntents);
                helperIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Parcelable[0]));

                surveyActivity.startActivityForResult(helperIntent, 7885);
            }

        } else if (result != null) {
            // Picking disabled: the capture intent is launched directly, skipping any chooser.
            surveyActivity.startActivityForResult(result, 7885);
        }
    }

    /**
     * Video counterpart of `resolveImagePath`; it differs in checking our file-provider authority
     * before querying and in saving through `saveAttachment` without any image processing.
     */
    private String resolveVideoPath(Intent data) {
        String filepath = null;
        boolean internal = false;
        if (data == null) {
            if (pendingUri == null) {
                pendingUri = Uri.fromFile(new File(lastCapturedPath));
            }
            filepath = pendingUri.getPath();
            scanMediaFile(pendingUri);
        } else if(data.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
            filepath = data.getStringExtra("EXTRA_KEY_USE_INTERNAL");
            internal = true;
        } else {
            Uri uri = data.getData();
            // URIs from our own file provider, and results without data, skip the query and use
            // `pendingUri`, the file prepared for the recorder.
            if (uri != null && (uri.getAuthority() == null || !uri.getAuthority().equals(IntentHelper.getFileProviderAuthority()))) {
                Cursor cursor = null;
                try {
                    // Queries the images DATA column even for videos; a failed query falls back to
                    // the URI path.
                    cursor = surveyActivity.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                } catch (Exception e) {
                    // fall back to the uri path below
                }
                if (cursor == null) {
                    filepath = uri.getPath();
                } else {
                    cursor.moveToFirst();
                    filepath = cursor.getString(0);
                    cursor.close();
                }

                if (filepath == null) {
                    // Unlike `resolveImagePath`, no file-provider branch is needed here, since
                    // those URIs were excluded above.
                    filepath = copyContentUriToFile(uri);
                }
                if (filepath != null) {
                    scanMediaFile(pendingUri);
                }
            } else {
                filepath = pendingUri.getPath();
                scanMediaFile(pendingUri);
            }
        }
        if (filepath != null) {
            try {
                // Returns the attachment id to `handleVideoIntent`, or null when `saveAttachment`
                // reported an error itself.
                String attachmentId =  saveAttachment(filepath, internal);

                return attachmentId;
            } catch (Exception e3) {
                e3.printStackTrace();
                showError("something strange happened");
            }
        } else {
            showError("no image selected");
        }

        return null;
    }


    /**
     * Builds a hand-made JSON string of location and camera EXIF fields for the metadata file.
     * Missing attributes appear as the text "null" inside quotes, and latitude and longitude are
     * unsigned decimal degrees from `parseGpsCoordinate`. If the file cannot be opened, the
     * literal "Data Unavailable" is returned instead of JSON.
     */
    @SuppressLint("InlinedApi")
    private String readExifMetadata(String path) {
        // Kept only when the ExifInterface constructor throws, because the string is replaced with
        // "{" right after.
        String metaData = "Data Unavailable";
        try {
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);

            // make a JSON string from exif data
            metaData = "{";

            // Altitude fields are included only above API 9, so older devices get JSON without
            // them.
            if(Build.VERSION.SDK_INT > 9) {
                metaData += "\"altitude\": \"" + exif.getAttribute("GPSAltitude") + "\"," +
                        "\"altitudeRef\": \"" + exif.getAttribute("GPSAltitudeRef") + "\",";
            }
            metaData +=
               "\"latitude\": \"" + parseGpsCoordinate(exif.getAttribute("GPSLatitude")) + "\"," +
               "\"latitudeRef\": \"" + exif.getAttribute("GPSLatitudeRef") + "\"," +
               "\"longitude\": \"" + parseGpsCoordinate(exif.getAttribute("GPSLongitude")) + "\"," +
               "\"longitudeRef\": \"" + exif.getAttribute("GPSLongitudeRef") + "\"," +
               "\"gpsDateStamp\": \"" + exif.getAttribute("GPSDateStamp") + "\"," +
               "\"gpsTimeStamp\": \"" + exif.getAttribute("GPSTimeStamp") + "\"," +
               "\"dateTime\": \"" + exif.getAttribute("DateTime") + "\"," +
               "\"make\": \"" + exif.getAttribute("Make") + "\"," +
               "\"model\": \"" + exif.getAttribute("Model") + "\"," +
               "\"orientation\": \"" + exif.getAttribute("Orientation") + "\"" +
               "}";
        } catch (IOException e) {
            e.printStackTrace();
        }

        return metaData;
    }

    /**
     * Looks the key up in the app's localization table and returns its translated text.
     */
    private String translate(String string) {
        return LocalizationManager.getInstance().lookup(string);
    }

    /**
     * Imports every item of a multi-select result in the background, each through
     * `copyContentUriToFile` and `processImage`. Each success fires the win callback with its own
     * id, and each failure fires the fail callback with a numeric code, so one bad item does not
     * stop the rest.
     */
    @TargetApi(16)
    private void handleMultipleImages(final Intent data) {
        // Guards against a detached activity or empty ClipData before showing progress, so the
        // progress dialog is never left open.
        if(surveyActivity == null || data == null || data.getClipData() == null || data.getClipData().getItemCount() < 1){ return; }

        surveyActivity.showProgress(translate("ma_message_loading"));

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                ClipData clipData = data.getClipData();
                int count = clipData.getItemCount();

                for(int i = 0; i < count; i++){

                    try{
                        ClipData.Item item = clipData.getItemAt(i);

                        // Each item is copied locally first, because `processImage` needs a
                        // readable file path.
                        String filepath = copyContentUriToFile(item.getUri());

                        if (filepath != null) {
                            try {
                                final String attachmentId = processImage(filepath, false);

                                surveyActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The id is captured in a final local so that each posted
                                        // callback reports its own item.
                                        surveyActivity.evaluateScript(String.format(Locale.US, imageCallBackWin, attachmentId, "image"));
                                    }
                                });
                            } catch (Exception e3) {
                                e3.printStackTrace();
                                showError("Failed to process image. Error: 5462");
                            }

                        } else {
                            showError("Failed to process image. Error: 5463");
                        }
                    }
                    catch (Exception e){
                        // Catches any other per-item failure, such as a null URI, and keeps going
                        // with the next item.
                        showError("Failed to process image. Error: 5464");
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread once all items are done.
                surveyActivity.dismissProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Chooses the attachment's display name. Without a template this is the source file name, e.g.
     * "/sd/MobiAudit/photo.jpg" gives "photo.jpg". With a template, `%ORIGINALFILENAME%` is
     * replaced by "photo", a free name is asked for, and ".jpg" is appended. The chosen name is
     * passed to `callbacks.validateFilename`. In the template case the source name must contain a
     * dot, or `substring` throws.
     */
    private String resolveAttachmentName(String originalPathName) {
        String filename = null;

        if (fileNameTemplate != null) {
            String template = fileNameTemplate;

            if (template.indexOf("%ORIGINALFILENAME%") >= 0) {
                String originalFileNameWithExt = originalPathName.substring(originalPathName.lastIndexOf("/") + 1);
                String originalFileName = originalFileNameWithExt.substring(0, originalFileNameWithExt.lastIndexOf("."));
                template = fileNameTemplate.replace("%ORIGINALFILENAME%", originalFileName);
            }

            // The name is validated before the extension is added, so the validator sees it
            // without ".jpg".
            filename = MobiAuditJSStuff.getFirstFreeAttachmentName(template, surveyActivity.profileId, surveyActivity.surveyId);
            callbacks.validateFilename(filename);
            filename += originalPathName.substring(originalPathName.lastIndexOf("."));
        } else {
            filename = originalPathName.substring(originalPathName.lastIndexOf("/") + 1);
            callbacks.validateFilename(filename);
        }


        return filename;
    }

    /**
     * Builds the JSON metadata string for a video. It uses `MediaMetadataRetriever` when available
     * and falls back to a reduced object (current time, file name, size) if extraction fails. A
     * non-null `filename` overrides the title in both forms. Only the title is JSON-quoted; the
     * other values are inserted as is.
     */
    @SuppressLint("NewApi")
    public String buildVideoMetadata(String path, long fileSize, String filename) {

        // Set only after the full JSON is built, so any exception before that leads to the
        // fallback below.
        boolean resolved = false;
        String duration = null;
        String metaData = "{}";

        // MediaMetadataRetriever needs API level 10
        if(Build.VERSION.SDK_INT >= 10){
            // The retriever is released in `finally` whether or not extraction succeeded.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // get duration
                retriever.setDataSource(path);

                //Obtaining metadata info
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                // Files without an embedded title use their file name, e.g. "VID…mp4".
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if(title == null)
                    title =  path.substring(path.lastIndexOf("/") + 1);

                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

                // Without an embedded date, the current local time is used in "dd/MM/yyyy
                // HH:mm:ss".
                if(date == null) {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                    date = dateFormat.format(calendar.getTime());
                }

                if(filename != null)
                    title = filename;

                String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                // Duration is the retriever's value in milliseconds as text; a missing value
                // becomes "null" in quotes.
                metaData = "{" +
                    "\"date\": \"" + date + "\"," +
                    "\"duration\": \"" + duration + "\"," +
                    "\"mimetype\": \"" + mime + "\"," +
                    "\"title\": " + JSONObject.quote(title) + "," +
                    "\"size\": \"" + fileSize + "\"}";

                resolved = true;
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The fallback keeps a duration already read before the failure; otherwise it is written
        // as "null".
        if(!resolved) {

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            String date = dateFormat.format(calendar.getTime());

            // This slice starts at the last "/", so the fallback title keeps the leading slash,
            // e.g. "/clip.mp4".
            String origFilename = path.substring(path.lastIndexOf("/"));

            if(filename != null)
                origFilename = filename;

            metaData = "{" +
                    "\"date\": \"" + date + "\"," +
                    "\"duration\": \"" + duration + "\"," +
                    "\"title\": " + JSONObject.quote(origFilename) + "," +
                    "\"size\": \"" + fileSize + "\"}";
        }


        return metaData;
    }

    /**
     * Turns a source image into a stored attachment. It writes the compressed original as
     * "<uuid>.txt", a rotated thumbnail as "<uuid>thumb.txt" and EXIF JSON as "<uuid>meta.txt"
     * under the profile and survey folder. It then registers the record and returns the uuid, or
     * null after reporting through `showError` when compression fails. Internal sources are
     * deleted once they have been registered.
     */
    String processImage(String inputFile, boolean internal) throws IOException {

        // The relative path is kept so the internal source can be deleted through `FileStorage` at
        // the end.
        String originalPath = inputFile;
        if (internal) {
            inputFile = resolveInternalPath(inputFile);
        }

        String attachmentFileName = resolveAttachmentName(inputFile);
        String uuid = UUID.randomUUID().toString();

        // All stored files use the ".txt" extension whatever their content.
        String servername = "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + uuid + ".txt";

        FileStorage.fileExists(true, servername);
        File storeOriginal = FileStorage.getFile(true, servername);

        // Area limit of 4 megapixels at JPEG quality 70.
        boolean compressed = compressToFile(inputFile, storeOriginal, 4000000, 70);

        try{
            // Runs before the compression result is checked; failures only lose metadata and do
            // not stop the import.
            copyExifTags(inputFile, storeOriginal.getPath());
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // A failed compression leaves the already prepared storage file in place and reports an
        // error.
        if (!compressed) {
            showError("failed comressing");
            return null;
        }

        int orientation = 0;

        try{
            androidx.exifinterface.media.ExifInterface exifReader = new androidx.exifinterface.media.ExifInterface(inputFile);
            // Read from the untouched source, because the thumbnail needs the camera's
            // orientation; 0 means unknown and leads to no rotation.
            orientation = exifReader.getAttributeInt("Orientation", 0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // make thumbnail
        String fileNameThumb = "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + uuid + "thumb" + ".txt";
        File thumbnail = FileStorage.getFile(true, fileNameThumb);

        // Thumbnail at JPEG quality 85, subsampled toward `maxWidth` x `maxHeight`.
        if (!compressWithRotation(inputFile, thumbnail, maxWidth, maxHeight, 85, orientation)) {
            showError("failed comressing");
            return null;
        }

        // read gps location and other exif data
        String metaData = readExifMetadata(inputFile);

        // The EXIF JSON goes into app storage beside the image.
        String metaFilePath = "/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + uuid + "meta" + ".txt";
        FileStorage.copyFile(true, metaFilePath, metaData, false);

        Survey survey = InboxManager.getInstance().getInbox(surveyActivity.profileId).getSurveyById(surveyActivity.surveyId);
        survey.setHasAttachments(true);

        AttachmentStore attachments = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> imageMap = attachments.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);

        AttachmentImage img = new AttachmentImage();
        // The recorded size is that of the stored (possibly recompressed) file, not the source.
        img.setFileSizeInBytes(storeOriginal.length());
        img.setOriginalName(attachmentFileName);
        img.setDeleted(false);
        img.setInternalFile(true);
        img.setMataFilePath(metaFilePath);
        img.setThumbnailFilePath(fileNameThumb);
        img.setFilename(servername);
        img.setId(uuid);
        img.setQid(imageQuestionId);
        img.setType("image");
        img.setSynced(false);
        imageMap.put(uuid, img);
        attachments.saveAttachments(surveyActivity.profileId, surveyActivity.surveyId, imageMap);
        survey.addToImageCount(1);

        // Only internal captures are deleted, because their content now lives under the uuid name;
        // external files stay where they are.
        if (internal) {
            try {
                FileStorage.getFile(internal, originalPath).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return uuid;
    }

    /**
     * Entry point for image results: OK with ClipData items goes to the multi-image import, any
     * other OK result to the single-image path, and everything else fires the fail callback with
     * "user cancel".
     */
    public void handleImageResult(int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {

            if (Build.VERSION.SDK_INT >= 16) {

                // Single picks may also come as one-item ClipData, which is then taken through the
                // multi-image path as well.
                if (intent != null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                    handleMultipleImages(intent);
                    return;
                }
            }

            handleImageIntent(intent);

        } else {
            showError("user cancel");
        }
    }

    /**
     * Shows progress, resolves and processes one image on a thread-pool `AsyncTask`, and fires the
     * win callback on the UI thread. Failures have already fired the fail callback inside
     * `resolveImagePath`.
     */
    public void handleImageIntent(final Intent intent) {
        surveyActivity.showProgress(translate("ma_message_loading"));

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {


                final String filepath = resolveImagePath(intent);

                if (filepath != null) {
                    surveyActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // `filepath` actually holds the attachment uuid returned by
                            // `processImage`.
                            surveyActivity.evaluateScript(String.format(Locale.US, imageCallBackWin, filepath, "image"));
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                surveyActivity.dismissProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must be called with the bundle written by `saveState` before a pending result is handled, so
     * the callbacks and `lastCapturedPath` are back in place; `pendingUri` is not restored.
     */
    public void restoreState(Bundle savedInstanceState) {
        imageCallBackFail = savedInstanceState.getString("GetImage.imageCallBackFail");
        imageCallBackWin = savedInstanceState.getString("GetImage.imageCallBackWin");
        imageQuestionId = savedInstanceState.getString("GetImage.imageQuestionId");
        lastCapturedPath = savedInstanceState.getString("GetImage.lastImageFilename");
    }

    public void setCaptureSettings(CaptureAttachmentSettings captureSettings) {
        this.captureSettings = captureSettings;

    }

    public void setSurveyActivity(SurveyActivity surveyActivity) {
        this.surveyActivity = surveyActivity;
    }

    /**
     * Safe to call from background threads, because the script runs on the UI thread;
     * `imageCallBackFail` must already be set.
     */
    void showError(final String error) {
        surveyActivity.runOnUiThread(new Runnable() {
            public void run() {
                surveyActivity.evaluateScript(String.format(Locale.US, imageCallBackFail, error));
            }
        });
    }

    /**
     * Starts video capture or picking with request code 7886, building the options from
     * `captureSettings` and camera permission. Depending on them it launches the in-app recorder
     * directly, shows a chooser, or on API 29+ with three or more options first asks through
     * `SourceTypeChooserDialog`. The result comes back to `handleVideoResult`.
     */
    void startVideoCapture(String imageWinCallback, String imageErrorCallback, String questionId) {
        pendingUri = null;
        imageCallBackFail = imageErrorCallback;
        imageCallBackWin = imageWinCallback;
        imageQuestionId = questionId;
        // Zero bounds mark a video session; `processImage` would otherwise use them for
        // thumbnails.
        maxWidth = 0;
        maxHeight = 0;

        // A public video file is always prepared, because third-party recorders write to it even
        // when the in-app recorder uses internal storage.
        pendingUri = getOutputUri(123);
        Intent videoPickerIntent = new Intent(surveyActivity, VideoRecorder.class);

        if(captureSettings.captureToInternal) {
            videoPickerIntent.putExtra("EXTRA_KEY_USE_INTERNAL", "/"+surveyActivity.profileId+"/"+surveyActivity.surveyId+"/"+generateVideoName());
        } else{
            videoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        }

        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        IntentHelper.putOutputUri(captureIntent, pendingUri);

        Intent videoPickerGalleryIntent = new Intent();
        videoPickerGalleryIntent.setType("video/*");
        videoPickerGalleryIntent.setAction(Intent.ACTION_PICK);


        // The default chooser target is the gallery's video picker; the branches below may replace
        // it.
        Intent launchedIntent = videoPickerGalleryIntent;
        List<Intent> captureIntents = new ArrayList<Intent>();
        boolean cancel = false;

        // With recording disabled, only the gallery picker is offered, through the chooser with an
        // empty initial list.
        if (captureSettings.allowRecordingVideo) {
            if (captureSettings.allow3rdPartyVideoRecorders && surveyActivity.cameraPermissions.hasAllPermissions()) {
                IntentHelper.addCameraAwareIntents(captureIntents, captureIntent);
            }
            if (captureSettings.allowPickingVideo) {
                // The in-app recorder is appended last, so the dialog's capture choice below picks
                // it as the main entry.
                captureIntents.add(IntentHelper.relabelVideoRecorder(videoPickerIntent));
                int pickerCount = captureIntents.size();

                // show the source type dialog only if number of options is >= 3
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pickerCount >= 3) {
                    // The dialog launches the chooser itself, so the generic launch at the end is
                    // skipped.
                    cancel = true;
                    launchedIntent = Intent.createChooser(videoPickerGalleryIntent, translate("R.string.title_getaudio_select_source"));
                    final SourceTypeChooserDialog sourceChooserDialog = new SourceTypeChooserDialog();
                    final Intent finalLaunchedIntent = launchedIntent;
                    sourceChooserDialog.setItemClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.choose1Layout:
                                    // Choosing record makes the last recorder intent the chooser's
                                    // main entry and offers the rest beside it, replacing the
                                    // gallery.
                                    Intent lastItem = captureIntents.remove(captureIntents.size() - 1);
                                    finalLaunchedIntent.putExtra(Intent.EXTRA_INTENT, lastItem);
                                    finalLaunchedIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Parcelable[0]));
                                    break;
                                case R.id.choose2Layout:
                                    // Choosing pick launches the plain gallery chooser with no
                                    // extra entries.
                                    break;
                                default:
                                    return;
                            }
                            surveyActivity.startActivityForResult(finalLaunchedIntent, 7886);
                            sourceChooserDialog.dismiss();
                        }
                    });
                    sourceChooserDialog.show(surveyActivity.getSupportFragmentManager(), DIALOG_TAG);
                }

            } else if (captureIntents.size() > 0) {
                // Below API 23 a third-party recorder becomes the main entry and the in-app
                // recorder is listed beside it.
                if (Build.VERSION.SDK_INT < 23) {
                    launchedIntent = captureIntents.remove(captureIntents.size() - 1);
                    captureIntents.add(IntentHelper.relabelVideoRecorder(videoPickerIntent));
                } else {
                    captureIntents.add(IntentHelper.relabelVideoRecorder(videoPickerIntent));
                    // From API 23 the main entry is a component in the app's own package with the
                    // video-capture action, and all recorders are listed beside it.
                    launchedIntent = new Intent();
                    launchedIntent.setComponent(new ComponentName(BaseApplication.getAppContext().getPackageName(), "com.cylara.mobiaudit.fake.intent"));
                    launchedIntent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                }
            } else {
                // With no third-party recorders and picking disabled, the in-app recorder starts
                // directly without a chooser.
                surveyActivity.startActivityForResult(videoPickerIntent, 7886);
                return;
            }
        }

        if (!cancel) {
            Intent chooserIntent = Intent.createChooser(launchedIntent, translate("R.string.title_getimage_select_source"));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Parcelable[0]));

            surveyActivity.startActivityForResult(chooserIntent, 7886);
        }
    }

    /**
     * Resets the pending URI, stores the callbacks, question id and thumbnail bounds for this
     * session, then shows the source chooser.
     */
    void startImageCapture(String imageWinCallback, String imageErrorCallback, String questionId, int maxWidth,
                           int maxHeight) {
        pendingUri = null;
        imageCallBackFail = imageErrorCallback;
        imageCallBackWin = imageWinCallback;
        imageQuestionId = questionId;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        launchImageChooser();
    }

    public void setAllowPicking(boolean allowPicking) {
        this.allowPicking = allowPicking;
    }

    /**
     * A failed result carrying "RESULT_EXTRA_ERROR" is logged to the activity log with its stack
     * text and shown as a toast; every non-OK result then fires the fail callback.
     */
    public void handleVideoResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            handleVideoIntent(intent);
        } else {
            if (intent != null && intent.getStringExtra("RESULT_EXTRA_ERROR") != null) {
                ActivityLog.log(
                        surveyActivity.profileId,
                        surveyActivity.surveyId,
                        "VIDEO R",
                        intent.getStringExtra("RESULT_EXTRA_ERROR") + " Stack: " + intent
                                .getStringExtra("RESULT_EXTRA_ERROR_EXCEPTION")
                );
                Toast.makeText(surveyActivity, "Video Recorder Error.", Toast.LENGTH_SHORT).show();
            }
            showError("user cancel");
        }
    }

    /**
     * Video counterpart of `handleImageIntent`, passing "video" as the type argument to the win
     * callback.
     */
    public void handleVideoIntent(final Intent intent) {
        surveyActivity.showProgress(translate("ma_message_loading"));

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {


                final String attachmentId = resolveVideoPath(intent);

                if (attachmentId != null) {
                    surveyActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            surveyActivity.evaluateScript(String.format(Locale.US, imageCallBackWin, attachmentId, "video"));
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                surveyActivity.dismissProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves the fields that `restoreState` reads back; the keys must stay identical on both sides.
     */
    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putString("GetImage.lastImageFilename", lastCapturedPath);
        savedInstanceState.putString("GetImage.imageCallBackFail", imageCallBackFail);
        savedInstanceState.putString("GetImage.imageCallBackWin", imageCallBackWin);
        savedInstanceState.putString("GetImage.imageQuestionId", imageQuestionId);
    }

    /**
     * Null disables templating; otherwise `%ORIGINALFILENAME%` is the only placeholder replaced in
     * `resolveAttachmentName`.
     */
    public void setFileNameTemplate(String attachmentFilenameTemplate) {
        fileNameTemplate = attachmentFilenameTemplate;
    }
}
