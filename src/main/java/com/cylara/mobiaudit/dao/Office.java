package com.cylara.mobiaudit.dao;

/**
 * A shopper office (country site) to choose from. Stored with Gson under PREF_KEY_OFFICE; the
 * language and country codes select the app locale, the image names the flag drawable
 * ("flag_" + image).
 */
public class Office {

	private String name;
	private String url;
	private String image;
	private String langCode;
	private String countryCode;

	public String getCountryCode() {
		return countryCode;
	}

	public String getImage() {
		return image;
	}

	public String getLangCode() {
		return langCode;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The office chooser's ArrayAdapter shows this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
