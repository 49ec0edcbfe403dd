/*
 * Turns a DataPlanAlert event into a stored wall card that compares data use against the monthly
 * plan. meetsCriteria keeps the matching event's extras in a field, and execute reads them later,
 * so execute depends on meetsCriteria having accepted an event first. execute combines the
 * consumed bytes from the event with the configured monthly limit and cycle start day, and works
 * out the cycle length and the days remaining. It then creates a card row and its detail entity
 * while holding the shared main logic's lock. The delegate is told about the card after the lock
 * is released, and only when creation returned a non-negative id.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.analytics.CommonUtils;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;
import app.monitor.WallManager;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanAlertEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanAlertDBLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DataPlanAlertCardLogic extends EventCardLogic {
    /**
     * Single-element list returned by getEventTypes, held in one static ArrayList shared by all
     * instances.
     */
    public static final List<EventType> CARD_TYPES = new ArrayList<EventType>(Collections.singletonList(EventType.DataPlanAlert));

    public final DataPlanAlertDBLogic dbLogic;
    public final WallManager.WallComponents dataSource;

    /**
     * Extras of the most recently accepted event; each match overwrites them, and execute reads
     * them.
     */
    public Bundle eventExtras;

    public DataPlanAlertCardLogic(DataPlanAlertDBLogic dbLogic, WallManager dataSource) {
        this.dbLogic = dbLogic;
        this.dataSource = dataSource.components;
    }

    @Override
    public List<EventType> getEventTypes() {
        return CARD_TYPES;
    }

    @Override
    public boolean meetsCriteria(CardEvent event, CardAgent.TriggerKind triggerKind) {
        // The event is dereferenced without a null check, so callers must pass a non-null event.
        if (event.type == EventType.DataPlanAlert) {
            eventExtras = event.extras;
            return true;
        }

        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void execute(CardLogic.CardLogicListener listener) {
        if (eventExtras != null) {
            // Bundle.getLong returns 0 for an absent key, so a missing DATA_CONSUMED is stored as
            // zero consumption.
            Long dataConsumed = eventExtras.getLong("DATA_CONSUMED");

            Long monthlyDataPlan = dataSource.collectors.configValues.getMonthlyLimit();
            Integer dataPlanVoBeginsAt = dataSource.collectors.configValues.getStartingDay();

            // If either the limit or the start day is unset, no card is created and the call
            // returns without notifying anyone.
            if (monthlyDataPlan != null && dataPlanVoBeginsAt != null) {
                Calendar cal = Calendar.getInstance();
                long now = dataSource.clock.getTimeMillis();
                // When the event carries its own timestamp, that timestamp replaces the clock
                // value for both the cycle arithmetic and the card's creation time.
                if (eventExtras.containsKey("EVENT_TIMESTAMP")) {
                    now = eventExtras.getLong("EVENT_TIMESTAMP");
                }

                cal.setTimeInMillis(now);

                Integer days = CommonUtils.getPeriodLength(cal, dataPlanVoBeginsAt);
                // Days left is the period length minus the days into the period plus one; for
                // example, a length of 30 and 10 days in give 30 - 10 + 1 = 21.
                Integer daysLeftFromCycle = CommonUtils.getPeriodLength(cal, dataPlanVoBeginsAt) - CommonUtils.getDaysIntoPeriod(cal, dataPlanVoBeginsAt) + 1;

                Integer cardId;
                // Card creation and the entity write share the main logic's monitor, so other card
                // logics that lock the same object cannot interleave between the card row and its
                // detail row.
                synchronized (dbLogic.mainLogic) {
                    cardId = dbLogic.mainLogic.createCard(CardType.DataPlanAlert, now);
                    // A negative id means no card was created, and nothing is staged in that case.
                    if (cardId > -1) {
                        DataPlanAlertEntity entity = dbLogic.dao.newEntity();
                        entity.setCardId(cardId);
                        entity.setDataConsumed(dataConsumed);
                        entity.setMonthlyDataPlan(monthlyDataPlan);
                        entity.setDaysLeftFromCycle(daysLeftFromCycle);
                        entity.setDaysInCycle(days);
                        dbLogic.dao.stage(entity);
                        // The staged entity is applied before the lock is released, so the detail
                        // row is written by the time the delegate hears of the card.
                        dbLogic.dao.applyPending();
                    }
                }
                // The notification runs outside the synchronized block, so the delegate's callback
                // does not execute while the lock is held.
                if (cardId > -1) {
                    dbLogic.delegate.onCardAdded(cardId);
                }
            }
        }
    }
}
