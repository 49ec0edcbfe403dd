/*
 * Builds a DataPlanThreshold card from the extras of a DataPlanThreshold event. The card stores
 * the consumed bytes, the monthly limit, the cycle length, the days left and the configured
 * warning threshold. As with the alert card, meetsCriteria caches the event extras and execute
 * relies on them. After storing the card and notifying the delegate, execute casts the listener to
 * CardReportSender and sends it a report; the report is null when no card was created. Unlike the
 * other event-driven card logics in this package, isAvailable returns true.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.analytics.CommonUtils;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.CardReportSender;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;
import app.monitor.WallManager;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanThresholdEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanThresholdDBLogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DataPlanThresholdCardLogic extends EventCardLogic {
    public static final List<EventType> CARD_TYPES = new ArrayList<EventType>(Collections.singletonList(EventType.DataPlanThreshold));

    public final DataPlanThresholdDBLogic dbLogic;
    public final WallManager.WallComponents dataSource;

    /**
     * Set by meetsCriteria for each matching event; execute does nothing when it is null.
     */
    public Bundle eventExtras;

    public DataPlanThresholdCardLogic(DataPlanThresholdDBLogic dbLogic, WallManager dataSource) {
        this.dbLogic = dbLogic;
        this.dataSource = dataSource.components;
    }

    @Override
    public List<EventType> getEventTypes() {
        return CARD_TYPES;
    }

    @Override
    public boolean meetsCriteria(CardEvent event, CardAgent.TriggerKind triggerKind) {
        // The event must be non-null, because its type is read without a check.
        if (event.type == EventType.DataPlanThreshold) {
            eventExtras = event.extras;
            return true;
        }

        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void execute(CardLogic.CardLogicListener listener) {
        // Stays null unless a card id was obtained; when both plan values are configured, this
        // null is still passed to sendReport.
        Bundle report = null;

        if (eventExtras != null) {
            Long dataConsumed = eventExtras.getLong("DATA_CONSUMED");

            Long monthlyDataPlan = dataSource.collectors.configValues.getMonthlyLimit();
            Integer dataPlanVoBeginsAt = dataSource.collectors.configValues.getStartingDay();

            // With either plan value unset, no card is created and no report is sent.
            if (monthlyDataPlan != null && dataPlanVoBeginsAt != null) {
                // Read without a null check and stored as it is.
                Long dataThreshold = dataSource.collectors.configValues.getDataPlanWarningThreshold();

                Calendar cal = Calendar.getInstance();
                long now = dataSource.clock.getTimeMillis();
                // An event timestamp, when present, overrides the clock and also becomes the
                // card's creation time.
                if (eventExtras.containsKey("EVENT_TIMESTAMP")) {
                    now = eventExtras.getLong("EVENT_TIMESTAMP");
                }

                cal.setTimeInMillis(now);

                Integer days = CommonUtils.getPeriodLength(cal, dataPlanVoBeginsAt);
                // The +1 counts the current day inclusively; for example, a 31-day period with 31
                // days in gives 31 - 31 + 1 = 1 day left.
                Integer daysLeftFromCycle = CommonUtils.getPeriodLength(cal, dataPlanVoBeginsAt) - CommonUtils.getDaysIntoPeriod(cal, dataPlanVoBeginsAt) + 1;

                Integer cardId;
                // The card row and its detail entity are written under the same monitor the other
                // card logics use.
                synchronized (dbLogic.mainLogic) {
                    cardId = dbLogic.mainLogic.createCard(CardType.DataPlanThreshold, now);
                    if (cardId > -1) {
                        DataPlanThresholdEntity entity = dbLogic.dao.newEntity();
                        entity.setCardId(cardId);
                        entity.setDataConsumed(dataConsumed);
                        entity.setMonthlyDataPlan(monthlyDataPlan);
                        entity.setDaysLeftFromCycle(daysLeftFromCycle);
                        entity.setDaysInCycle(days);
                        entity.setDataThreshold(dataThreshold);
                        dbLogic.dao.stage(entity);
                        dbLogic.dao.applyPending();
                    }
                }
                // The delegate is notified outside the lock.
                if (cardId > -1) {
                    dbLogic.delegate.onCardAdded(cardId);
                }

                if (cardId > -1) {
                    // The report holds the card type value, the consumed share and the send time.
                    // For example, 1,500,000,000 bytes of a 2,000,000,000-byte plan is computed in
                    // float as 0.75 * 100, which rounds to 75. A limit of zero or less makes the
                    // divisor 1.0, so the value becomes bytes times 100, and Math.round caps it at
                    // Integer.MAX_VALUE.
                    report = new Bundle();
                    report.putInt("CARD_TYPE", CardType.DataPlanThreshold.getValue());
                    // consumed share of the monthly plan, in percent
                    report.putInt("DATA_CONSUMED", Math.round(dataConsumed / (monthlyDataPlan > 0 ? monthlyDataPlan : 1.0F) * 100.0F));
                    // This timestamp comes from the environment clock at send time, not from the
                    // event timestamp used for the card.
                    report.putLong("TIMESTAMP", dataSource.clock.getTimeMillis());
                }

                ((CardReportSender) listener).sendReport(report);
            }
        }
    }
}
