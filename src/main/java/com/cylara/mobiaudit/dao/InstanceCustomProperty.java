package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

/**
 * Custom property value set on one survey instance ("instanceCustomProps"). Same keys as
 * CustomProperty; the id is a number in text form, as InboxAPICustomProperty needs it.
 */
public class InstanceCustomProperty {

	@SerializedName("propID")
	private String id;
	@SerializedName("propName")
	private String name;
	@SerializedName("value")
	private String value;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
