/*
 * Records microphone audio straight into internal per-survey storage and registers each finished
 * recording as an attachment. startRecording opens a MediaRecorder writing AAC in an MPEG-4
 * container to "/profile/survey/<uuid>.txt". stopRecording stops and releases it, chooses a
 * display name no existing attachment uses, writes metadata through AudioAttachment.buildMetadata
 * and saves an AttachmentImage flagged as a silent recording. The recorder, fileBaseName and
 * fileCounter are shared between these synchronized calls, so at most one recording runs and each
 * stop finishes the recording last started.
 */
package com.cylara.mobiaudit.survey;

import android.media.MediaRecorder;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.FileStorage;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class AudioRecorder {

    private final boolean internalFile;
    private final String qid;
    private String fileNamePrefix;
    /**
     * Suffix for the display name; 0 means no suffix.
     */
    private int fileCounter;
    private MediaRecorder recorder;
    private Survey survey;
    private String fileBaseName;
    private MediaRecorder.OnErrorListener errorListener;
    private MediaRecorder.OnInfoListener infoListener;

    public AudioRecorder(Survey s, String fileName, String questionId) {
        this.fileNamePrefix = fileName;
        this.qid = questionId;
        this.survey = s;
        this.internalFile = true;
    }

    private String getAudioTxtPath() {
        return "/" + this.survey.getProfile().getId() + "/" + this.survey.getId() + "/" + this.fileBaseName + ".txt";
    }

    private String getMetaPath() {
        return "/" + this.survey.getProfile().getId() + "/" + this.survey.getId() + "/" + this.fileBaseName + "meta.txt";
    }

    private String buildFileName()
    {
        // Example: prefix "Interview" with counter 0 gives "Interview.mp4"; with counter 2 it
        // gives "Interview_2.mp4".
        return this.fileNamePrefix + ((this.fileCounter > 0) ? ("_" + this.fileCounter): "") + ".mp4";
    }

    /**
     * Gathers the original names of all stored attachments and raises the counter until the name
     * is free. The counter is not reset, so later names continue from it.
     */
    private String uniqueFileName() {
        String n = buildFileName();

        // make sure there are no duplicates
        HashSet<String> names = new HashSet<String>();
        HashMap<String, AttachmentImage> attachments = AttachmentStore.getInstance().loadAttachments(this.survey.getProfile(), this.survey);
        if (attachments != null) {
            for (AttachmentImage attachment : attachments.values()) {
                names.add(attachment.getOriginalName());
            }
        }
        while(names.contains(n))
        {
            this.fileCounter++;
            n = buildFileName();
        }
        return n;
    }

    public void stop()
    {
        stopRecording();
    }

    public void setErrorListener(MediaRecorder.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Does nothing while a recording is running. Otherwise the counter is raised first, so a
     * follow-up recording gets a suffix even before the duplicate check.
     */
    public boolean startNextRecording() throws IOException {
        if (this.recorder != null)
        {
            return true;
        }
        this.fileCounter++;
        return startRecording();
    }

    /**
     * Returns false while another recording runs. If any setup step throws, the finally block
     * releases and clears the recorder so a later start can succeed, and the exception propagates.
     */
    public synchronized boolean startRecording() throws IOException {
        // we can only have one at a time
        if (this.recorder != null)
        {
            return false;
        }

        // prepare
        this.fileBaseName = UUID.randomUUID().toString();
        String path = getAudioTxtPath();
        FileStorage.fileExists(this.internalFile, path);
        File target = FileStorage.getFile(this.internalFile, path);

        // set up recorder
        this.recorder = new MediaRecorder();
        boolean started = false;
        try {
            this.recorder.setOnErrorListener(this.errorListener);
            this.recorder.setOnInfoListener(this.infoListener);

            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.recorder.setOutputFile(target.getPath());

            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 8 kHz mono at 12800 bit/s.
            this.recorder.setAudioSamplingRate(8000);
            this.recorder.setAudioEncodingBitRate(12800);
            this.recorder.setAudioChannels(1);

            recorder.prepare();
            recorder.start();
            started = true;
        } finally {
            if (!started) {
                this.recorder.release();
                this.recorder = null;
            }
        }
        return true;
    }

    /**
     * MediaRecorder.stop throws when nothing valid was recorded. The recorder is still released,
     * but the exception leaves before any attachment is registered.
     */
    public synchronized void stopRecording() {
        if (recorder == null) {
            return;
        }

        // stop and release
        try {
            recorder.stop();
        } finally {
            recorder.release();
            recorder = null;
        }

        String audioPath = getAudioTxtPath();
        String name = uniqueFileName();
        File target = FileStorage.getFile(this.internalFile, audioPath);

        long length = AppFiles.getFileLength(target.getPath());

        // An empty recording is only logged; no attachment entry is written.
        if (length == 0) {
            try {
                ActivityLog.log(this.survey.getProfile().getId(), this.survey.getId(), "A RECORD", "Empty audio recording file.");
            } catch (Exception e) {
                // ignore
            }
            return;
        }

        AudioAttachment s = new AudioAttachment();
        // The title drops the 4-character ".mp4", for example "Interview_2".
        String meta = s.buildMetadata(target.getPath(), length, name.substring(0, name.length() - 4));
        String metaTarget = getMetaPath();
		FileStorage.copyFile(this.internalFile, metaTarget, meta, false);

        // persist the attachment definition
        AttachmentStore attachmentStore = AttachmentStore.getInstance();
        HashMap<String,AttachmentImage> attachments = attachmentStore.loadAttachments(this.survey.getProfile().getId(), this.survey.getId());

        AttachmentImage ai = new AttachmentImage();
        ai.setOriginalName(name);
        ai.setDeleted(false);
        ai.setInternalFile(this.internalFile);
        ai.setFilename(getAudioTxtPath());
        ai.setMataFilePath(metaTarget);
        ai.setId(this.fileBaseName);
        ai.setQid(this.qid != null ? this.qid : "");
        ai.setSilentAudioRecording(true);
        ai.setType("audio");
        ai.setSynced(false);

        attachments.put(this.fileBaseName, ai);
        attachmentStore.saveAttachments(
                this.survey.getProfile().getId(), this.survey.getId(), attachments);

        this.survey.addToImageCount(1);
    }

}
