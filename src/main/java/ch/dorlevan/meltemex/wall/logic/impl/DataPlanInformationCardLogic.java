/*
 * Creates a DataPlanInformation card when a DataPlanConfigured event arrives and both the monthly
 * limit and the plan start day are configured. meetsCriteria checks the configuration itself
 * instead of relying on event extras. execute reads the same two values again, creates the card
 * and its detail entity under the main logic lock, and notifies the delegate after the lock is
 * released.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;
import app.monitor.WallManager;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanInformationEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanInformationDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataPlanInformationCardLogic extends EventCardLogic {
    /**
     * The only event type this logic reacts to.
     */
    public static final List<EventType> CARD_TYPES = new ArrayList<EventType>(Collections.singletonList(EventType.DataPlanConfigured));

    public final DataPlanInformationDBLogic dbLogic;
    public final WallManager.WallComponents dataSource;

    public DataPlanInformationCardLogic(DataPlanInformationDBLogic dbLogic, WallManager dataSource) {
        this.dbLogic = dbLogic;
        this.dataSource = dataSource.components;
    }

    @Override
    public List<EventType> getEventTypes() {
        return CARD_TYPES;
    }

    @Override
    public boolean meetsCriteria(CardEvent event, CardAgent.TriggerKind triggerKind) {
        boolean result = false;

        // A null event is rejected here, and an event is accepted only once both plan values
        // exist.
        if (event != null && event.type == EventType.DataPlanConfigured) {
            Long monthlyDataPlan = dataSource.collectors.configValues.getMonthlyLimit();
            Integer dataPlanVoBeginsAt = dataSource.collectors.configValues.getStartingDay();

            if (monthlyDataPlan != null && dataPlanVoBeginsAt != null) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void execute(CardLogic.CardLogicListener listener) {
        // These values are read again here rather than kept from meetsCriteria, so they reflect
        // the configuration at the moment execute runs.
        Long monthlyDataPlan = dataSource.collectors.configValues.getMonthlyLimit();
        Integer dataPlanVoBeginsAt = dataSource.collectors.configValues.getStartingDay();

        Integer cardId;
        synchronized (dbLogic.mainLogic) {
            // The card time comes from System.currentTimeMillis, not from the environment clock
            // that the alert and threshold cards use.
            cardId = dbLogic.mainLogic.createCard(CardType.DataPlanInformation, System.currentTimeMillis());
            // Only a non-negative id leads to a detail entity, and the same id check gates the
            // delegate notification below.
            if (cardId > -1) {
                DataPlanInformationEntity entity = dbLogic.dao.newEntity();
                entity.setCardId(cardId);
                entity.setMonthlyPlanBytes(monthlyDataPlan);
                entity.setMonthlyPlanFirstDay(dataPlanVoBeginsAt);
                dbLogic.dao.stage(entity);
                dbLogic.dao.applyPending();
            }
        }
        if (cardId > -1) {
            dbLogic.delegate.onCardAdded(cardId);
        }
    }
}
