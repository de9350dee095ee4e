/*
 * Holds one instant as epoch milliseconds and turns it into calendar fields and display strings.
 * The constructors and the two static factories build the value. The formatting methods choose a
 * pattern by how the instant relates to now, checking today first and then the current calendar
 * week. Every calendar computation goes through Calendar.getInstance(), so the default time zone
 * applies. The formatters are static and shared by all instances, and toShortFormat can rewrite
 * SHORT_FORMAT's pattern in place.
 */
package com.lorlavel.tplib.data;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Wrapper class for milliseconds time interval primitive
 */
public class TimeInterval implements Comparable<TimeInterval> {
    private final long millis;
    private static final DateFormat SHORT_FORMAT;
    private static final DateFormat TODAY_FORMAT;
    private static final DateFormat PAST_WEEK_SHORT_FORMAT;
    private static final DateFormat PAST_WEEK_FULL_FORMAT;
    private static final DateFormat FULL_FORMAT;
    private static final DateFormat FULL_FORMAT_ALTERNATIVE;
    private static final DateFormat AD_FORMAT;
    private static final DateFormat FULL_MONTH_FORMAT;

    static {
        // Uses the locale's short date style, whose year toShortFormat may widen to four digits on
        // first use.
        SHORT_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
        TODAY_FORMAT = new SimpleDateFormat("h:mm a");
        PAST_WEEK_SHORT_FORMAT = new SimpleDateFormat("EEEE");
        PAST_WEEK_FULL_FORMAT = new SimpleDateFormat("EEEE h:mm a");
        FULL_FORMAT = new SimpleDateFormat("MMM d, y h:mm a");
        FULL_FORMAT_ALTERNATIVE = new SimpleDateFormat("MM/dd/yy, h:mm a");
        AD_FORMAT = new SimpleDateFormat("yyyyMMdd");
        // Fixed to English, so month names don't follow the device locale.
        FULL_MONTH_FORMAT = new SimpleDateFormat("MMMM", Locale.ENGLISH);
    }

    public TimeInterval() {
        this(System.currentTimeMillis());
    }

    public TimeInterval(Date date) {
        this(date.getTime());
    }

    public TimeInterval(long millis) {
        this.millis = millis;
    }

    /**
     * Fractional milliseconds are cut off toward zero, so 1.2345 seconds becomes 1234 ms.
     */
    public TimeInterval(double seconds) {
        this.millis = (long) (1000 * seconds);
    }

    public Date toDate() {
        return new Date(millis);
    }

    public long getMillis() {
        return millis;
    }

    public TimeInterval dateYearsAgo(int years) {
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTimeInMillis(this.millis);
        // roll changes only the YEAR field and carries nothing into other fields, so years 18
        // lowers the year by 18 and leaves month and day as they were. A negative value moves
        // forward.
        birthDate.roll(Calendar.YEAR, -years);
        return new TimeInterval(birthDate.getTimeInMillis());
    }

    public boolean isToday() {
        return DateUtils.isToday(this.millis);
    }

    /**
     * True only when the instant is in the same week of year, year and era as now. A day six days
     * back that falls in the previous calendar week gives false.
     */
    public boolean isPastWeek() {
        Calendar today = Calendar.getInstance();
        Calendar thisInterval = Calendar.getInstance();
        thisInterval.setTimeInMillis(millis);

        return thisInterval.get(Calendar.WEEK_OF_YEAR) == today.get(Calendar.WEEK_OF_YEAR) &&
                thisInterval.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                thisInterval.get(Calendar.ERA) == today.get(Calendar.ERA);
    }

    /* ******* Formatting ******* */

    public String toAdFormat() {
        Date date = toDate();
        return AD_FORMAT.format(date);
    }

    /** Same as toShortFormat(true) */
    public String toShortFormat() {
        return toShortFormat(true);
    }

    /** If shorten is true, returns only the time for today and only the weekday for this week */
    public String toShortFormat(boolean shorten) {
        String dateString;
        Date date = toDate();

        // A zero timestamp means no date and gives an empty string, but only when shortening. With
        // shorten false, the epoch itself is formatted.
        if (shorten && date.getTime() == 0) {
            dateString = "";

        } else {
            if (shorten && isToday()) {
                dateString = TODAY_FORMAT.format(date);
            } else if (shorten && isPastWeek()) {
                dateString = PAST_WEEK_SHORT_FORMAT.format(date);
            } else {
                DateFormat formatter = SHORT_FORMAT;

                if (SHORT_FORMAT instanceof SimpleDateFormat) {
                    // Ensure the year is shown with four digits
                    SimpleDateFormat simpleFormatter = (SimpleDateFormat) SHORT_FORMAT;
                    String pattern = simpleFormatter.toPattern();

                    if (pattern != null && pattern.contains("yy") && !pattern.contains("yyyy")) {
                        pattern = pattern.replace("yy", "yyyy");
                        simpleFormatter.applyPattern(pattern);
                    }
                }

                dateString = formatter.format(date);
            }
        }

        return dateString;
    }

    public String toFullFormat() {
        String dateString;
        Date date = toDate();

        // Zero millis gives an empty string. Otherwise today shows only the time, the current week
        // shows weekday and time, and anything older shows abbreviated month, day, year and time.
        if (date.getTime() == 0) {
            dateString = "";

        } else {
            if (isToday()) {
                dateString = TODAY_FORMAT.format(date);
            } else if (isPastWeek()) {
                dateString = PAST_WEEK_FULL_FORMAT.format(date);
            } else {
                dateString = FULL_FORMAT.format(date);
            }
        }

        return dateString;
    }

    /** For call logs only. Returns same formats as for		      
     *	toFullFormat(), but for older messages uses different format: 
     *	"MM/dd/yy, h:mm a". */
    public String toCallLogFormat() {
        String dateString;
        Date date = toDate();

        if (date.getTime() == 0) {
            dateString = "";

        } else {
            if (isToday()) {
                dateString = TODAY_FORMAT.format(date);
            } else if (isPastWeek()) {
                dateString = PAST_WEEK_FULL_FORMAT.format(date);
            } else {
                dateString = FULL_FORMAT_ALTERNATIVE.format(date);
            }
        }

        return dateString;
    }

    public int getYear() {
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTimeInMillis(millis);
        return birthDate.get(Calendar.YEAR);
    }

    public int getMonth() {
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTimeInMillis(millis);
        // Calendar months start at 0, so 1 is added to return 1 for January through 12 for
        // December.
        return birthDate.get(Calendar.MONTH) + 1;
    }

    public String getMonthFull() {
        Date date = toDate();
        return FULL_MONTH_FORMAT.format(date);
    }

    public int getDay() {
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTimeInMillis(millis);
        return birthDate.get(Calendar.DAY_OF_MONTH);
    }

    public static TimeInterval yearMonthDay(int year, int month, int day) {
        Calendar birthDate = Calendar.getInstance();
        // month is 1-based and converted for Calendar. Hour, minute, second and millisecond keep
        // the current time of day, because set does not clear them.
        birthDate.set(year, month-1, day);
        return new TimeInterval(birthDate.getTimeInMillis());
    }

    public static TimeInterval yearMonthDayHourMinuteSecond(int year, int month, int day,
            int hour, int minute, int second) {

        Calendar birthDate = Calendar.getInstance();
        // Milliseconds are not set, so they carry over from the current instant.
        birthDate.set(year, month-1, day, hour, minute, second);
        return new TimeInterval(birthDate.getTimeInMillis());
    }

    @Override
    public int compareTo(TimeInterval another) {
        // Orders by instant, earlier first, comparing as longs.
        return Long.valueOf(this.millis).compareTo(Long.valueOf(another.millis));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high 32 bits into the low 32, so both halves of millis affect the hash,
        // matching equals, which compares millis alone.
        result = prime * result + (int) (millis ^ (millis >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (this == obj) {
            result = true;

        } else {
            if (obj == null) {
                result = false;
            } else if (getClass() != obj.getClass()) {
                result = false;
            } else {
                TimeInterval other = (TimeInterval) obj;
                if (millis != other.millis) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return Long.toString(millis);
    }
}
