/*
 * Downloads translations from a web service and saves each locale as an XML properties file. The
 * set of downloaded codes and the time of the last successful update are kept in shared
 * preferences. checkForUpdates starts a background task unless one is running or the stored update
 * is under two days old, and loadLastUpdated reads that time. The task asks for translations newer
 * than that time and saves each one, which makes LocalizationManager reload it if it is the
 * current locale. On success the time is stored and the locale is chosen again from the device.
 */
package com.cylara.mobiaudit.model.localization;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.files.DateFormats;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.StorageFiles;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationUpdater {


	private static LocalizationUpdater instance;

	/**
	 * Epoch millis of the last successful update, or null when none is known; null lets the next
	 * check run and send a fixed starting version.
	 */
	private Long lastUpdated;
	private HashSet<String> supportedLocales;
	/**
	 * True while a check or task runs, so overlapping calls return at once; onPostExecute clears
	 * it, and so does an early return.
	 */
	private boolean updating;


	private void saveLocale(String key, JSONObject translation) throws IOException, JSONException {

		// Normalizes the code the same way as LocalizationManager.findLocale, so pt-BR is saved as
		// pt_br and lookups match the file.
		String full = key.trim().toLowerCase(Locale.US).replace("-", "_");

		Properties prop = new Properties();

		Iterator<String> itr = translation.keys();
		while(itr.hasNext()) {
			String sk = itr.next();
			String value = translation.getString(sk);
			prop.setProperty(sk, value);
		}


		FileOutputStream fos = StorageFiles.openLocalizationWriter(full);
		prop.storeToXML(fos, null);
		fos.flush();
		fos.close();
		// The set is saved on every call; the manager reloads the file, new or overwritten, if it
		// is in use.
		supportedLocales.add(full);
		saveSupportedLocales();
		LocalizationManager.getInstance().onRemoteLocaleUpdated(full);

	}

	private  LocalizationUpdater() {

	}

	public static LocalizationUpdater getInstance() {
		if (LocalizationUpdater.instance == null) {
			LocalizationUpdater.instance = new LocalizationUpdater();
		}
		return LocalizationUpdater.instance;
	}

	private void loadSupportedLocales() {
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
		String s  = sp.getString("PREF_KEY_SUPPORTED_REMOTE_LOCALIZATIONS", null);

		if(s == null) {
			supportedLocales = new HashSet<String>();
		} else {
			// The set is stored as one comma-joined string: "fr,pt_br" gives the set {fr, pt_br}.
			String[] codes = s.split(",");
			List<String> list =  Arrays.asList(codes);
			supportedLocales = new HashSet<String>(list);
		}
	}

	private void saveLastUpdated() {

		if(lastUpdated == null) {
			return;
		}
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
		sp.edit().putLong("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED", lastUpdated).commit();
	}

	private void saveSupportedLocales() {
		if(supportedLocales == null) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		Object[] codes =  supportedLocales.toArray();
		for(Object o:codes) {
			sb.append((String) o);
			sb.append(",");
		}
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
		// Drops the trailing comma, so {fr, de} is stored as "fr,de", in the set's own iteration
		// order.
		sp.edit().putString("PREF_KEY_SUPPORTED_REMOTE_LOCALIZATIONS", sb.substring(0, sb.length() -1)).commit();
	}


	public HashSet<String> getSupportedLocales() {
		if(supportedLocales == null) {
			loadSupportedLocales();
		}
		return supportedLocales;
	}



	public Properties loadLocaleProperties(String locale) {
		// Reads the downloaded XML file for the code; a parse error is printed and the properties
		// are still returned.
		FileInputStream is = StorageFiles.openLocalization(locale);
		Properties p = new Properties();
		try{
			p.loadFromXML(is);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The stream is closed whether or not loading succeeded.
		try {
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	public void loadLastUpdated() {
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
		long l = sp.getLong("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED", 0);
		// Zero is the default for a missing preference and is read as never updated.
		if(l == 0) {
			lastUpdated = null;
		} else {
			lastUpdated = l;
		}

	}

	@SuppressLint("NewApi")
	public void checkForUpdates() {

        if(this.updating) {
            return;
        }

        updating = true;

        if(lastUpdated != null) {
            long diff = new Date().getTime() - lastUpdated;
            // Two days is 172,800,000 ms: an update 30 hours ago skips the check, one 50 hours ago
            // lets it run.
            if (diff < 2 * (24 * 60 * 60 * 1000)) {
				// check at most every two days
                updating = false;
                return;
            }
        }

        AsyncTask<Void, Void, Boolean>  a = new UpdateTask();
        // executeOnExecutor exists from API 11 on; the thread pool lets this task run beside other
        // AsyncTasks instead of queueing on the serial executor.
        if(Build.VERSION.SDK_INT >=11) {
	        a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	a.execute();
        }
	}


	private class UpdateTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {

			HttpRequest req = new HttpRequest();
			StringBuilder sb = new StringBuilder();
			String version;
			// The version sent is the last update time, or a fixed starting date when none is
			// stored; the value contains a space, so it is URL-encoded.
			if(lastUpdated != null) {
				sb.append("https://survey-portal.example/mobiaudit/getGlobalization.asp");
				sb.append("?version=");
				version = DateFormats.formatSqlUs(new Date(lastUpdated));
			} else {
				sb.append("https://survey-portal.example/mobiaudit/getGlobalization.asp");
				sb.append("?version=");
				version = "2023-01-04 14:00:00";
			}

			sb.append(StringUtils.urlEncode(version));

			String url = sb.toString();
			req.setUrl(url);
			String res = req.execute();
			// A null response is a failure, so onPostExecute leaves lastUpdated unchanged and the
			// next check tries again.
			if(res == null) {
				return false;
			}

			JSONObject locales;
			try {
				JSONObject params2 = new JSONObject(res);
				// Expects an object under "globalization" that maps each locale code to an object
				// of key and value translations.
				locales = params2.getJSONObject("globalization");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}


			Iterator<String> itr = locales.keys();

			// The first locale that fails to read or save stops the loop and fails the run;
			// locales saved before it stay on disk and in the supported set.
			while(itr.hasNext()) {
				String key = itr.next();
				JSONObject translation;
				try {
					translation = locales.getJSONObject(key);
					saveLocale(key, translation);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			return true;

		}

		/**
		 * Runs on the main thread after the background work. On success it records the current
		 * time as the update time and runs locale selection again, so a newly downloaded code can
		 * be chosen.
		 */
		protected void onPostExecute(Boolean result) {

			if(result) {
				lastUpdated = new Date().getTime();
				saveLastUpdated();
				LocalizationManager.getInstance().selectLocaleFromDevice();
			}

			updating = false;
			super.onPostExecute(result);
		};
	}



}
