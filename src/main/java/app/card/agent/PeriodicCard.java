package app.card.agent;

import java.util.Calendar;
import java.util.List;

/**
 * Responsible for running logic at the agent.
 */
public interface PeriodicCard {

    /**
     * Gets the maximum interval of time between subsequent logic executions. Once the
     * last run is older than this, the logic is executed as soon as possible.
     *
     * @return A value in milliseconds.
     */
    long getPeriod();

    /**
     * Gets the calendar with the scheduled time to run the logic at.
     *
     * @return The scheduled time.
     */
    Calendar getScheduleCalendar();

    /**
     * Gets the timestamp of the last run.
     * @return The timestamp of the last run. The value -1 means the card logic was not executed yet.
     */
    long getLastRunTime();

    /**
     * Executes the logic.
     */
    void execute();

    /**
     * Gets the time at which the logic should be executed next.
     * @return The timestamp representing a time within the interval in which the logic should be executed.
     */
    long getNextRunTime();

    /**
     * Gets the list of events that must trigger this periodic card rescheduling. Can return null
     * or empty if none.
     * @return the list of events upon which this periodic card schedule will be recalculated.
     */
    List<EventType> getTriggerEvents();

}
