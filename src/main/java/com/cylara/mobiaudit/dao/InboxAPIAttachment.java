package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

/**
 * class for attachment coming from the inbox API
 * 
 *
 */
public class InboxAPIAttachment {
	
	@SerializedName("AttachmentID")
	private String attachmentID;
	
	/**
	 * Integer and Long are boxed, so a key missing from the JSON leaves the field null rather than
	 * 0. Callers that unbox these getters must check for null first.
	 */
	@SerializedName("AttachmentPosition")
	private Integer attachmentPosition;
	
	@SerializedName("ContentType")
	private String contentType;
	
	/**
	 * The date is kept as the raw JSON string. No date parsing happens in this class.
	 */
	@SerializedName("DateAttached")
	private String dateAttached;
	
	@SerializedName("FileExtension")
	private String fileExtension;
	
	@SerializedName("FileName")
	private String fileName;
	
	@SerializedName("FilePath")
	private String filePath;
	
	/**
	 * This is a byte count and may be null when the JSON omits it.
	 */
	@SerializedName("FileSizeInBytes")
	private Long fileSizeInBytes;
	
	@SerializedName("InternalIDFull")
	private String internalIDFull;
	
	@SerializedName("Password")
	private String password;
	
	@SerializedName("ProtoQuestionID")
	private String protoQuestionID;
	
	/**
	 * Height and width are separate nullable values, so one may be null while the other is set.
	 */
	@SerializedName("SurveyImageHeight")
	private Integer surveyImageHeight;
	
	@SerializedName("SurveyImageWidth")
	private Integer surveyImageWidth;
	
	@SerializedName("SurveyInstanceID")
	private String surveyInstanceID;

	/**
	 * @return the attachmentID
	 */
	public String getAttachmentID() {
		return attachmentID;
	}

	/**
	 * @return the attachmentPosition
	 */
	public Integer getAttachmentPosition() {
		return attachmentPosition;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the dateAttached
	 */
	public String getDateAttached() {
		return dateAttached;
	}

	/**
	 * @return the fileExtension
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @return the fileSizeInBytes
	 */
	public Long getFileSizeInBytes() {
		return fileSizeInBytes;
	}

	/**
	 * @return the internalIDFull
	 */
	public String getInternalIDFull() {
		return internalIDFull;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the protoQuestionID
	 */
	public String getProtoQuestionID() {
		return protoQuestionID;
	}

	/**
	 * @return the surveyImageHeight
	 */
	public Integer getSurveyImageHeight() {
		return surveyImageHeight;
	}

	/**
	 * @return the surveyImageWidth
	 */
	public Integer getSurveyImageWidth() {
		return surveyImageWidth;
	}

	/**
	 * @return the surveyInstanceID
	 */
	public String getSurveyInstanceID() {
		return surveyInstanceID;
	}

	/**
	 * @param attachmentID the attachmentID to set
	 */
	public void setAttachmentID(String attachmentID) {
		this.attachmentID = attachmentID;
	}

	/**
	 * @param attachmentPosition the attachmentPosition to set
	 */
	public void setAttachmentPosition(Integer attachmentPosition) {
		this.attachmentPosition = attachmentPosition;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @param dateAttached the dateAttached to set
	 */
	public void setDateAttached(String dateAttached) {
		this.dateAttached = dateAttached;
	}

	/**
	 * @param fileExtension the fileExtension to set
	 */
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @param fileSizeInBytes the fileSizeInBytes to set
	 */
	public void setFileSizeInBytes(Long fileSizeInBytes) {
		this.fileSizeInBytes = fileSizeInBytes;
	}

	/**
	 * @param internalIDFull the internalIDFull to set
	 */
	public void setInternalIDFull(String internalIDFull) {
		this.internalIDFull = internalIDFull;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param protoQuestionID the protoQuestionID to set
	 */
	public void setProtoQuestionID(String protoQuestionID) {
		this.protoQuestionID = protoQuestionID;
	}

	/**
	 * @param surveyImageHeight the surveyImageHeight to set
	 */
	public void setSurveyImageHeight(Integer surveyImageHeight) {
		this.surveyImageHeight = surveyImageHeight;
	}

	/**
	 * @param surveyImageWidth the surveyImageWidth to set
	 */
	public void setSurveyImageWidth(Integer surveyImageWidth) {
		this.surveyImageWidth = surveyImageWidth;
	}

	/**
	 * @param surveyInstanceID the surveyInstanceID to set
	 */
	public void setSurveyInstanceID(String surveyInstanceID) {
		this.surveyInstanceID = surveyInstanceID;
	}
	
}
