/*
 * Resolves localized strings from three property sets: the current locale, an active set for a
 * language the caller names, and English defaults. selectLocaleFromDevice picks the current
 * locale, and loadEnglish fills the defaults used by lookup. getString tries the active set for
 * the requested language, then falls back to lookup over the current and default sets. Downloaded
 * codes win over bundled ones with the same code. Listeners from the registrar are told when the
 * current locale is reloaded or replaced after the first selection.
 */
package com.cylara.mobiaudit.model.localization;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.events.Broadcaster;
import com.cylara.mobiaudit.events.Registrar;
import com.cylara.mobiaudit.model.ShopperSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

public class LocalizationManager {

	private static LocalizationManager instance;

	private LocaleKey currentLocale;
	private String lastLanguage;

	private Properties currentProps;
	private Properties activeProps;
	private Properties defaultProps;

	private Broadcaster<Void> notifier = new Broadcaster<Void>();


	private LocalizationManager() {

	}

	/**
	 * Normalizes the key, so " en-US " becomes en_us. It then tries the full code remotely, then
	 * locally, then the first two letters the same way. It returns null for a null key or when
	 * nothing matches; with only a local pt, the key pt-BR gives LOCAL pt.
	 */
	private LocaleKey findLocale(HashSet<String> local, HashSet<String> remote, String key) {

		if (key == null) {
			return null;
		}

		String full = key.trim().toLowerCase(Locale.US).replace("-", "_");

		if (remote.contains(full)) {
			return new LocaleKey(LocaleKey.Source.REMOTE, full);
		}

		if (local.contains(full)) {
			return new LocaleKey(LocaleKey.Source.LOCAL, full);
		}

		// A two-letter code has no shorter prefix to try.
		if (full.length() > 2) {
			String two = full.substring(0, 2);

			if (remote.contains(two)) {
				return new LocaleKey(LocaleKey.Source.REMOTE, two);
			}

			if (local.contains(two)) {
				return new LocaleKey(LocaleKey.Source.LOCAL, two);
			}
		}

		return null;
	}


	private Properties loadProperties(LocaleKey  lk) {
		if(lk.getUpdater()== LocaleKey.Source.LOCAL) {
			return loadLocalProps(lk.getCode());
		}
		return loadRemoteProps(lk.getCode());
	}

	private void switchLocale(LocaleKey lk) {

		// Choosing the same source and code again does nothing: no reload and no notification.
		if(lk.equals(this.currentLocale)) {
			return;
		}

		BaseApplication.getInstance().setLocaleTag(lk.getCode());
		// The first selection does not notify listeners; later switches do.
		boolean initalLoad = (currentLocale == null);

		currentProps = loadProperties(lk);

		this.currentLocale = lk;

		if(!initalLoad) {
			this.notifyChanged();
		}
	}

	private void selectActive(String language) {

		LocaleKey lk;
		HashSet<String> localSupported = MobiAuditApplication.SUPPORTED_LOCALES;
		HashSet<String> remoteSupported = LocalizationUpdater.getInstance().getSupportedLocales();

		lk = findLocale(localSupported, remoteSupported, language);
		if(lk == null) {
			// we don't have this language
			activeProps = defaultProps;
			return;
		}

		// Reuses the set already loaded for the current locale instead of reading the same file
		// again.
		if(currentLocale.equals(lk)) {
			activeProps = currentProps;
			return;
		}

		activeProps = loadProperties(lk);
	}

	private Properties loadRemoteProps(String code) {
		return LocalizationUpdater.getInstance().loadLocaleProperties(code);
	}


	public static LocalizationManager getInstance() {
		if (instance == null) {
			instance = new LocalizationManager();
		}
		return instance;
	}

	/**
	 * Reads the bundled XML properties file strings/strings_<code>.xml and returns null when it
	 * cannot be opened or parsed.
	 */
	private Properties loadLocalProps(String code) {
		InputStream is;
		Properties p = new Properties();

		AssetManager am = BaseApplication.getAppContext().getAssets();
		try {
			is = am.open("strings/strings_" + code+".xml");
			p.loadFromXML(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			p = null;
		}
		return p;
	}

	private void notifyChanged() {
		 notifier.publish(null);
	}

	public void reloadCurrent() {
		currentProps = loadProperties(currentLocale);
		// Clearing lastLanguage makes the next getString choose its active set again, so it can
		// pick up the set just reloaded.
		lastLanguage = null;
		this.notifyChanged();
	}

	public LocaleKey getCurrentLocale() {
		return currentLocale;
	}

	public String getString(String tag, String language) {

		String change = language.trim().toLowerCase(Locale.US);
		// The active set is chosen again only when the language differs from the previous call, so
		// repeated calls in one language cost a single string compare.
		if(lastLanguage == null ||!lastLanguage.equals(change)) {
			selectActive(change);
			lastLanguage = change;
		}
		// With no active set, or a tag missing from it, the tag is resolved through lookup.
		String res = activeProps != null ? activeProps.getProperty(tag, null) : null;
		if(res == null) {
			res = lookup(tag);
		}
		return res;
	}

	/**
	 * Called after a download wrote a locale's file; only a remote current locale is
	 * reloaded.
	 */
	public void onRemoteLocaleUpdated(String tag) {
		LocaleKey lk = new LocaleKey(LocaleKey.Source.REMOTE,tag);
		// Cleared every time, since the active set may come from the updated file even when the
		// current locale does not.
		lastLanguage = null;
		if(lk.equals(currentLocale)) {
			reloadCurrent();
		}
	}

	public Registrar getNotifierValue() {
		return this.notifier.getRegistrar();
	}

	public String lookup(String tag) {
		// Turns tags into the stored key form: "R.string.title" and "title" both become
		// "ma_title". When no set is loaded, or the key is found in neither set, the normalized
		// key itself is returned.
		String key = tag;
		if (key != null && key.startsWith("R.string.")) {
			key = key.substring(9);
		}
		if (key != null && !key.startsWith("ma_")) {
			key = "ma_" + key;
		}

		if(currentProps == null && defaultProps == null) {
			return key;
		}

		String data;
		if(currentProps != null) {
			data = currentProps.getProperty(key, null);
			if(data != null) {
				return data;
			}
		}
		return  defaultProps.getProperty(key, key);
	}

	public void loadEnglish() {
		defaultProps = loadLocalProps("en");
	}

	public void selectLocaleFromDevice() {

		HashSet<String> localSupported = MobiAuditApplication.SUPPORTED_LOCALES;
		HashSet<String> remoteSupported = LocalizationUpdater.getInstance().getSupportedLocales();

		LocaleKey lk;

		// Tries, in order, the user's language override, the office's language and country, the
		// system language, then English. The first match wins; if none matches, the current locale
		// stays as it was.
		String override = ShopperSettings.getInstance().getLanguageOverride();
		lk = findLocale(localSupported, remoteSupported, override);
		if(lk != null) {
			// try con user override
			switchLocale(lk);
			return;
		}

		Office user = ShopperSettings.getInstance().getOffice();
		if(user != null) {
			// An office with language pt and country BR gives pt_br, which falls back to pt when
			// only that code exists.
			lk = findLocale(localSupported, remoteSupported, user.getLangCode() + "_" + user.getCountryCode());
			if (lk != null) {
				// try con user  Country locale
				switchLocale(lk);
				return;
			}
		}

		String system = Resources.getSystem().getConfiguration().locale.getLanguage();
		lk = findLocale(localSupported, remoteSupported, system);
		if(lk != null) {
			// try con system locale
			switchLocale(lk);
			return;
		}

		lk = findLocale(localSupported, remoteSupported, "en");
		if(lk != null) {
			// try english
			switchLocale(lk);
			return;
		}
	}

}
