/*
 * Serves read-only file descriptors for three kinds of content URI, chosen by the first path
 * segment. "attachment" and "thumbnail" URIs carry survey group, survey and attachment ids; these
 * are resolved through AttachmentStore and opened through FileStorage, using either the
 * attachment's filename or its thumbnail path. Any other URI is taken as a path below the app's
 * files directory and is opened only if its canonical form lies inside that directory. The query,
 * insert, update, delete and getType operations all throw UnsupportedOperationException.
 */
package com.cylara.mobiaudit.survey;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.model.AttachmentStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class LocalFileContentProvider extends ContentProvider {

	private static final String TAG = LocalFileContentProvider.class.getName();
	
	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri uri) {

		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {

		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public boolean onCreate() {
		return true; // Always indicate that the content provider is operational.
	}

	/**
	 * Assumes at least one path segment, and four for the attachment and thumbnail forms; shorter
	 * URIs fail with an index exception instead of FileNotFoundException.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		ParcelFileDescriptor pfd = null;

		List<String> segments = uri.getPathSegments();
		String thisProvider = segments.get(0);
		boolean internal = false;
		String filename = "";
		// Example: content path /attachment/G1/S7/A3 loads the attachments of group G1 and survey
		// S7, then picks entry A3.
		if ("attachment".equals(thisProvider)) {
			String surveyGroupID = segments.get(1);
			String surveyID = segments.get(2);
			String attachmentID = segments.get(3);

			AttachmentStore store = AttachmentStore.getInstance();
			AttachmentImage storedImage = store.loadAttachments(surveyGroupID,
					surveyID).get(attachmentID);
			
			if (storedImage == null) {
				throw new FileNotFoundException("No attachment record for " + uri);
			}
			// Says whether FileStorage should look in internal or external storage for the name
			// read below.
			internal = storedImage.isInternalFile(); 
			filename = storedImage.getFilename(); 
			
		} else if ("thumbnail".equals(thisProvider)) {
			
			String surveyGroupID = segments.get(1);
			String surveyID = segments.get(2);
			String attachmentID = segments.get(3);

			AttachmentStore store = AttachmentStore.getInstance();
			AttachmentImage storedImage = store.loadAttachments(surveyGroupID,
					surveyID).get(attachmentID);
			
			if (storedImage == null) {
				throw new FileNotFoundException("No attachment record for " + uri);
			}
			internal = storedImage.isInternalFile(); 
			filename = storedImage.getThumbnailFilePath(); 
			
		} else {
			// Both sides are made canonical, so ".." parts and symbolic links are resolved before
			// the containment check. Example: /docs/../../x resolves to a location outside the
			// files directory, and the method returns null.
			try {
				String basePath = String.valueOf(AppFiles.getFilesDir());
				File baseDir = new File(basePath).getCanonicalFile();
				File requested = new File(basePath + uri.getPath()).getCanonicalFile();
				if (isWithin(baseDir, requested)) {
					pfd = ParcelFileDescriptor.open(requested,
							ParcelFileDescriptor.MODE_READ_ONLY);
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pfd;
		}
		
		File file = FileStorage.getFile(internal, filename);
	    // Reached only from the attachment or thumbnail branches; a missing file on disk throws
	    // FileNotFoundException from open.
	    pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		return pfd;
	}

	/**
	 * Walks up from file through its parents and returns true when one of them equals baseDir,
	 * including file itself. It relies on both arguments being canonical, because equals compares
	 * paths and does not resolve them.
	 */
	private static boolean isWithin(File baseDir, File file) {
		for (File f = file; f != null; f = f.getParentFile()) {
			if (f.equals(baseDir)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
			String arg4) {

		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {

		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
