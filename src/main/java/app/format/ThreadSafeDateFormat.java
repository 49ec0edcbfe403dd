/*
 * Acts as a SimpleDateFormat that each thread can use without sharing parse or format state. Every
 * overridden method forwards to a SimpleDateFormat held in a ThreadLocal, built lazily from the
 * constructor's pattern and locale. The time zone is the only setting shared across threads:
 * setTimeZone stores it under lock, and each thread's copy adopts it on its next get. Other
 * setters, such as setLenient or applyPattern, change only the calling thread's copy.
 */
package app.format;

import java.text.AttributedCharacterIterator;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Delegates to a SimpleDateFormat per thread. The time zone may be changed
 * and is applied to each thread's format when it is next used.
 */
public class ThreadSafeDateFormat extends SimpleDateFormat {
    /**
     * Each thread's own format. It is reached only through get, so the current shared zone is
     * applied before each use.
     */
    public ThreadLocal<SimpleDateFormat> threadLocalFormat;

    /**
     * Zone shared by all threads. After construction it is read and written only under lock.
     */
    public TimeZone timeZone;
    public Object lock;

    public ThreadSafeDateFormat(final String pattern, final Locale locale) {
        super(pattern, locale);
        lock = new Object();
        // Matches the zone a fresh SimpleDateFormat starts with, so thread copies behave as plain
        // formats until setTimeZone is called.
        timeZone = TimeZone.getDefault();

        threadLocalFormat = new ThreadLocal<SimpleDateFormat>() {
            @Override
            public SimpleDateFormat initialValue() {
                SimpleDateFormat result = new SimpleDateFormat(pattern, locale);

                synchronized (lock) {
                    TimeZone tz = result.getTimeZone();

                    // Compares references, so the zone is set whenever the stored object differs
                    // from the one the copy holds.
                    if (tz != timeZone) result.setTimeZone(timeZone);
                }

                return result;
            }

            @Override
            public SimpleDateFormat get() {
                // super.get calls initialValue on a thread's first use, so a new copy passes
                // through both zone checks.
                SimpleDateFormat result = super.get();

                synchronized (lock) {
                    TimeZone tz = result.getTimeZone();

                    if (tz != timeZone) result.setTimeZone(timeZone);
                }

                return result;
            }
        };
    }

    @Override
    public void applyLocalizedPattern(String pattern) {
        // Changes only the calling thread's pattern; other threads keep the constructor's pattern.
        threadLocalFormat.get().applyLocalizedPattern(pattern);
    }

    @Override
    public void applyPattern(String template) {
        threadLocalFormat.get().applyPattern(template);
    }

    @Override
    public Object clone() {
        // Copies the calling thread's format, so the result is a plain SimpleDateFormat, not this
        // class.
        return threadLocalFormat.get().clone();
    }

    @Override
    public boolean equals(Object object) {
        // equals and hashCode both reflect the calling thread's copy, not this wrapper.
        return threadLocalFormat.get().equals(object);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer buf, FieldPosition field) {
        return threadLocalFormat.get().format(date, buf, field);
    }

    @Override
    public AttributedCharacterIterator formatToCharacterIterator(Object object) {
        return threadLocalFormat.get().formatToCharacterIterator(object);
    }

    @Override
    public Date get2DigitYearStart() {
        return threadLocalFormat.get().get2DigitYearStart();
    }

    @Override
    public Calendar getCalendar() {
        return threadLocalFormat.get().getCalendar();
    }

    @Override
    public DateFormatSymbols getDateFormatSymbols() {
        return threadLocalFormat.get().getDateFormatSymbols();
    }

    @Override
    public NumberFormat getNumberFormat() {
        return threadLocalFormat.get().getNumberFormat();
    }

    @Override
    public TimeZone getTimeZone() {
        // Reports the copy's zone, which get has just set to match the shared one.
        return threadLocalFormat.get().getTimeZone();
    }

    @Override
    public int hashCode() {
        return threadLocalFormat.get().hashCode();
    }

    @Override
    public boolean isLenient() {
        return threadLocalFormat.get().isLenient();
    }

    @Override
    public Date parse(String date) throws ParseException {
        return threadLocalFormat.get().parse(date);
    }

    @Override
    public Object parseObject(String string) throws ParseException {
        return threadLocalFormat.get().parseObject(string);
    }

    @Override
    public void set2DigitYearStart(Date date) {
        threadLocalFormat.get().set2DigitYearStart(date);
    }

    @Override
    public void setCalendar(Calendar cal) {
        // Replaces the copy's calendar. The next get may override its zone with the shared zone.
        threadLocalFormat.get().setCalendar(cal);
    }

    @Override
    public void setDateFormatSymbols(DateFormatSymbols value) {
        threadLocalFormat.get().setDateFormatSymbols(value);
    }

    @Override
    public void setLenient(boolean value) {
        threadLocalFormat.get().setLenient(value);
    }

    @Override
    public void setNumberFormat(NumberFormat format) {
        threadLocalFormat.get().setNumberFormat(format);
    }

    @Override
    public void setTimeZone(TimeZone value) {
        //don't set threadlocal here, keep lazy
        synchronized (lock) {
            // Each thread applies the new zone on its next call; a thread already in a call keeps
            // its old zone for that call.
            timeZone = value;
        }
    }

    @Override
    public String toLocalizedPattern() {
        return threadLocalFormat.get().toLocalizedPattern();
    }

    @Override
    public String toPattern() {
        return threadLocalFormat.get().toPattern();
    }

    @Override
    public String toString() {
        return threadLocalFormat.get().toString();
    }

    @Override
    public Date parse(String string, ParsePosition position) {
        return threadLocalFormat.get().parse(string, position);
    }

    @Override
    public Object parseObject(String string, ParsePosition position) {
        return threadLocalFormat.get().parseObject(string, position);
    }
}
