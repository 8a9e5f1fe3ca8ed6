/*
 * Reads, writes, opens and deletes files by relative path, resolving most paths against
 * getFilesDir, which takes the app's external files directory or, when that directory is named
 * "files", its parent. Writers call ensureParentDirectory first so nested paths get their folders.
 * Most failures come back as -1, null or false rather than as an exception. writeFileAtomically
 * writes a ".tmp" sibling, reads it back, compares it and renames it over the target, and throws
 * when an attempt failed. SecureFileStore reads and writes through openInputStream and
 * openOutputStream.
 */
package com.cylara.mobiaudit.files;

import android.os.Build;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.errors.LibraryException;
import com.cylara.mobiaudit.errors.WrappedException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Application read-write files functions, relative to the application's files directory.
 */
public class AppFiles {

    /**
     * Writes a string to a file. Returns 0 on success and -1 on failure.
     */
    public static int writeFile(String filePath, String data, boolean append) {
        // Returns -1 before opening anything when the parent directory cannot be found or made.
        if (!ensureParentDirectory(filePath)) {
            return -1;
        }
        try {
            File file = new File(getFilesDir(), filePath);
            FileOutputStream output = new FileOutputStream(file, append);
            // On API level 8 and below the string is turned into bytes with getBytes first; newer
            // levels let IOUtils encode the string itself.
            if (Build.VERSION.SDK_INT <= 8) {
                IOUtils.write(data.getBytes(), output);
            } else {
                IOUtils.write(data, output);
            }
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Context.getExternalFilesDir can return null, for example when shared storage is unavailable;
     * null is passed through, and new File(null, path) then treats the path on its own. Example: a
     * base ending in .../pkg/files becomes .../pkg, so "logs/a.txt" resolves to
     * .../pkg/logs/a.txt.
     */
    public static File getFilesDir() {
        File dirFiles = BaseApplication.getAppContext().getExternalFilesDir(null);
        // When the external directory is named "files", its parent is used as the base directory
        if (dirFiles != null && "files".equals(dirFiles.getName())) {
            dirFiles = dirFiles.getParentFile();
        }
        return dirFiles;
    }

    /**
     * Opens an output stream to the file, creating the parent directory if needed. Used by
     * SecureFileStore.writeSerializedString and SecureFileStore.appendRecord.
     */
    public static FileOutputStream openOutputStream(String filePath, boolean append) {
        // Returns null when the directory cannot be made or the stream cannot be opened; the
        // caller owns a returned stream and must close it.
        if (!ensureParentDirectory(filePath)) {
            return null;
        }
        try {
            File file = new File(getFilesDir(), filePath);
            return new FileOutputStream(file, append);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the data to a temporary file, verifies it and renames it to the target file. Up to 3 attempts are made.
     */
    public static void writeFileAtomically(String filePath, byte[] data) {
        // The temporary file sits beside the target, e.g. "db/state.bin" uses "db/state.bin.tmp",
        // so the rename stays within one directory.
        String fileTmp = filePath + ".tmp";
        try {
            // LibraryException is unchecked, so this throw is caught by the clause below and
            // surfaces rewrapped with the "Exception caught." message.
            if (!ensureParentDirectory(filePath)) {
                throw new LibraryException("Directory could not be created!");
            }
        } catch (Exception e) {
            throw new LibraryException("Directory could not be created! Exception caught.", e);
        }
        LibraryException lastExc = null;
        boolean success = false;
        int i = 0;
        // The check passes with i at 0, 1 and 2, giving exactly three attempts.
        while (i++ < 3) {
            try {
                File file = new File(getFilesDir(), fileTmp);
                FileOutputStream output = new FileOutputStream(file, false);
                output.write(data);
                output.flush();
                output.close();

                // readFileBytes returns null for a missing or unreadable file, which fails the
                // comparison and leads to another attempt.
                byte[] data_read = readFileBytes(fileTmp);
                if (!Arrays.equals(data, data_read)) {
                    throw new LibraryException("File content is not equal to the data.");
                }

                File fileTarget = new File(getFilesDir(), filePath);
                // The old target is removed first so renameTo does not have to replace an existing
                // file; between these two steps the target is absent.
                fileTarget.delete();
                if (!file.renameTo(fileTarget)) {
                    throw new LibraryException("File could not be renamed.");
                }

                success = true;
                break;
            } catch (Exception e) {
                // Other exceptions are wrapped so lastExc always holds a LibraryException.
                if (e instanceof LibraryException) {
                    lastExc = (LibraryException) e;
                } else {
                    lastExc = new LibraryException("Exception caught", e);
                }
            }
        }

        // Three failed attempts rethrow the last failure; a success after an earlier failed
        // attempt still throws that failure wrapped in WrappedException; a first-try success
        // returns normally.
        if (!success && lastExc != null) {
            throw lastExc;
        } else if (lastExc != null) {
            throw new WrappedException(lastExc);
        }
    }

    public static boolean ensureParentDirectory(String filePath) {
        // Takes everything before the last '/', e.g. "a/b/c.txt" gives "a/b"; with no '/'
        // lastIndexOf is -1, the max clamps it to 0, and the empty name maps to the base directory
        // itself.
        String directory = filePath.substring(0, Math.max(0, filePath.lastIndexOf('/')));
        File dirFile = new File(getFilesDir(), directory);
        if (dirFile.exists()) {
            return true;
        } else if (dirFile.mkdirs()) {
            return true;
        } else {
            return false;
        }
    }

    public static void deleteFile(String filePath) {
        File file = new File(getFilesDir(), filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Unlike deleteFile this also removes directories with their contents, and it ignores any
     * failure.
     */
    public static void deleteRecursively(String filePath) {
        File file = new File(getFilesDir(), filePath);
        FileUtils.deleteQuietly(file);
    }

    public static boolean fileExists(String filePath) {
        File file = new File(getFilesDir(), filePath);
        return file.exists();
    }

    public static long getFileLength(String filePath) {
        // The path is used as given, not under getFilesDir, and File.length gives 0 for a missing
        // file.
        File file = new File(filePath);
        return file.length();
    }

    /**
     * A missing file yields null while other read errors yield an empty string, so callers can
     * tell the two apart.
     */
    public static String readFileText(String filePath) {
        String data = null;
        try {
            File file = new File(getFilesDir(), filePath);
            data = IOUtils.toString(new FileInputStream(file));
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
            data = "";
        }
        return data;
    }

    /**
     * Opens an input stream to the file. Used by SecureFileStore.readSerializedString and
     * SecureFileStore.readRecords.
     */
    public static FileInputStream openInputStream(String filePath) {
        try {
            File file = new File(getFilesDir(), filePath);
            return new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens a file reader using an existing file path.
     * @param filePath the file
     * @return open FileReader
     */
    public static FileReader openReader(String filePath) {
        // FileReader decodes with the platform default charset; null is returned when the file
        // cannot be opened.
        try {
            File file = new File(getFilesDir(), filePath);
            return new FileReader(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readFileBytes(String filePath) {
        // Null comes back both for a missing file and after a read error.
        byte[] data = null;
        try {
            File file = new File(getFilesDir(), filePath);
            data = IOUtils.toByteArray(new FileInputStream(file));
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

}
