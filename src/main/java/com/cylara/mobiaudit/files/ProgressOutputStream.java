/*
 * Wraps an output stream and, after every write, reports the cumulative bytes written against a
 * known total to a ProgressListener.
 */
package com.cylara.mobiaudit.files;

import java.io.OutputStream;

import com.cylara.mobiaudit.util.view.ProgressListener;

public class ProgressOutputStream extends org.apache.commons.io.output.ProxyOutputStream {

    private ProgressListener progressListener = null;

    long totalBytes = 0;

    long bytesWritten = 0;

    public ProgressOutputStream(long totalSize, OutputStream out, ProgressListener progressListener) {

        super(out);
        this.totalBytes = totalSize;
        this.progressListener = progressListener;
    }

    @Override
    protected void afterWrite(int oneByte) throws java.io.IOException {
        super.afterWrite(oneByte);

        // ProxyOutputStream passes afterWrite the number of bytes just written, so the running sum
        // counts bytes, not calls.
        bytesWritten += oneByte;

        // A total of zero or less skips progress reporting entirely.
        if (totalBytes > 0)
            progressListener.onProgress(bytesWritten, totalBytes);
    }

}
