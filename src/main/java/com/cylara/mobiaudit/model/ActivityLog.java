/*
 * Appends timestamped, tab-separated activity records to a per-profile log file, written through
 * the secure store when the app is encrypted and as plain text otherwise. When debugEnabled is
 * set, records go to a content provider instead, and debug notices are dropped. Writes, reads and
 * deletions of the log files all take the same private lock, so a read or clear never interleaves
 * with an append.
 */
package com.cylara.mobiaudit.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.SecureFileStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityLog extends StorageFiles {

	public static boolean debugEnabled = false;
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
	/**
	 * The log methods are synchronized on the class, but clear and read are not, so this separate
	 * lock is what orders file access across all of them.
	 */
	private static final Object lock = new Object();

	public synchronized static void log(String profileId, String surveyId, String type, String message) {
		log(profileId, surveyId, type, message, false);
	}

	public synchronized static void log(String profileId, String surveyId, String type, String message, boolean isDebugNotice) {
		// With debugging on, a call marked as a debug notice writes nothing at all.
		if ( debugEnabled && isDebugNotice) {
			return;
		}
		if ( debugEnabled ) {
			insertLogRecord( profileId, surveyId, type, message );
		} else {
			try {
				StringBuilder builder = new StringBuilder();

				// The formatter is shared and static, so the zone is set on it before each use;
				// timestamps are always UTC, for example "20240102 13:05:09".
				timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				builder.append(timestampFormat.format(new Date()));
				builder.append("\t");
				builder.append(surveyId);
				builder.append("\t");
				builder.append(type);
				builder.append("\t");
				builder.append(android.os.Process.myPid() + " " + message);
				builder.append("\n");

				// records are interleaved across surveys
				synchronized( lock ) {
					// All records for a profile share one file, whatever survey they came from.
					String path = logFilePath(profileId);
					if (BaseApplication.getInstance().isEncrypted()) {
						// append to the secure store
						SecureFileStore.appendRecord(path, builder.toString());
					} else {
						// write to a plaintext file
						AppFiles.writeFile(path, builder.toString(), true);
					}
				}
			} catch ( Exception e ) {
				// Failures are printed and swallowed, so logging never throws to its caller.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each field is stored as its own column of one provider row, with no timestamp added here.
	 */
	private static void insertLogRecord(String profileId, String surveyId, String type, String message) {
		Context context = BaseApplication.getAppContext();
		ContentValues values = new ContentValues();
		values.put( "KEY_PROFILE_ID", profileId );
		values.put( "KEY_SURVEY_ID", surveyId );
		values.put( "KEY_TYPE", type );
		values.put( "KEY_MESSAGE", message );
		context.getContentResolver().insert( Uri.parse( "content://uk.co.mysteryshoppers.android.blackBox/appent" ), values );
	}

	// Intentionally does nothing.
	public static void writeContent(String absolutePath, String fileContent) {
	}

	public static void clearLog(String profileId) {
		synchronized( lock ) {
			AppFiles.deleteFile(logFilePath(profileId));
		}
	}

	public static void clearBackupLog(String profileId) {
		synchronized( lock ) {
			AppFiles.deleteFile(backupLogFilePath(profileId));
		}
	}

	private static String logFilePath(String profileId) {
		// For profile "p1" this gives the path separator followed by "p1/bbb.txt".
		return BaseApplication.getPathSeparator() + profileId + "/bbb.txt";
	}

	private static String backupLogFilePath(String profileId) {
		return BaseApplication.getPathSeparator() + profileId + "/bb.txt";
	}

	public static String readLog(String profileId) {
		String path = logFilePath(profileId);
		// A missing file yields null without taking the lock.
		if (!AppFiles.fileExists(path)) {
			return null;
		} else {
			synchronized( lock ) {
				// The encrypted reader must match appendRecord, which log uses to write this file.
				return BaseApplication.getInstance().isEncrypted() ? SecureFileStore.readRecords(path) : StorageFiles.readFileContent(path);
			}
		}
	}

	public static String readBackupLog(String profileId) {
		String path = backupLogFilePath(profileId);
		if (!AppFiles.fileExists(path)) {
			return null;
		} else {
			synchronized( lock ) {
				// The backup log is read as one serialized string, not as appended records.
				return BaseApplication.getInstance().isEncrypted() ? SecureFileStore.readSerializedString(path) : StorageFiles.readFileContent(path);
			}
		}
	}
}
