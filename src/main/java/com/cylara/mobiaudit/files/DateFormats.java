/*
 * Converts between Date and strings in SQL-style, ISO and ISO-with-Z layouts, and builds
 * device-locale display strings through android.text.format.DateFormat. Each layout uses one
 * shared static SimpleDateFormat. Most of these have their time zone set to UTC right before use,
 * so an instant always maps to the same UTC text. The ISO and SQL parse methods return null for
 * null or empty input. Every parse method prints the stack trace and returns null on a
 * ParseException. Only parseIso and parseIsoLocal are synchronized.
 */
package com.cylara.mobiaudit.files;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.cylara.mobiaudit.BaseApplication;

public class DateFormats {

    /**
     * isoFormat, isoParseFormat and isoUtcFormat share one pattern but are separate instances.
     * setTimeZone changes a formatter for every later caller, and isoParseFormat must keep the
     * default zone while the others are set to UTC.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoZuluFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoParseFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoUtcFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS");
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat sqlUtcFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat sqlUsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.US);
    private static final SimpleDateFormat usDateTimeFormat = new SimpleDateFormat(
            "MM/dd/yyyy hh:mm:ss a", Locale.US);
    private static final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd",
            Locale.US);
    private static final SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm", Locale.US);
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoLongUtcFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", new Locale("US"));
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat sqlLongUtcFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSSSSSS", new Locale("US"));

    /**
     * Divides by whole 86,400,000 ms days and truncates toward zero. If d1 is 36 hours after d2
     * the result is 1, and if it is 36 hours before the result is -1. The long difference is
     * divided before the cast to int.
     */
    public static int daysBetween(Date d1, Date d2) {
        return (int) ((d1.getTime() - d2.getTime()) / (1000 * 60 * 60 * 24));
    }

    public static String toIsoDateTime(String sqlDate) {
        // The literal string "null" is treated like a missing value and gets the fixed fallback
        // timestamp.
        if (sqlDate == null || "null".equals(sqlDate)) {
            return "1900-01-01T00:00:00";
        }

        // Only the first space becomes 'T', turning a "yyyy-MM-dd HH:mm:ss" value into
        // "yyyy-MM-ddTHH:mm:ss". Text without a space passes through unchanged.
        return sqlDate.replaceFirst(" ", "T");
    }

    public static String formatSqlUs(Date date) {

        // Same output layout as formatSqlUtc, but pinned to Locale.US so digits and symbols don't
        // follow the device locale.
        sqlUsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sqlUsFormat.format(date);
    }

    public static String formatSqlUtc(Date date) {

        sqlUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sqlUtcFormat.format(date);
    }

    public static Date parseSqlUtc(String dataStr) {
        if (dataStr == null || "".equals(dataStr)) {
            return null;
        }

        Date d = null;
        try {
            // Setting UTC before the parse makes the text read as UTC wall-clock time.
            sqlUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            d = sqlUtcFormat.parse(dataStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Uses the device's locale-aware date format. A null date gives an empty string.
     */
    public static String formatDate(Date date) {
        if (date != null) {
            java.text.DateFormat dateFormat = android.text.format.DateFormat
                    .getDateFormat(BaseApplication.getAppContext());
            return dateFormat.format(date);
        }
        return "";

    }

    public static Date parseIsoZulu(String dataStr) {
        if (dataStr == null || "".equals(dataStr)) {
            return null;
        }

        Date d = null;
        // The 'Z' in the pattern is a literal, so the offset comes only from the UTC zone set
        // here, and input without the trailing Z fails to parse.
        isoZuluFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            d = isoZuluFormat.parse(dataStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * The date and time parts use the device's formats and are joined with one space. A null date
     * gives "".
     */
    public static String formatDateTime(Date date) {
        Context context = BaseApplication.getAppContext();
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        if (date != null) {
            return dateFormat.format(date) + " " + timeFormat.format(date);
        } else
            return "";
    }

    public static synchronized Date parseIso(String dataStr) {
        if (dataStr == null || "".equals(dataStr)) {
            return null;
        }

        Date d = null;
        // The pattern requires ".SSS", so input without milliseconds fails to parse and yields
        // null.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            d = isoFormat.parse(dataStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * The output carries no zone marker even though it is UTC, unlike the Z-suffixed layout that
     * parseIsoZulu reads.
     */
    public static String formatIsoUtc(Date date) {
        isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoUtcFormat.format(date);
    }

    /**
     * No time zone is set, so "HH:mm" is read in the device's default zone on the epoch day. Only
     * the hour and minute come from the input.
     */
    public static Date parseTime(String timeStr) {
        Date d = null;
        try {
            d = timeOnlyFormat.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;
    }

    public static String formatTime(Date date) {
        java.text.DateFormat format = android.text.format.DateFormat
                .getTimeFormat(BaseApplication.getAppContext());
        if (date != null) {
            return format.format(date);
        } else
            return "";
    }

    /**
     * isoParseFormat never gets a zone set, so the text is read as device-local time. The same
     * string gives a different instant than parseIso unless the device zone is UTC.
     */
    public static synchronized Date parseIsoLocal(String dataStr) {
        if (dataStr == null || "".equals(dataStr)) {
            return null;
        }

        Date d = null;

        try {
            d = isoParseFormat.parse(dataStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    public static Date parseDate(String dataStr) {
        Date d = null;
        try {
            // Slashes become dashes so that "yyyy/MM/dd" input matches the dash pattern.
            dataStr = dataStr.replace('/', '-');
            d = dateOnlyFormat.parse(dataStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }
}
