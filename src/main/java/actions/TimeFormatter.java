package actions;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

import app.common.StringUtils;
import app.resources.R;

/**
 * Convenience class that provides timestamp formatting routines that are not provided in
 * DateUtils.
 */
public class TimeFormatter {

    /**
     * Formats an elapsed time in seconds to a string like HH:MM:SS.
     * @param timeSec the number of seconds to format
     * @return a time string
     */
    public static CharSequence formatElapsedTime(long timeSec) {
        return DateUtils.formatElapsedTime(timeSec);
    }

    /**
     * Returns the current time shifted by the default time zone's offset, in seconds.
     */
    public static long getLocalTimeInSeconds() {
        return nowSeconds();
    }

    public static long nowSeconds() {
        Calendar cal = Calendar.getInstance();
        long s0 = cal.getTimeInMillis();
        TimeZone tz = cal.getTimeZone();
        return (s0 + tz.getOffset(s0)) / 1000;
    }

    /**
     * Formats a timestamp as elapsed time when it is at most five days back, otherwise
     * with {@code formatTimeAgo}.
     *
     * @param context app context
     * @param timestampSec timestamp to format, in milliseconds
     * @return human-readable string representing the timestamp
     */
    public static CharSequence formatTimestamp(Context context, final long timestampSec) {
        // Despite the names, both values here are milliseconds.
        long nowSec = System.currentTimeMillis();
        Time time = new Time();
        time.set(timestampSec);
        Time nowTime = new Time();
        nowTime.set(nowSec);

        // Days are compared by local calendar day, so 23:59 to 00:01 counts as one day ago.
        int julianDay = Time.getJulianDay(timestampSec, time.gmtoff);
        long daysAgo  = Time.getJulianDay(nowSec, nowTime.gmtoff) - julianDay;

        // Up to five calendar days back uses the styled elapsed format; older ones use
        // formatTimeAgo.
        if (daysAgo <= 5) {
            return formatTimeAgoStyled(context, timestampSec, true);
        } else {
            return formatTimeAgo(context, timestampSec);
        }
    }

    /**
     * Formats a timestamp relative to now, falling back to a date for older timestamps.
     * @param context app context
     * @param timestampSec timestamp to format, in milliseconds
     * @return human-readable string representing timestamp
     */
    public static CharSequence formatTimeAgo(Context context, final long timestampSec) {
        long now = System.currentTimeMillis();
        long delta = now - timestampSec ;
        long minutes = delta / (1000 * 60);
        long hours = delta / (1000 * 60 * 60);

        Time time = new Time();
        time.set(timestampSec);
        Time nowTime = new Time();
        nowTime.set(now);

        int julianDay = Time.getJulianDay(timestampSec, time.gmtoff);
        long daysAgo  = Time.getJulianDay(now, nowTime.gmtoff) - julianDay;

        // Under five minutes reads as just now, so the one-minute label is never reached in this
        // branch.
        if (delta < 1000L * 60 * 5) {
            return context.getString(R.string.just_now);
        } else if (minutes < 60 ) {
            return minutes == 1 ? context.getString(R.string.one_minute_ago) : StringUtils.format(context.getString(R.string.minutes_ago), minutes);
        } else if (daysAgo == 0) {
            return hours == 1 ? context.getString(R.string.one_hour_ago) : StringUtils.format(context.getString(R.string.hours_ago), hours);
        } else if (daysAgo == 1) {
            return context.getString(R.string.yesterday);
        } else if (daysAgo < 7) {
            return DateUtils.formatDateTime(context, timestampSec, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (daysAgo < 365) {
            return DateUtils.formatDateTime(context, timestampSec, DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        } else {
            return DateUtils.formatDateTime(context, timestampSec, DateUtils.FORMAT_ABBREV_MONTH);
        }
    }

    /**
     * Formats the time elapsed since the timestamp in minutes, hours or days.
     *
     * @param context app context
     * @param time timestamp, in milliseconds, to format
     * @param forTimeline whether to use the labels that take the count for single units too
     * @return an elapsed-time string between the provided time and the current time
     */
    public static CharSequence formatTimeAgoStyled(Context context, final long time, boolean forTimeline) {
        int[] labels;
        int minute = R.string.minutes_count;
        int hour = R.string.hours_count;
        int day = R.string.days_count;
        if (forTimeline) {
            // Timeline labels take a count even for one unit, so the single entries reuse the
            // plural resources.
            labels = new int[] {
                minute,
                hour,
                day,
                R.string.minutes_count, R.string.hours_count, R.string.days_count};
        } else {
            labels = new int[] {
                R.string.minutes_elapsed, R.string.hours_elapsed, R.string.days_elapsed,
                R.string.one_minute, R.string.one_hour, R.string.one_day
            };
        }
        long now = System.currentTimeMillis();
        long delta = now - time;
        long minutes = delta / (1000 * 60);
        long hours = delta / (1000 * 60 * 60);

        Time t = new Time();
        t.set(time);
        Time n = new Time();
        n.set(now);

        int julianDay = Time.getJulianDay(time, t.gmtoff);
        long daysAgo  = Time.getJulianDay(now, n.gmtoff) - julianDay;

        String timeStr;
        // Zero or one minute both use the single-minute label.
        if (minutes <= 1) {
            timeStr = context.getString(labels[3]);
            if (forTimeline) {
                timeStr = StringUtils.format(timeStr, 1);
            }
        } else if (hours < 1) {
            timeStr = StringUtils.format(context.getString(labels[0]), minutes);
        } else if (hours < 24) {
            if (hours == 1) {
                timeStr = context.getString(labels[4]);
                if (forTimeline) {
                    timeStr = StringUtils.format(timeStr, hours);
                }
            } else {
                timeStr = StringUtils.format(context.getString(labels[1]), hours);
            }
        } else if (daysAgo == 1) {
            timeStr = context.getString(labels[5]);
            if (forTimeline) {
                timeStr = StringUtils.format(timeStr, daysAgo);
            }
        } else {
            timeStr = StringUtils.format(context.getString(labels[2]), daysAgo);
        }
        return timeStr;
    }

    /**
     * Same as {@code formatTimeAgoStyled} with {@code forTimeline} set to false.
     *
     * @param context app context
     * @param time timestamp to format, in milliseconds
     * @return formatted timestamp
     */
    public static CharSequence formatTimeAgoPlain(Context context, final long time) {
        return formatTimeAgoStyled(context, time, false);
    }
}
