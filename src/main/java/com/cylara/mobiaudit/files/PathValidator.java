package com.cylara.mobiaudit.files;

import com.cylara.mobiaudit.BaseApplication;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Internal (app-private) file storage used when FileStorage is called with isV3, and the check
 * that keeps names given from outside inside it. Names are relative to the root and usually
 * start with "/", e.g. "/profileId/surveyId/IMG_1.jpg". copyFile, exists and getPath do for this
 * root what AppFiles.writeFile, ensureParentDirectory and readFileText do for the legacy one.
 */
public class PathValidator {

    /**
     * Root of the internal storage.
     */
    public static File getRootDir() {
        return BaseApplication.getAppContext().getFilesDir();
    }

    public static String getRootPath() {
        return getRootDir().getPath();
    }

    public static File getInternalDirectory() {
        return getRootDir();
    }

    /**
     * Refuses a name that is null or does not lead to a place inside the root, such as one that
     * climbs out with "..".
     *
     * @throws IllegalArgumentException for such a name
     */
    public static void validate(String relativeName) {
        validatePath(relativeName);
    }

    /**
     * Same check as validate, for a folder path such as "profileId/surveyId".
     *
     * @throws IllegalArgumentException for a path outside the root
     */
    public static void validatePath(String relativePath) {
        if (relativePath == null) {
            throw new IllegalArgumentException("No path given");
        }
        try {
            String root = getRootDir().getCanonicalPath();
            String target = new File(getRootDir(), relativePath).getCanonicalPath();
            if (!target.startsWith(root + File.separator)) {
                throw new IllegalArgumentException("Path outside the internal storage: " + relativePath);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid path: " + relativePath, e);
        }
    }

    /**
     * Deletes everything stored for the profile.
     */
    public static void clearProfile(String profileId) {
        FileUtils.deleteQuietly(new File(getRootDir(), profileId));
    }

    /**
     * Writes the text to the file, creating its folder when needed.
     *
     * @return 0 on success, -1 on failure
     */
    public static int copyFile(String filePath, String data, boolean append) {
        if (!exists(filePath)) {
            return -1;
        }
        try {
            FileUtils.writeStringToFile(new File(getRootDir(), filePath), data, StandardCharsets.UTF_8, append);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Makes sure the folder of the file exists, creating it when missing.
     *
     * @return whether the folder exists now
     */
    public static boolean exists(String filePath) {
        File folder = new File(getRootDir(), filePath).getParentFile();
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Reads the file as text.
     *
     * @return the text, null when there is no such file, "" when it cannot be read
     */
    public static String getPath(String filePath) {
        File file = new File(getRootDir(), filePath);
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
