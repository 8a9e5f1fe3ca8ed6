package com.cylara.mobiaudit.util.bytes;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * ObjectOutputStream for appending to a file that already holds a serialization stream: it writes
 * no stream header, so one ObjectInputStream reads the old and the appended objects in turn.
 */
public class AppendingObjectOutputStream extends ObjectOutputStream {

    public AppendingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() {
        // The stream header is already at the start of the file.
    }
}
