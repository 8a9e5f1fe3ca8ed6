package com.cylara.mobiaudit;

import java.util.Arrays;
import java.util.HashSet;

public class MobiAuditApplication extends AppSettings {

	/**
	 * Codes are lowercase, with underscores for variants such as "en_gb".
	 */
	public static final HashSet<String> SUPPORTED_LOCALES = new HashSet<>(Arrays.asList(
			"ar", "bg", "ca", "cs", "da", "de", "el", "en", "en_gb", "en_tc",
			"es", "fi", "fr", "hr", "it", "ja", "ko", "mm", "nl", "no", "pt",
			"ru", "sk", "sl", "sv", "vi", "zh"));

	/**
	 * Both entries are also in SUPPORTED_LOCALES.
	 */
	public static final HashSet<String> CORE_LOCALES =
			new HashSet<>(Arrays.asList("en", "es"));
}
