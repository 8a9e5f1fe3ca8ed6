package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

public class Proto {
	
	/**
	 * This field is private, unlike the others, so reads go through getGenerationVersion and its
	 * null handling.
	 */
	@SerializedName("GenerationVersion")
	private String generationVersion;
	
	/**
	 * Public fields can be written directly, which bypasses the setters.
	 */
	@SerializedName("Languages")
	public String languages;
		
	@SerializedName("ProtoSurveyID")
	public String protoSurveyID;
	
	public boolean allowAttachments;
	
	@SerializedName("ProtoSurveyVersion")
	public String protoSurveyVersion;
	
	public Proto() {
		allowAttachments = false;		
	}
	
	/**
	 * Generation Version for survey (if not available empty string returned)
	 * @return
	 */
	public String getGenerationVersion() {
		// A missing version becomes "" so callers can compare or concatenate without a null check.
		// The field itself stays null.
		if (generationVersion==null) {
			return "";
		}
		return generationVersion;
	}
	
	/**
	 * Languages of the survey prototype
	 * @return
	 */
	public String getLanguages() {
		return languages;
	}
	
	/**
	 * ID of the survey prototype
	 * @return
	 */
	public String getProtoSurveyID() {
		return protoSurveyID;
	}
	
	/**
	 * Version of the ProtoSurvey. This is not the "Generation Version" above.
	 * @return
	 */
	public String getProtoSurveyVersion() {
		return protoSurveyVersion;
	}
	
	public boolean isAllowAttachments() {
		return allowAttachments;
	}
	
	public void setAllowAttachments(boolean allowAttachments) {
		this.allowAttachments = allowAttachments;
	}

	public void setGenerationVersion(String generationVersion2) {
		this.generationVersion = generationVersion2;		
	}

	public void setLanguages(String languages2) {
		this.languages = languages2;
	
	}

	public void setProtoSurveyID(String protoSurveyID2) {
		this.protoSurveyID = protoSurveyID2;
	}

	public void setProtoSurveyVersion(String protoSurveyVersion2) {
		this.protoSurveyVersion = protoSurveyVersion2;
	}
}
