/*
 * Records which ways of taking or picking images, audio and video are allowed, plus
 * captureToInternal, all as nullable Booleans. A null field means "no value here". merge copies
 * only the non-null fields of another object onto this one, so applying several objects in turn
 * lets each override just what it sets. The copy constructor gives a separate object to merge
 * into. The isAllow helpers combine the recording or taking flag with the picking flag for each
 * media type.
 */
package com.cylara.mobiaudit.dao;

public class CaptureAttachmentSettings {

	public CaptureAttachmentSettings() {
	}

	/**
	 * Copies all ten fields one by one, so later merges on the copy leave the source unchanged.
	 * The argument must not be null.
	 */
	public CaptureAttachmentSettings(CaptureAttachmentSettings constraints) {
		this.allowTakingPhoto = constraints.allowTakingPhoto;
		this.allowPickingImage = constraints.allowPickingImage;
		this.allow3rdPartyImageCapture = constraints.allow3rdPartyImageCapture;
		this.allowRecordingAudio = constraints.allowRecordingAudio;
		this.allowPickingAudio = constraints.allowPickingAudio;
		this.allow3rdPartyAudioRecorders = constraints.allow3rdPartyAudioRecorders;
		this.allowRecordingVideo = constraints.allowRecordingVideo;
		this.allowPickingVideo = constraints.allowPickingVideo;
		this.allow3rdPartyVideoRecorders = constraints.allow3rdPartyVideoRecorders;
		this.captureToInternal = constraints.captureToInternal;
	}

	public Boolean allowTakingPhoto;
	public Boolean allowPickingImage;
	public Boolean allow3rdPartyImageCapture;
	public Boolean allowRecordingAudio;
	public Boolean allowPickingAudio;
	public Boolean allow3rdPartyAudioRecorders;
	public Boolean allowRecordingVideo;
	public Boolean allowPickingVideo;
	public Boolean allow3rdPartyVideoRecorders;
	public Boolean captureToInternal;

	/**
	 * Unboxes the Booleans, so a null one throws NullPointerException. Because || short-circuits,
	 * allowPickingAudio is only read when allowRecordingAudio is false. Example: recording false
	 * and picking true gives true.
	 */
	public boolean isAllowAudio() {
		return allowRecordingAudio || allowPickingAudio;
	}

	public boolean isAllowImage() {
		return allowTakingPhoto || allowPickingImage;
	}

	public boolean isAllowVideo() {
		return allowRecordingVideo || allowPickingVideo;
	}

	/**
	 * Example: this has allowTakingPhoto true; the argument has allowTakingPhoto false and
	 * allowPickingImage null. The result is allowTakingPhoto false, with allowPickingImage
	 * unchanged. A null argument throws NullPointerException.
	 */
	public void merge(CaptureAttachmentSettings captureAttachmentSchedule) {
		//We merge only when data is different from null
		if (captureAttachmentSchedule.allowTakingPhoto != null)
			this.allowTakingPhoto = captureAttachmentSchedule.allowTakingPhoto;
		if (captureAttachmentSchedule.allowPickingImage != null)
			this.allowPickingImage = captureAttachmentSchedule.allowPickingImage;
		if (captureAttachmentSchedule.allow3rdPartyImageCapture != null)
			this.allow3rdPartyImageCapture = captureAttachmentSchedule.allow3rdPartyImageCapture;
		if (captureAttachmentSchedule.allowRecordingAudio != null)
			this.allowRecordingAudio = captureAttachmentSchedule.allowRecordingAudio;
		if (captureAttachmentSchedule.allowPickingAudio != null)
			this.allowPickingAudio = captureAttachmentSchedule.allowPickingAudio;
		if (captureAttachmentSchedule.allow3rdPartyAudioRecorders != null)
			this.allow3rdPartyAudioRecorders = captureAttachmentSchedule.allow3rdPartyAudioRecorders;
		if (captureAttachmentSchedule.allowRecordingVideo != null)
			this.allowRecordingVideo = captureAttachmentSchedule.allowRecordingVideo;
		if (captureAttachmentSchedule.allowPickingVideo != null)
			this.allowPickingVideo = captureAttachmentSchedule.allowPickingVideo;
		if (captureAttachmentSchedule.allow3rdPartyVideoRecorders != null)
			this.allow3rdPartyVideoRecorders = captureAttachmentSchedule.allow3rdPartyVideoRecorders;
		if (captureAttachmentSchedule.captureToInternal != null)
			this.captureToInternal = captureAttachmentSchedule.captureToInternal;
	}
}
