/*
 * Carries one named property value tied to a survey instance, read from JSON by Gson through the
 * lower-camel keys in the annotations. It can be built empty and filled through the setters, or
 * built in one step with the four-argument constructor. It holds no logic beyond storing the
 * values.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

/**
 * class for custom property coming from the inbox API
 */
public class InboxAPICustomProperty {

	@SerializedName("propertyID")
	private int propertyID;
	@SerializedName("propertyValue")
	private String propertyValue;
	@SerializedName("surveyInstanceID")
	private String surveyInstanceID;
	@SerializedName("propertyName")
	private String propertyName;


	/**
	 * Leaves propertyID at 0 and the three strings null. Gson can create the object through this
	 * no-argument constructor when reading JSON.
	 */
	public InboxAPICustomProperty() {
		
	}
	
	public InboxAPICustomProperty(int propertyID, String propertyValue, String surveyInstanceID,
			String propertyName) {
		super();
		this.propertyID = propertyID;
		this.propertyValue = propertyValue;
		this.surveyInstanceID = surveyInstanceID;
		this.propertyName = propertyName;
	}

	public int getPropertyID() {
		return propertyID;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public String getSurveyInstanceID() {
		return surveyInstanceID;
	}

	public void setPropertyID(int propertyID) {
		this.propertyID = propertyID;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public void setSurveyInstanceID(String surveyInstanceID) {
		this.surveyInstanceID = surveyInstanceID;
	}


}
