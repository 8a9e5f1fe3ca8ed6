package com.cylara.mobiaudit.files;

/**
 * Mutable box that lets a callee hand back a String. value starts null.
 */
public class StringHolder {
	
	public StringHolder() {
	}

	public String value;
}
