/*
 * Records a LowStorage card from a LowStorage event, copying free and total storage from the
 * event's extras into the card entity. meetsCriteria keeps the extras in a field that execute
 * reads, so execute depends on an earlier match. The card time is the event timestamp when
 * present, otherwise the environment clock. Creation and the entity write share the main logic
 * lock, and the delegate is notified after it is released.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;
import app.monitor.WallManager;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.LowStorageEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.LowStorageDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LowStorageCardLogic extends EventCardLogic {
    public static final List<EventType> CARD_TYPES = new ArrayList<EventType>(Arrays.asList(EventType.LowStorage));

    public final LowStorageDBLogic dbLogic;
    public final WallManager.WallComponents dataSource;

    /**
     * Replaced by each matching event and read by the next execute.
     */
    public Bundle eventExtras;

    public LowStorageCardLogic(LowStorageDBLogic dbLogic, WallManager dataSource) {
        this.dbLogic = dbLogic;
        this.dataSource = dataSource.components;
    }

    @Override
    public List<EventType> getEventTypes() {
        return CARD_TYPES;
    }

    @Override
    public boolean meetsCriteria(CardEvent event, CardAgent.TriggerKind triggerKind) {
        // The event must be non-null, because its type is read directly.
        if (event.type == EventType.LowStorage) {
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
        // eventExtras is read without a null check, so a match must come before this call; keys
        // missing from the Bundle read as 0.
        long freeStorage = eventExtras.getLong("FREE_STORAGE");
        long totalStorage = eventExtras.getLong("TOTAL_STORAGE");

        long timestamp = dataSource.clock.getTimeMillis();
        // An event timestamp, when present, takes priority over the clock as the card time.
        if (eventExtras.containsKey("EVENT_TIMESTAMP")) {
            timestamp = eventExtras.getLong("EVENT_TIMESTAMP");
        }

        Integer cardId;
        synchronized (dbLogic.mainLogic) {
            // A negative id skips the entity write and the delegate notification.
            cardId = dbLogic.mainLogic.createCard(CardType.LowStorage, timestamp);
            if (cardId > -1) {
                LowStorageEntity entity = dbLogic.dao.newEntity();
                entity.setCardId(cardId);
                entity.setFreeStorage(freeStorage);
                entity.setTotalStorage(totalStorage);
                dbLogic.dao.stage(entity);
                dbLogic.dao.applyPending();
            }
        }
        if (cardId > -1) {
            dbLogic.delegate.onCardAdded(cardId);
        }
    }
}
