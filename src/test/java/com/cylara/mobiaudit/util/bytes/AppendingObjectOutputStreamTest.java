/*
 * Checks that AppendingObjectOutputStream can add a record to a file an ObjectOutputStream already
 * wrote, so that one ObjectInputStream reads both records in order. An ObjectOutputStream writes a
 * stream header when it is built, and ObjectInputStream expects that header only at the start. A
 * second plain ObjectOutputStream in append mode would therefore leave a header mid-stream and
 * break the second read.
 */
package com.cylara.mobiaudit.util.bytes;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AppendingObjectOutputStreamTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appendedRecordIsReadAfterTheFirstFromOneStream() throws Exception {
        File file = folder.newFile();
        ObjectOutputStream first = new ObjectOutputStream(new FileOutputStream(file));
        first.writeObject(new SerializableBytes(new byte[] {1}));
        first.close();
        ObjectOutputStream appending = new AppendingObjectOutputStream(new FileOutputStream(file, true));
        appending.writeObject(new SerializableBytes(new byte[] {2}));
        appending.close();

        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        assertEquals(1, ((SerializableBytes) in.readObject()).data[0]);
        assertEquals(2, ((SerializableBytes) in.readObject()).data[0]);
        in.close();
    }
}
