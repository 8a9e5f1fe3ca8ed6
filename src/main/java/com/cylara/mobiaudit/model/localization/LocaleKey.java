/*
 * Identifies a translation set by its code and by whether it comes from bundled assets (LOCAL) or
 * downloaded files (REMOTE). Two keys are equal only when both the source and the code match.
 */
package com.cylara.mobiaudit.model.localization;

public class LocaleKey {

	public enum Source {
		LOCAL,
		REMOTE
	}

	private Source updater;

	private String code;

	public LocaleKey (){
	}

	public LocaleKey (Source updater, String code) {
		setUpdater(updater);
		setCode(code);
	}

	public String getCode() {
		return code;
	}

	public void setUpdater(Source updater) {
		this.updater = updater;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Source getUpdater() {
		return updater;
	}

	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}

		if(!(obj instanceof LocaleKey)) {
			return false;
		}
		LocaleKey other = (LocaleKey) obj;

		// A key whose code is null is never equal to anything, itself included.
		return (other.getUpdater()==this.getUpdater())
			    &&(this.getCode() != null)
			    && (this.getCode().equals(other.getCode()));
	}

	public String toString() {
		// Joins the parts with no separator: REMOTE and "fr" give "REMOTEfr".
		return this.getUpdater().toString()+ this.getCode();
	}

}
