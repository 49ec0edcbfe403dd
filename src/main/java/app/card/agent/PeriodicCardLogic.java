package app.card.agent;

import app.monitor.WallManager;

public abstract class PeriodicCardLogic extends CardLogic implements PeriodicCard {

    public final WallManager.WallComponents environment;

    public PeriodicCardLogic(WallManager.WallComponents environment) {
        this.environment = environment;
    }

    /**
     * Gets the timestamp corresponding to the next run. A logic that was never run is
     * executed first. When the last run is older than the period, the current time is
     * returned; otherwise the time of the schedule calendar.
     *
     * @return the timestamp corresponding to the next run
     */
    @Override
    final public long getNextRunTime() {

        // A never-run logic (-1) is executed inside this getter and then treated as just run, so
        // calling the getter can have side effects.
        long lastRun = getLastRunTime();

        long now = environment.clock.getTimeMillis();

        if (lastRun == -1) {
            execute();
            lastRun = now;
        }

        long period = getPeriod();

        // The comparison is strict, so a run exactly one period old still uses the calendar. For
        // example, with a period of 86,400,000 ms and a last run 25 hours ago, now is returned.
        if (now - lastRun > period) {
            return now;
        } else {
            return getScheduleCalendar().getTimeInMillis();
        }
    }
}
