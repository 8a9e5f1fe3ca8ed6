/*
 * Holds the data for one attachment: identifiers, file paths, the question id it belongs to, image
 * dimensions, file size, and deleted, synced and internal-file flags, exposed through plain
 * getters and setters. Beyond storage, it derives a MIME type from the original file name and can
 * strip the directory part from the stored file name. timeCreated defaults to the moment the
 * object is constructed.
 */
package com.cylara.mobiaudit.dao;

import android.webkit.MimeTypeMap;

import java.util.Date;
import java.util.Locale;

public class AttachmentImage {
	String id;
	String filename;
	String type;
	String password;
	/**
	 * Milliseconds since the epoch at construction. setTimeCreated overwrites it.
	 */
	long timeCreated = new Date().getTime();
	String originalName;
	String qid;
	Integer AttachmentPosition;
	Integer SurveyImageWidth;
	Integer SurveyImageHeight;
	Long fileSizeInBytes;
    String onlineURL;
    private String mataFilePath;
    private String thumbnailFilePath;
    private String urlForSurveyWebView;
	private boolean internalFile;
	boolean deleted;
	boolean synced;
    boolean silentAudioRecording;

	/**
	 * Derives the type from the extension of originalName, not of filename. Example: "Clip.MP4"
	 * with type "audio" gives "audio/mp4" instead of the map's lookup. "scan.xyz" gives image/jpeg
	 * when the map has no entry for the extension.
	 */
	public String getAttachmentMimeType(){
		String mimetype;
		String originalName = getOriginalName();
		
		if((originalName!=null) && !originalName.equals("") &&(originalName.lastIndexOf('.') >= 0)){
			// Lowercasing with Locale.US keeps the extension independent of the device locale.
			// Example: "photo.PNG" gives "png".
			String fileExtension=originalName.substring(originalName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			if("audio".equals(getType()) && "mp4".equals(fileExtension)){
				mimetype = "audio/mp4";
			}else{
				mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			}
			
			//fall back to jpeg when the extension is unknown
			if((mimetype == null) || mimetype.equals("")){
				mimetype = "image/jpeg";
			}
		}else{
			// Reached for a null or empty name, or a name with no dot. The type is then whatever
			// the map returns for "jpg".
			mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
		}
		
		return mimetype;
	}
	
	public Integer getAttachmentPosition() {
		return AttachmentPosition;
	}
	public Long getFileSizeInBytes() {
		return fileSizeInBytes;
	}
	public String getFilename() {
		return filename;
	}
	
	/**
	 * Keeps only the part after the last slash, so "dir/sub/a.jpg" gives "a.jpg" and a name
	 * without a slash is returned whole. filename must be non-null.
	 */
	public String getFilenameNameOnly() {
		int index = (filename.lastIndexOf('/'));
		if(index > -1)
			return filename.substring(index + 1);
		return filename;
	}

    public String getId() {
		return id;
	}
    public String getMataFilePath() {
        return mataFilePath;
    }
    public String getOnlineURL() {
		return onlineURL;
	}
    public String getOriginalName() {
		return originalName;
	}
    public String getPassword() {
		return password;
	}
	public String getQid() {
		return qid;
	}
	public Integer getSurveyImageHeight() {
		return SurveyImageHeight;
	}
	public Integer getSurveyImageWidth() {
		return SurveyImageWidth;
	}
    
    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }
    
    public long getTimeCreated() {
		return timeCreated;
	}
	public String getType() {
		return type;
	}
    public String getUrlForSurveyWebView() {
        return urlForSurveyWebView;
    }
	
	public boolean isDeleted() {
		return deleted;
	}

	public boolean isInternalFile() {
		return internalFile;
	}
    public boolean isSilentAudioRecording() {
        return silentAudioRecording;
    }

    public boolean isSynced() {
		return synced;
	}

	public void setAttachmentPosition(Integer attachmentPosition) {
		AttachmentPosition = attachmentPosition;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public void setFileSizeInBytes(Long fileSizeInBytes) {
		this.fileSizeInBytes = fileSizeInBytes;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setInternalFile(boolean internalFile) {
		this.internalFile = internalFile;
	}
    public void setMataFilePath(String mataFilePath) {
        this.mataFilePath = mataFilePath;
    }
    public void setOnlineURL(String onlineURL) {
		this.onlineURL = onlineURL;
	}
    public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}
    public void setPassword(String password) {
		this.password = password;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

    public void setSilentAudioRecording(boolean silentAudioRecording) {
        this.silentAudioRecording = silentAudioRecording;
    }
    public void setSurveyImageHeight(Integer surveyImageHeight) {
		SurveyImageHeight = surveyImageHeight;
	}
	
	public void setSurveyImageWidth(Integer surveyImageWidth) {
		SurveyImageWidth = surveyImageWidth;
	}
	
	public void setSynced(boolean synced) {
		this.synced = synced;
	}
    
    public void setThumbnailFilePath(String thumbnailFilePath) {
        this.thumbnailFilePath = thumbnailFilePath;
    }
	
	public void setTimeCreated(long timeCreated) {
		this.timeCreated = timeCreated;
	}
	
	public void setType(String type) {
		this.type = type;
	}

    public void setUrlForSurveyWebView(String urlForSurveyWebView) {
        this.urlForSurveyWebView = urlForSurveyWebView;
    }
}
