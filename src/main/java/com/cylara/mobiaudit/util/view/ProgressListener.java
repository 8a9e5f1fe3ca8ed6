package com.cylara.mobiaudit.util.view;

/**
 * Receives the progress of a transfer in bytes.
 */
public interface ProgressListener {

    void onProgress(long current, long total);
}
