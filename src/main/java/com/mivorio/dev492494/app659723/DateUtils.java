/*
 * Formats and parses the app's stored timestamps as fixed-width UTC text, so comparing two stored
 * strings as text orders them in time.
 */
package com.mivorio.dev492494.app659723;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's stored dates: one format, in UTC, whose text sorts in time order, so stored dates can be
 * compared as strings.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * A new formatter is built for every call because SimpleDateFormat is not thread-safe, so
     * concurrent callers never share one. UTC and Locale.US keep the text the same on every
     * device.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentDate() {
        return formatDate(new Date());
    }

    public static String formatDate(Date date) {
        return format().format(date);
    }

    /** The date a stored text gives, or null when it is not in the format. */
    public static Date parseDate(String text) {
        try {
            // DateFormat.parse reads from the start of the text and does not need to use all of
            // it, so trailing characters after a valid date are accepted.
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
