package app.device;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

/**
 * A job trigger: one or more cron lines separated by ';' or line breaks. Each line has five
 * fields, minute hour day-of-month month day-of-week, each written as '*', a number, a range
 * 'a-b', a step '* /n' or 'a-b/n' (without the space), or a comma list of those. The day of week
 * runs from 0 (Sunday) to 6, and 7 is Sunday too. When both day fields are restricted, either
 * one may match.
 * <p>
 * 'R' in the minute, hour or day-of-month field stands for one random value of that field. Such
 * fields are listed in the line's units; randomizeField draws a new value after each run, and a
 * line with units runs at most once per period of its coarsest random field (a random minute once
 * an hour, a random hour once a day, a random day once a month).
 */
public class CronSchedule {

    public enum CronUnit {
        MINUTES(0, 59), HOURS(0, 23), DAYS(1, 31), MONTHS(1, 12), WEEKDAYS(0, 6);

        public final int min;
        public final int max;

        CronUnit(int min, int max) {
            this.min = min;
            this.max = max;
        }
    }

    public final List<CronLine> lines = new ArrayList<>();

    /**
     * A non-null nextExecution is the time stored for the previous schedule; the random fields
     * take their values from it, so a reloaded schedule keeps its drawn time.
     */
    public CronSchedule(String trigger, Long nextExecution) {
        if (trigger == null) {
            return;
        }
        for (String text : trigger.split("[;\\n]")) {
            if (text.trim().length() == 0) {
                continue;
            }
            try {
                lines.add(new CronLine(text.trim(), nextExecution));
            } catch (IllegalArgumentException e) {
                // A line that does not parse never matches.
            }
        }
    }

    /**
     * True when a line matches the minute of now. lastExecution keeps a line with units from
     * running twice in the same period.
     */
    public boolean matches(Date now, Long lastExecution) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(now);
        for (CronLine line : lines) {
            if (line.matches(calendar) && !line.samePeriod(lastExecution, now.getTime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first minute after base at which a line matches, or null when none does within a year.
     * A stored nextExecution later than base is kept.
     */
    public Date nextExecution(Date base, Long lastExecution, Long nextExecution, Integer jobId) {
        if (nextExecution != null && nextExecution > base.getTime()) {
            return new Date(nextExecution);
        }
        Date next = null;
        for (CronLine line : lines) {
            Date candidate = line.next(base, lastExecution);
            if (candidate != null && (next == null || candidate.before(next))) {
                next = candidate;
            }
        }
        return next;
    }

    public static class CronLine {
        public final List<CronUnit> units = new ArrayList<>();
        public final boolean[][] allowed = new boolean[CronUnit.values().length][];
        public boolean anyDayOfMonth;
        public boolean anyDayOfWeek;
        public Random random = new Random();

        public CronLine(String text, Long seed) {
            String[] fields = text.split("\\s+");
            if (fields.length != 5) {
                throw new IllegalArgumentException("Cron line needs 5 fields: " + text);
            }
            Calendar seedTime = null;
            if (seed != null) {
                seedTime = new GregorianCalendar();
                seedTime.setTimeInMillis(seed);
            }
            for (CronUnit unit : CronUnit.values()) {
                String field = fields[unit.ordinal()];
                allowed[unit.ordinal()] = new boolean[unit.max + 1];
                if (field.equals("R") && unit.ordinal() <= CronUnit.DAYS.ordinal()) {
                    units.add(unit);
                    if (seedTime != null) {
                        set(unit, valueOf(seedTime, unit));
                    } else {
                        randomizeField(unit);
                    }
                } else {
                    parseField(unit, field);
                }
            }
            anyDayOfMonth = fields[CronUnit.DAYS.ordinal()].equals("*");
            anyDayOfWeek = fields[CronUnit.WEEKDAYS.ordinal()].equals("*");
        }

        public void parseField(CronUnit unit, String field) {
            for (String part : field.split(",")) {
                int step = 1;
                int slash = part.indexOf('/');
                if (slash >= 0) {
                    step = Integer.parseInt(part.substring(slash + 1));
                    part = part.substring(0, slash);
                }
                int from, to;
                if (part.equals("*")) {
                    from = unit.min;
                    to = unit.max;
                } else if (part.indexOf('-') > 0) {
                    from = Integer.parseInt(part.substring(0, part.indexOf('-')));
                    to = Integer.parseInt(part.substring(part.indexOf('-') + 1));
                } else {
                    from = Integer.parseInt(part);
                    to = slash >= 0 ? unit.max : from;
                }
                if (unit == CronUnit.WEEKDAYS && to == 7) {
                    // 7 is Sunday, the same day as 0.
                    allowed[unit.ordinal()][0] = true;
                    to = 6;
                }
                if (step < 1 || from < unit.min || to > unit.max || from > to) {
                    throw new IllegalArgumentException("Bad cron field: " + field);
                }
                for (int value = from; value <= to; value += step) {
                    allowed[unit.ordinal()][value] = true;
                }
            }
        }

        /**
         * Draws a new value for a random field; other fields stay. Random days stop at 28, so the
         * day exists in every month.
         */
        public void randomizeField(CronUnit unit) {
            if (units.contains(unit)) {
                int max = unit == CronUnit.DAYS ? 28 : unit.max;
                set(unit, unit.min + random.nextInt(max - unit.min + 1));
            }
        }

        public void set(CronUnit unit, int value) {
            allowed[unit.ordinal()] = new boolean[unit.max + 1];
            allowed[unit.ordinal()][value] = true;
        }

        public static int valueOf(Calendar calendar, CronUnit unit) {
            switch (unit) {
                case MINUTES: return calendar.get(Calendar.MINUTE);
                case HOURS: return calendar.get(Calendar.HOUR_OF_DAY);
                case DAYS: return calendar.get(Calendar.DAY_OF_MONTH);
                case MONTHS: return calendar.get(Calendar.MONTH) + 1;
                default: return calendar.get(Calendar.DAY_OF_WEEK) - 1;
            }
        }

        public boolean isAllowed(Calendar calendar, CronUnit unit) {
            return allowed[unit.ordinal()][valueOf(calendar, unit)];
        }

        public boolean matchesDay(Calendar calendar) {
            boolean dayOfMonth = isAllowed(calendar, CronUnit.DAYS);
            boolean dayOfWeek = isAllowed(calendar, CronUnit.WEEKDAYS);
            if (!anyDayOfMonth && !anyDayOfWeek) {
                return dayOfMonth || dayOfWeek;
            }
            return dayOfMonth && dayOfWeek;
        }

        public boolean matches(Calendar calendar) {
            return isAllowed(calendar, CronUnit.MONTHS) && matchesDay(calendar)
                    && isAllowed(calendar, CronUnit.HOURS) && isAllowed(calendar, CronUnit.MINUTES);
        }

        /**
         * True when this line has units and both times fall in the same period of its coarsest
         * random field.
         */
        public boolean samePeriod(Long lastExecution, long time) {
            if (lastExecution == null || units.isEmpty()) {
                return false;
            }
            Calendar last = new GregorianCalendar();
            last.setTimeInMillis(lastExecution);
            Calendar now = new GregorianCalendar();
            now.setTimeInMillis(time);
            boolean sameMonth = last.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && last.get(Calendar.MONTH) == now.get(Calendar.MONTH);
            if (units.contains(CronUnit.DAYS)) {
                return sameMonth;
            }
            boolean sameDay = sameMonth && last.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
            if (units.contains(CronUnit.HOURS)) {
                return sameDay;
            }
            return sameDay && last.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY);
        }

        /**
         * The first matching minute after base within a year, skipping whole months, days and
         * hours that cannot match.
         */
        public Date next(Date base, Long lastExecution) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(base);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MINUTE, 1);
            long end = base.getTime() + 366L * 24 * 60 * 60 * 1000;
            while (calendar.getTimeInMillis() <= end) {
                if (!isAllowed(calendar, CronUnit.MONTHS)) {
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.add(Calendar.MONTH, 1);
                } else if (!matchesDay(calendar)) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else if (!isAllowed(calendar, CronUnit.HOURS)) {
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                } else if (!isAllowed(calendar, CronUnit.MINUTES)
                        || samePeriod(lastExecution, calendar.getTimeInMillis())) {
                    calendar.add(Calendar.MINUTE, 1);
                } else {
                    return calendar.getTime();
                }
            }
            return null;
        }
    }
}
