/*
 * Holds a survey's key, name and validity flag, set once by the package-private constructor and
 * readable only through getters.
 */
package com.cylara.mobiaudit.sync;

class SurveyRecord {
	private String key;
	private boolean valid;
	private String name;

	SurveyRecord(boolean valid, String key, String name) {
		this.valid = valid;
		this.name = name;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return valid;
	}
}
