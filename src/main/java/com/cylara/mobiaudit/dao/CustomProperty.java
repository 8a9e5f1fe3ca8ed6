package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

/**
 * Custom property of a survey as the inbox sends it ("customProps"). Keys follow
 * CustomPropertyMapping (propID, propName); name and value arrive percent-encoded.
 */
public class CustomProperty {

	@SerializedName("propID")
	protected String id;
	@SerializedName("propName")
	protected String name;
	@SerializedName("value")
	protected String value;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
