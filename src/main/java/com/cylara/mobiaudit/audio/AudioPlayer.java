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
     * A new MediaPlayer is created on each call, after the one playing is released. The
     * completion listener is whatever was set before play(). A file that can't be played
     * releases the player and is thrown unchecked.
     */
    public void play() {
        if (player != null) {
            release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
            player.setOnCompletionListener(completionListener);
            player.start();
        } catch (IOException e) {
            release();
            throw new RuntimeException(e);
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
