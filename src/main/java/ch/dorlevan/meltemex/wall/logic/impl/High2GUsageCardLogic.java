/*
 * Periodic card logic that never reports a match. meetsCriteria passes the usageBytes field to the
 * traffic statistics collector's getSignalQualityStats and then returns false every time. Both
 * execute methods have empty bodies, the scheduling overrides return zero or null, and the
 * database logic argument is not stored.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventType;
import app.card.agent.PeriodicCardLogic;
import app.monitor.WallManager;

import ch.dorlevan.meltemex.wall.persistence.logic.card.High2GUsageDBLogic;

import java.util.Calendar;
import java.util.List;

public class High2GUsageCardLogic extends PeriodicCardLogic {
    /**
     * Starts at zero and is not reassigned anywhere in this class.
     */
    public Long usageBytes = (long) 0;

    public High2GUsageCardLogic(High2GUsageDBLogic dbLogic, WallManager.WallComponents dataSource) {
        super(dataSource);
    }

    @Override
    public boolean meetsCriteria(CardEvent event, CardAgent.TriggerKind triggerKind) {
        // This call runs on every criteria check, even though the return value is always false.
        environment.collectors.trafficStats.getSignalQualityStats(usageBytes);
        return false;
    }

    @Override
    public void execute() {

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void execute(CardLogic.CardLogicListener cardLogicListener) {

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
