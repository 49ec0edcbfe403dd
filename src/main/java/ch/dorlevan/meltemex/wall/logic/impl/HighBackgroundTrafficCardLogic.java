/*
 * Once a week, picks the app with the most traffic in the previous week and stores a
 * HighBackgroundTraffic card for it. meetsCriteria does the work. It requires the monthly limit
 * and start day to be configured, and it uses a saved preference time to detect that a new week
 * has begun. It then computes the previous week's date range and scans the per-app traffic list,
 * leaving the chosen app's name, bytes and seconds in fields. execute copies those fields into a
 * new card entity under the main logic lock, so it must follow a true result from meetsCriteria.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventType;
import app.card.agent.PeriodicCardLogic;
import app.monitor.WallManager;
import app.sdk.main.monitor.counters.AppTrafficItem;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.HighBackgroundTrafficEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.HighBackgroundTrafficDBLogic;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HighBackgroundTrafficCardLogic extends PeriodicCardLogic {
    public final HighBackgroundTrafficDBLogic dbLogic;

    /**
     * Running maximum during the scan, cleared again once a winner is chosen.
     */
    public long maxTraffic = 0;

    /**
     * Describes the winner of the last successful scan; execute unboxes the numeric fields, so a
     * successful scan must come first.
     */
    public String appName;
    public Long backgroundTraffic;
    public Integer secondsForeground;

    /**
     * The time of the last criteria check and the monthly limit read at that time; both are copied
     * into the card.
     */
    public Long timeFrame;
    public Long dataPlan;

    public HighBackgroundTrafficCardLogic(HighBackgroundTrafficDBLogic dbLogic, WallManager.WallComponents dataSource) {
        super(dataSource);
        this.dbLogic = dbLogic;
    }

    @Override
    public boolean meetsCriteria(CardEvent cardEvent, CardAgent.TriggerKind trigger) {
        boolean meets = false;

        // Assigned on every call, even when the call produces no card.
        timeFrame = environment.clock.getTimeMillis();
        Calendar clock = environment.clock.getCalendar();

        clock.setTime(new Date(timeFrame));

        dataPlan = environment.collectors.configValues.getMonthlyLimit();
        Integer dataPlanVoBeginsAt = environment.collectors.configValues.getStartingDay();
        if (dataPlanVoBeginsAt != null && dataPlan != null) {
            long lastRunTime = environment.preferences.getProcessSaved();

            // A value of -1 means no run has been recorded, so this first call only stores the
            // current time and produces no card.
            if (lastRunTime == -1) {
                // We will wait for next week
                environment.preferences.setProcessSaved(clock.getTime().getTime());
            } else {
                // Check whether a new week has started since the last run
                Date date = clock.getTime();
                // Calendar.getTime returns a new Date, so resetting that Date to the saved time
                // leaves clock unchanged.
                date.setTime(lastRunTime);
                Calendar calendar = environment.clock.getCalendar();
                calendar.setTime(date);

                // A new week means a later year or a later week number than the saved run, and the
                // current weekday value must be at least the first weekday value. For example, a
                // run saved in week 10 passes in week 11, and one saved in week 52 passes in week
                // 1 of the next year through the year test. When Monday is the first day (value
                // 2), a Sunday (value 1) fails.
                if ((clock.get(Calendar.YEAR) > calendar.get(Calendar.YEAR) || clock.get(Calendar.WEEK_OF_YEAR) > calendar.get(Calendar.WEEK_OF_YEAR)) && clock.get(Calendar.DAY_OF_WEEK) >= clock.getFirstDayOfWeek()) {
                    // The time is saved before the scan, so later calls in the same week fail the
                    // week test even if this scan finds nothing.
                    environment.preferences.setProcessSaved(clock.getTime().getTime());

                    // Range of the previous week, cut off at the end of the month its first day is in
                    clock.add(Calendar.WEEK_OF_YEAR, -1);
                    // clock now points one week back, and the loop below moves start to that
                    // week's first weekday.
                    Date start = clock.getTime();
                    int firstDayOfWeek = clock.getFirstDayOfWeek();

                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(start);
                    // Steps back one day at a time; for example, from a Wednesday to the Monday
                    // before it when Monday is the first weekday.
                    while (startCal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
                        startCal.add(Calendar.DATE, -1);
                    }

                    start = startCal.getTime();
                    firstDayOfWeek = clock.getFirstDayOfWeek();

                    Calendar currentFirstDayOfWeek = Calendar.getInstance();
                    currentFirstDayOfWeek.setTime(start);
                    Calendar lastDay = Calendar.getInstance();
                    lastDay.setTime(start);

                    // Walks forward from the day after start and stops at the next first weekday
                    // or at the first day of a new month, whichever comes first.
                    lastDay.add(Calendar.DATE, 1);
                    while (lastDay.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek && lastDay.get(Calendar.MONTH) == currentFirstDayOfWeek.get(Calendar.MONTH)) {
                        lastDay.add(Calendar.DATE, 1);
                    }

                    // Stepping back one day gives the last day still inside both the week and the
                    // month; for example, a week starting Monday the 28th of a 30-day month ends
                    // on the 30th. Both start and end keep the time of day of the check rather
                    // than midnight.
                    lastDay.add(Calendar.DATE, -1);
                    Date end = lastDay.getTime();

                    // A null or empty list yields no card.
                    List<AppTrafficItem> packages = environment.collectors.trafficStats.getAppTrafficList(start, end);

                    if (packages != null && packages.size() > 0) {
                        for (AppTrafficItem pkg : packages) {
                            // Apps whose combined cellular and wifi seconds are zero are skipped.
                            if (pkg.cellularSeconds + pkg.wifiSeconds != 0) {
                                long totalTrafficBytes = pkg.getBytes();

                                // The strict comparison keeps the first app among equal totals,
                                // and the app's full getBytes value is stored as the background
                                // traffic.
                                if (totalTrafficBytes > maxTraffic) {
                                    appName = pkg.appName;
                                    maxTraffic = totalTrafficBytes;

                                    backgroundTraffic = totalTrafficBytes;
                                    secondsForeground = pkg.cellularSeconds + pkg.wifiSeconds;
                                }
                            }
                        }

                        // Clearing the maximum lets the next week's scan start from zero, while
                        // the winner's fields stay set for execute.
                        if (maxTraffic > 0) {
                            maxTraffic = 0;
                            meets = true;
                        }
                    }
                }
            }
        }

        return meets;
    }

    @Override
    public void execute(CardLogic.CardLogicListener cardLogicListener) {
        // Unboxes the fields set by a successful meetsCriteria, so that call must have returned
        // true first.
        long trafficBytes = backgroundTraffic;
        long foregroundSeconds = secondsForeground;
        long timeFrameMillis = timeFrame;
        long dataPlanBytes = dataPlan;
        final Integer cardId;
        synchronized (dbLogic.mainLogic) {
            // The card time is System time, whereas timeFrame records when the weekly check ran.
            cardId = dbLogic.mainLogic.createCard(CardType.HighBackgroundTraffic, System.currentTimeMillis());
            if (cardId > -1) {
                HighBackgroundTrafficEntity entity = dbLogic.dao.newEntity();
                entity.setCardId(cardId);
                entity.setAppName(appName);
                entity.setBackgroundTrafficConsumed(trafficBytes);
                entity.setSecondsInForeground(foregroundSeconds);
                entity.setTimeFrame(timeFrameMillis);
                entity.setDataPlan(dataPlanBytes);
                dbLogic.dao.stage(entity);
                dbLogic.dao.applyPending();
            }
        }
        if (cardId > -1) {
            dbLogic.delegate.onCardAdded(cardId);
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void execute() {

    }

    @Override
    public long getLastRunTime() {
        return 0;
    }

    @Override
    public Calendar getScheduleCalendar() {
        return null;
    }

    @Override
    public List<EventType> getTriggerEvents() {
        return null;
    }

    @Override
    public long getPeriod() {
        return 0;
    }
}
