package com.dorlera.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A {@link java.util.Date} with the conversions this library uses. Values made by
 * {@link #localTimeToDate(long)} hold the local wall-clock time as if it were UTC;
 * {@link #format(DateFormat)}, {@link #parse(String, DateFormat)}, {@link #add(int, int)}
 * and {@link #tomorrow()} work in UTC, and {@link #toLocalTime(TimeZone)} turns such a
 * wall-clock value back into the instant it designates.
 */
public class Date extends java.util.Date {

    private static final long serialVersionUID = 1L;

    /** Field numbers for {@link #add(int, int)}. */
    public static final int YEAR = 1;
    public static final int MONTH = 2;
    public static final int DAY = 3;
    public static final int HOUR = 4;
    public static final int MINUTE = 5;
    public static final int SECOND = 6;
    public static final int MILLISECOND = 7;

    private static final int[] CALENDAR_FIELDS = {-1, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    /** The latest representable time. */
    public static final Date HEAT_DEATH = new Date(Long.MAX_VALUE);

    public Date(long time) {
        super(time);
    }

    public Date(java.util.Date date) {
        super(date.getTime());
    }

    public static Date now() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * @return milliseconds of a monotonic clock, for measuring intervals
     */
    public static long ticks() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * @param time an instant, in milliseconds since the epoch
     * @return the local wall-clock time of the instant, held as if it were UTC
     */
    public static Date localTimeToDate(long time) {
        return new Date(time + TimeZone.getDefault().getOffset(time));
    }

    public static Date parse(String text, DateFormat format) throws ParseException {
        return new Date(utc(format).parse(text));
    }

    private static DateFormat utc(DateFormat format) {
        DateFormat f = (DateFormat) format.clone();
        f.setTimeZone(UTC_ZONE);
        return f;
    }

    /**
     * @param amount the amount to add (may be negative)
     * @param field one of {@link #YEAR} ... {@link #MILLISECOND}
     * @return a new date
     */
    public Date add(int amount, int field) {
        Calendar c = Calendar.getInstance(UTC_ZONE);
        c.setTimeInMillis(getTime());
        c.add(CALENDAR_FIELDS[field], amount);
        return new Date(c.getTimeInMillis());
    }

    public String format(DateFormat format) {
        return utc(format).format(this);
    }

    /**
     * @return 00:00 of the day after this date
     */
    public Date tomorrow() {
        long day = TimeUnit.DAYS.toMillis(1);
        return new Date(Math.floorDiv(getTime(), day) * day + day);
    }

    /**
     * @param zone the zone of the wall-clock time this date holds
     * @return the instant at which that wall-clock time occurs in the zone
     */
    public Date toLocalTime(TimeZone zone) {
        long t = getTime();
        return new Date(t - zone.getOffset(t - zone.getOffset(t)));
    }
}
