/*
 * Links a custom property, by id and name, to a question id and a source value. Gson reads and
 * writes the fields under the short JSON names given in the annotations.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

public class CustomPropertyMapping{
    
    @SerializedName("propID")
    private String propertyId;
    @SerializedName("qID")
    private String questionId;
    @SerializedName("src")
    private String source;
    @SerializedName("propName")
    private String propertyName;
	public String getPropertyId() {
		return propertyId;
	}
	public String getPropertyName() {
		return propertyName;
	}
	public String getQuestionId() {
		return questionId;
	}
	public String getSource() {
		return source;
	}
	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}
	public void setSource(String source) {
		this.source = source;
	}
    
}
