/*
 * Static date utilities: the current time, UTC ISO-8601 and GMT HTTP-style strings, and whole-day
 * differences from now.
 */
package io.didomi.sdk;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

    public static final int ONE_HOUR_IN_SECONDS = 3600;

    public static Date getCurrentDate() {
        return new Date();
    }

    public static long getTimestamp() {
        return new Date().getTime();
    }

    public static String toISOString(Date date) {
        if (date == null) {
            return null;
        }
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // A new formatter on each call means no SimpleDateFormat, which holds mutable state, is
        // shared between calls; e.g. epoch 0 formats as "1970-01-01T00:00:00Z".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(date);
    }

    public static String getGMTTimestamp(long ts) {
        // Locale.US keeps day and month names in English whatever the device locale; ts is in
        // milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(ts) + " GMT";
    }

    public static Integer getNumberOfDaysBetweenTodayAndADate(Date date) {
        long diffInMs = date.getTime()
                - getCurrentDate().getTime();
        // Integer division truncates toward zero: 36 hours ahead gives 1, 36 hours ago gives -1,
        // and anything under a day either way gives 0.
        return (int) (diffInMs / DateUtils.DAY_IN_MILLIS);
    }
}
