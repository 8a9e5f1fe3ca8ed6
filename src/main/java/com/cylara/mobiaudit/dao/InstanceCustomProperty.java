package com.cylara.mobiaudit.dao;

/**
 * Custom property value set on one survey instance ("instanceCustomProps"). Same keys as
 * CustomProperty; the id is a number in text form, as InboxAPICustomProperty needs it.
 */
public class InstanceCustomProperty extends CustomProperty {

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
