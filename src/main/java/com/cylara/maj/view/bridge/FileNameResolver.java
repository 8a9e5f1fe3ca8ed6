package com.cylara.maj.view.bridge;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for guessing a file name for downloads from the URL,
 * the Content-Disposition header and the MIME type.
 */
public final class FileNameResolver {

    /*
     * The 'filename' is optionally followed by whitespace, an equals sign,
     * further whitespace, and optionally a double quotation mark.
     * Everything up to the matching closing quotation mark (if any) at the
     * end of the header is grouped as filename.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile("filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Parse the filename from the contentDisposition header
     *
     * @param contentDisposition As received from the server, must not be null
     */
    static String parseFilename(String contentDisposition) {
        try {
            // Throws on a null header, so the caller checks for null first. Group 2 excludes the
            // quotes: attachment; filename="a b.pdf" gives a b.pdf.
            Matcher dflmatch = FILENAME_PATTERN.matcher(contentDisposition);
            if (dflmatch.find())
                return dflmatch.group(2);
        } catch (IllegalStateException ex) {
            // No filename could be parsed; it will be determined from the URL or a default will be used.
        }
        return null;
    } /* parseFilename() */

    /**
     * Heuristics to guess a save-as file name for a URL.
     */
    public static final String guessFileName(String url, String contentDisposition, String mimeType) {
        String filename = null;

        if (contentDisposition != null) {
            // Get Content-Disposition header field
            filename = parseFilename(contentDisposition);
            if (filename != null) { // Remove possible path
                // Keeps only the text after the last '/', so "dir/a.pdf" becomes "a.pdf".
                final int separator_position = filename.lastIndexOf('/') + 1;
                if (separator_position > 0) filename = filename.substring(separator_position);
            }
        }

        if (filename == null) { // Attempt to create filename from URL
            final String decodedurl = Uri.decode(url);
            String tmp;
            // Uri.decode returns null for a null url, so this guard skips URL parsing.
            if (decodedurl != null) {

                // Strip query information
                final int question_position = decodedurl.indexOf('?');
                // The query is cut only when '?' is not the first character.
                if (question_position > 0) tmp = decodedurl.substring(0, question_position);
                else tmp = decodedurl;

                // A path ending in '/' has no file segment, so the default name is used. Otherwise
                // "/p/report.pdf?x=1" gives "report.pdf".
                if (tmp.endsWith("/") == false) {
                    final int separator_position = tmp.lastIndexOf('/') + 1;
                    if (separator_position > 0) filename = tmp.substring(separator_position);
                }
            }
        }

        if (filename == null) filename = "downloadfile";

        String extension = null;
        // Uses the first dot, so "a.tar.gz" splits into base "a" and extension ".tar.gz".
        final int dot_position = filename.indexOf('.');
        if (dot_position < 0) {
            // filename does not have an extension - use one based on mimetype.
            // Try android MimeTypeMap database.

            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension != null) extension = "." + extension;
            }

            if (extension == null) {
                if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    if (mimeType.equalsIgnoreCase("text/html")) extension = ".html";
                    else extension = ".txt";
                } else extension = ".bin";
            }
        } else {
            // filename already has an extension

            if (mimeType != null) {
                // Compare the last segment of the extension against the mime type.
                // If there's a mismatch, discard the entire extension
                final int lastdotPosition = filename.lastIndexOf('.');
                final String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(lastdotPosition + 1));
                // An unknown last extension (null type) keeps the whole original extension. On a
                // mismatch, the MIME type's extension replaces all of it.
                if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimeType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (extension != null) extension = "." + extension;
                }
            }
            if (extension == null) {
                extension = filename.substring(dot_position);
            }

            // Everything from the first dot on is removed here; the chosen extension is appended
            // next.
            filename = filename.substring(0, dot_position);
        }
        filename += extension;
        return filename;
    }

}
