package com.cylara.mobiaudit.audio;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {

    /**
     * Static, so setFilePath on any instance changes the file every instance plays.
     */
    private static String filePath;
    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener completionListener;

    public AudioPlayer() {
        player = null;
    }

    /**
     * A new MediaPlayer is created on each call. The completion listener is whatever was set
     * before play().
     */
    public void play() {
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
            player.setOnCompletionListener(completionListener);
            player.start();
        } catch (IOException e) {
        }
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setFilePath(String filePathToSet) {
        filePath = filePathToSet;
    }

    public void release() {
        player.release();
        player = null;
    }
}
