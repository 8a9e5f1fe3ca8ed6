package com.cylara.mobiaudit.util.bytes;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * ObjectOutputStream for appending to a file that already holds a serialization stream: it writes
 * no stream header but a reset, so one ObjectInputStream reads the old and the appended objects in
 * turn, with the handles of the appended ones counted afresh.
 */
public class AppendingObjectOutputStream extends ObjectOutputStream {

    public AppendingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        // The stream header is already at the start of the file.
        reset();
    }
}
