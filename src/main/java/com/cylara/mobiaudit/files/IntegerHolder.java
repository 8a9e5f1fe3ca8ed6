/*
 * Mutable box with one public Integer field, null until assigned.
 */
package com.cylara.mobiaudit.files;

public class IntegerHolder {
	
	public IntegerHolder() {
	}

	public Integer value;
}
