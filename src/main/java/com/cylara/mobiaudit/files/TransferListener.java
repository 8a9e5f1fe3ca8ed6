/*
 * Callback with start and completion hooks for a transfer.
 */
package com.cylara.mobiaudit.files;

public interface TransferListener {

    void onStart();

    void onComplete();
}
