/*
 * Covers both layers of SecureFileStore: appendRecord and readRecords keep an encrypted record
 * file under AppFiles.getFilesDir(), while encryptString and decryptToString work on a byte array
 * in memory. The tests check that no plain text reaches the file, that records come back joined in
 * write order, that a file of foreign bytes fails with a StreamCorruptedException as its cause,
 * and that flipping one bit of the cipher text makes decryption throw.
 */
package com.cylara.mobiaudit.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SecureFileStoreTest {

    @Test
    public void appendedRecordsAreStoredEncryptedAndReadBackInOrder() throws Exception {
        SecureFileStore.appendRecord("secure/records.bin", "first record ");
        // An empty record is appended too, and it adds nothing to the joined text read back.
        SecureFileStore.appendRecord("secure/records.bin", "");
        SecureFileStore.appendRecord("secure/records.bin", "second record");

        byte[] raw = Files.readAllBytes(new File(AppFiles.getFilesDir(), "secure/records.bin").toPath());
        // ISO-8859-1 maps each byte to exactly one char, so any plain "record" in the file would
        // show up in this search.
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("record"));
        assertEquals("first record second record", SecureFileStore.readRecords("secure/records.bin"));
    }

    @Test
    public void aBlockWithoutTheRecordMarkerIsRejected() throws Exception {
        File file = new File(AppFiles.getFilesDir(), "bad.bin");
        // Creates the files directory in case it does not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{10, 12, 0, 0, 0, 1, 5});
        }

        RuntimeException e = assertThrows(RuntimeException.class, () -> SecureFileStore.readRecords("bad.bin"));
        assertTrue(e.getCause() instanceof StreamCorruptedException);
    }

    @Test
    public void aChangedCipherTextDoesNotDecrypt() {
        byte[] encrypted = SecureFileStore.encryptString("survey answers");
        // clone keeps the original array intact for the tampering step below.
        assertEquals("survey answers", SecureFileStore.decryptToString(encrypted.clone()));

        // Flipping the lowest bit of the last byte is enough to make decryption fail.
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> SecureFileStore.decryptToString(encrypted));
    }
}
