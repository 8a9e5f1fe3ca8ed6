/*
 * Picks between two storage backends by the isV3 flag. PathValidator takes the relative path as
 * given, while AppFiles receives it prefixed with BaseApplication.getPathSeparator(). Each method
 * is a two-way dispatch with no state of its own.
 */
package com.cylara.mobiaudit.files;

import java.io.File;

import com.cylara.mobiaudit.BaseApplication;

public class FileStorage {


    public static int copyFile(boolean isV3, String filePath, String remotePath, boolean delteInSource)
    {
        if (isV3) {
            return PathValidator.copyFile(filePath, remotePath, delteInSource);
        } else {
            // The path is joined to the separator with no slash, unlike fileExists and getFile,
            // which insert "/".
            return AppFiles.writeFile(BaseApplication.getPathSeparator() + "" + filePath, remotePath, delteInSource);
        }

    }

    public static boolean fileExists(boolean isV3, String filePath) {
        if (isV3) {
            return PathValidator.exists(filePath);
        } else {
            return AppFiles.ensureParentDirectory(BaseApplication.getPathSeparator() + "/" + filePath);
        }
    }

    public static File getFile(boolean isV3, String filePath) {
        if (isV3) {
            // Builds the File from PathValidator's root directory and a "/"-joined path. The other
            // branch resolves against AppFiles.getFilesDir().
            return new File(PathValidator.getRootDir() + "/" + filePath);
        } else {
            return new File(AppFiles.getFilesDir(), BaseApplication.getPathSeparator() + "/" + filePath);
        }
    }

    public static String getPath(boolean isV3, String filePath) {
        if (isV3) {
            return PathValidator.getPath(filePath);
        } else {
            return AppFiles.readFileText(BaseApplication.getPathSeparator() + "" + filePath);
        }
    }



}
