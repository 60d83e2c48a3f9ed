/*
 * Parses ISO-8601 timestamps with Joda-Time and formats them as short relative labels, absolute
 * dates and times, or ISO strings; parseDate is the parser the other methods share.
 */
package com.norrolor;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.ISODateTimeFormat;

public class TimeUtil {
    /**
     * Example: 90 minutes ago gives "1h", 30 seconds ago gives "moments ago", and 24 hours or more
     * gives day and short month, adding an apostrophe and two-digit year when the year differs. A
     * future timestamp gives a negative difference and therefore "moments ago".
     */
    public static String getRelativeTime(String timestamp) {
        String text = "";
        Date date = parseDate(timestamp);
        long now = System.currentTimeMillis();
        long time = date.getTime();
        long diff = now - time;
        long timeDays = TimeUnit.MILLISECONDS.toDays(diff);
        if (timeDays > 0) {
            Calendar now2 = Calendar.getInstance();
            Calendar then = (Calendar) now2.clone();
            then.setTime(date);
            boolean thisYear = now2.get(Calendar.YEAR) == then.get(Calendar.YEAR);
            SimpleDateFormat ft = thisYear ?
                    new SimpleDateFormat("d MMM", Locale.US) :
                    new SimpleDateFormat("d MMM ''yy", Locale.US);

            text = ft.format(date);
        } else {
            long timeHours = TimeUnit.MILLISECONDS.toHours(diff);
            if (timeHours > 0) {
                text = timeHours + "h";
            } else {
                long timeMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                if (timeMinutes > 0) {
                    text = timeMinutes + "m";
                } else {
                    text = "moments ago";
                }
            }
        }
        return text;
    }

    /**
     * A null text means now. Spaces are removed, then the text is parsed as ISO with milliseconds
     * and, if that fails, without them; if both fail, null is returned.
     */
    public static Date parseDate(String text) {
        Date date = null;
        if (text == null) {
            date = new Date();
        } else {
            text = text.replace(" ", "");
            org.joda.time.format.DateTimeFormatter dtf1 = ISODateTimeFormat.dateTime();
            org.joda.time.DateTime dt = null;
            try {
                dt = dtf1.parseDateTime(text);
            } catch (Exception e1) {
                org.joda.time.format.DateTimeFormatter dtf2 = ISODateTimeFormat.dateTimeNoMillis();
                try {
                    dt = dtf2.parseDateTime(text);
                } catch (Exception e2) {
                    e1.printStackTrace();
                }
            }
            if (dt != null) {
                date = dt.toDate();
            }
        }
        return date;
    }

    public static String formatIso(Date date) {
        org.joda.time.format.DateTimeFormatter dtf1 = ISODateTimeFormat.dateTime();
        return dtf1.print(date.getTime());
    }

    public static String formatDateTime(String timestamp) {
        Date date = parseDate(timestamp);
        // A timestamp in neither ISO format is shown as it came.
        return date == null ? timestamp : new SimpleDateFormat("d MMM yyyy h:mm a").format(date);
    }

    /**
     * formatTime, formatDate and formatDateTime use the device's default locale, unlike the
     * US-locale labels in getRelativeTime.
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("h:mm a").format(date);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("d MMM yyyy").format(date);
    }

    /**
     * A null, empty or unparseable timestamp counts as not past.
     */
    public static boolean isPast(String timestamp) {
        boolean isPast = false;
        if (!TextUtils.isEmpty(timestamp)) {
            Date date = parseDate(timestamp);
            long now = System.currentTimeMillis();
            isPast = date != null && now > date.getTime();
        }
        return isPast;
    }
}
