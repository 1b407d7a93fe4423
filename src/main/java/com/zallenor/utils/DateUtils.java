/*
 * Formats, parses, checks and converts dates and durations using fixed patterns, millisecond
 * constants and the default-time-zone Calendar. Formatting goes through FastDateFormat instances
 * built from the same patterns as the shared SimpleDateFormat fields, so text written by the
 * format helpers is read back by the matching parse helpers. Parsing through a shared
 * SimpleDateFormat locks on that formatter. The SQL helpers wrap epoch milliseconds in JDBC date,
 * time and timestamp types.
 */
package com.zallenor.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * 提供日期時間格式之相關的常用工具方法。
 */
public class DateUtils {
    public static final int ONE_MILLIS = 1;
    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = 1000 * 60;
    public static final int ONE_HOUR = 1000 * 60 * 60;
    /**
     * 86,400,000 milliseconds, which still fits in an int.
     */
    public static final int ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Multiplied in int arithmetic before widening to long. 604,800,000 is below
     * Integer.MAX_VALUE, so it does not overflow.
     */
    public static final long ONE_WEEK = ONE_DAY * 7;

    /**
     * SimpleDateFormat is mutable and not thread-safe, so every use of these shared instances goes
     * through the synchronized parse and format overloads below.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    private static final SimpleDateFormat SIMPLE_DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static final SimpleDateFormat COMPACT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat COMPACT_LONG_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");


    /**
     * Each FastDateFormat copies the pattern of its SimpleDateFormat twin, so the two cannot drift
     * apart. FastDateFormat is thread-safe and needs no lock.
     */
    private static final FastDateFormat fSIMPLE_DATE_FORMAT = FastDateFormat.getInstance(SIMPLE_DATE_FORMAT.toPattern());
    private static final FastDateFormat fSIMPLE_DATETIME_FORMAT = FastDateFormat.getInstance(SIMPLE_DATETIME_FORMAT.toPattern());

    private static final FastDateFormat fCOMPACT_DATE_FORMAT = FastDateFormat.getInstance(COMPACT_DATE_FORMAT.toPattern());
    private static final FastDateFormat fCOMPACT_LONG_DATE_FORMAT = FastDateFormat.getInstance(COMPACT_LONG_DATE_FORMAT.toPattern());

    private DateUtils() {}

    /*
     * 將毫秒轉換成時間長度 (用小時計算)
     */
    public static final String formatDuration(long millis) {
        // Each field is the remainder below the next larger unit divided by its own unit. Whole
        // days are dropped, so 90,061,001 ms leaves 3,661,001 and gives h=1, m=1, s=1, ms=1
        // ("01:01:01.001").
        final int ms = (int) (millis % ONE_SECOND);
        final int s = (int) ((millis % ONE_MINUTE) / ONE_SECOND);
        final int m = (int) ((millis % ONE_HOUR) / ONE_MINUTE);
        final int h = (int) ((millis % ONE_DAY) / ONE_HOUR);
        return new StringBuilder(12)
                .append(StringUtils.padLeadingZero(h, 2)).append(':')
                .append(StringUtils.padLeadingZero(m, 2)).append(':')
                .append(StringUtils.padLeadingZero(s, 2)).append('.')
                .append(StringUtils.padLeadingZero(ms, 3)).toString();
    }

    /**
     * <b>Getting date fields (field Integer references should be imported from java.util.Calendar):<br>
     * YEAR  MONTH  DATE  HOUR  MINUTE  SECOND  MILLISECOND</b>
     * @param field
     * @return the given calendar field.
     */
    public static final int getDateField(Date date, int field) {
        // Uses a fresh Calendar in the default time zone and locale. Calendar.MONTH comes back
        // zero-based (January is 0).
        return getCalendarInstance(date.getTime()).get(field);
    }

    public static final Calendar getCalendarInstance(Date date) {
        return getCalendarInstance(date.getTime());
    }

    public static final Calendar getCalendarInstance(long date) {
        // A new Calendar per call keeps callers from sharing mutable state.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return cal;
    }

    public static final boolean isLeapYear(Date date) {
        return isLeapYear(getCalendarInstance(date));
    }

    public static final boolean isLeapYear(Calendar c) {
        return isLeapYear(c.get(Calendar.YEAR));
    }

    /**
     * Determines whether the given year is a leap year.
     * Leap years are years with 366 days in the year and an extra (29th) day in
     * February.
     * Leap years are years exactly divisible by four except for century years (years ending with 00).
     * The century years that are exactly divisible by 400 are, however, leap years.
     *
     * @param year  An integer representing a year of the common era (e.g. <code>2000</code>).
     * @return true if year is a leap year.
     */
    public static final boolean isLeapYear(int year) {
        if ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)))
            return true;
        else
            return false;
    }

    public static final boolean isValidDate(Date date) {
        Calendar cal = Calendar.getInstance();
        // With leniency off, getTime throws IllegalArgumentException for out-of-range fields
        // instead of rolling them over. The exception is turned into false.
        cal.setLenient(false);
        cal.setTime(date);
        try {
            cal.getTime();
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }

    public static final boolean isValidDate(int year, int month, int date) {
        // The month is zero-based because it goes straight into Calendar.MONTH. (2000, 1, 29) is
        // February 29 of a leap year and passes, while (2001, 1, 29) fails.
        return isValidDate(year, month, date, 0, 0, 0);
    }

    /**
     * Determines validity of hour, minute and second.
     *
     * @param hour
     * @param minute
     * @param second
     * @return true if time part is valid.
     */
    public static final boolean isValidTime(int hour, int minute, int second) {
        // Pins a date so that only the hour, minute and second are judged. HOUR_OF_DAY accepts 0
        // to 23 when strict, so hour 24 returns false.
        return isValidDate(1976, 1, 7, hour, minute, second);
    }

    public static final boolean isValidDate(int year, int month, int date, int hour, int minute, int second) {
        // Fields not set here, such as milliseconds, keep the current time's values. They are
        // always in range, so they do not affect the result.
        Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        try {
            // Calendar computes and checks the fields lazily, so the strict check happens only on
            // this call.
            cal.getTime();
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }

    public static final String formatDate(long date, String dateformat) {
        // A null pattern returns null rather than failing. FastDateFormat.getInstance caches
        // instances per pattern, so repeated patterns are not rebuilt.
        return dateformat != null ? formatDate(date, FastDateFormat.getInstance(dateformat)) : null;
    }

    public static final String formatDate(Date date, String dateformat) {
        return formatDate(date.getTime(), FastDateFormat.getInstance(dateformat));
    }

    public static final String formatDate(Date date, DateFormat formatter) {
        return formatDate(date.getTime(), formatter);
    }

    public static final String formatDate(long date, DateFormat formatter) {
        if (formatter != null) {
            // Locks on the caller's formatter so that a shared SimpleDateFormat is never used by
            // two threads at once.
            synchronized (formatter) {
                return formatter.format(date);
            }
        } else {
            return null;
        }
    }

    public static final String formatDate(Date date, FastDateFormat formatter) {
        return formatDate(date.getTime(), formatter);
    }

    public static final String formatDate(long date, FastDateFormat formatter) {
        return formatter != null ? formatter.format(date) : null;
    }

    public static final Date parseDateString(String date, String dateformat) throws ParseException {
        // Builds a new SimpleDateFormat per call, so no locking is needed. A null or empty date,
        // or a null pattern, returns null. The formatter is lenient by default, so "2020/13/01"
        // parsed with yyyy/MM/dd rolls over to 2021/01/01.
        return date != null && date.length() > 0 && dateformat != null ? new SimpleDateFormat(dateformat).parse(date) : null;
    }

    public static final Date parseDateString(String date, DateFormat formatter) throws ParseException {
        if (date != null && date.length() > 0 && formatter != null) {
            // DateFormat.parse(String) reads from the start of the text and may ignore trailing
            // characters. Text it cannot parse raises ParseException.
            synchronized (formatter) {
                return formatter.parse(date);
            }
        } else {
            return null;
        }
    }

    public static final Date parseDate(String date) throws ParseException {
        return parseDateString(date, SIMPLE_DATE_FORMAT);
    }

    public static final String formatDateString(Date date) {
        return formatDate(date, fSIMPLE_DATE_FORMAT);
    }

    public static final String formatCompatDateString(Date date) {
        return formatDate(date, fCOMPACT_DATE_FORMAT);
    }

    public static final String formatCompatDateString(Long date) {
        // The Long is unboxed to pick the long overload, so a null argument throws
        // NullPointerException.
        return formatDate(date, fCOMPACT_DATE_FORMAT);
    }

    public static final Date parseCompatDate(String date) throws ParseException {
        // Reads the compact yyyyMMdd form written by formatCompatDateString, for example
        // "20240131".
        return parseDateString(date, COMPACT_DATE_FORMAT);
    }

    public static final String formatCompatDateTimeString(Date date) {
        // The 17-digit yyyyMMddHHmmssSSS form has no parse counterpart in this class.
        return formatDate(date, fCOMPACT_LONG_DATE_FORMAT);
    }

    public static final String formatDateTimeString(Date date) {
        return formatDate(date, fSIMPLE_DATETIME_FORMAT);
    }

    public static final Date parseDateTime(String date) throws ParseException {
        return parseDateString(date, SIMPLE_DATETIME_FORMAT);
    }

    public static final Timestamp getCurrentTimestamp() {
        return toSQLTimestamp(System.currentTimeMillis());
    }

    public static final java.sql.Date getCurrenSQLDate() {
        return toSQLDate(System.currentTimeMillis());
    }

    public static final Time getCurrenSQLTime() {
        return toSQLTime(System.currentTimeMillis());
    }

    public static final java.sql.Date toSQLDate(Date date) {
        // A null input returns null instead of throwing. The long overloads always create a new
        // object.
        return date == null ? null : toSQLDate(date.getTime());
    }

    public static final Time toSQLTime(Date date) {
        return date == null ? null : toSQLTime(date.getTime());
    }

    public static final Timestamp toSQLTimestamp(Date date) {
        return date == null ? null : toSQLTimestamp(date.getTime());
    }

    public static final Time toSQLTime(long millis) {
        return new Time(millis);
    }

    public static final java.sql.Date toSQLDate(long millis) {
        return new java.sql.Date(millis);
    }

    public static final Timestamp toSQLTimestamp(long millis) {
        return new Timestamp(millis);
    }
}
