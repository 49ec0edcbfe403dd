/*
 * Creates a DontShowCardsAgain card whenever a DontShowCardsAgain event is delivered; the card
 * carries nothing beyond its card id. The WallManager argument is accepted but not kept. Card
 * creation and the entity write happen under the main logic lock, and the delegate is notified
 * after the lock is released when creation succeeded.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;
import app.monitor.WallManager;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DontShowCardsAgainEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DontShowCardsAgainDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DontShowCardsAgainCardLogic extends EventCardLogic {
    public static final List<EventType> CARD_TYPES = new ArrayList<EventType>(Collections.singletonList(EventType.DontShowCardsAgain));

    public final DontShowCardsAgainDBLogic dbLogic;

    public DontShowCardsAgainCardLogic(DontShowCardsAgainDBLogic dbLogic, WallManager dataSource) {
        this.dbLogic = dbLogic;
    }

    @Override
    public List<EventType> getEventTypes() {
        return CARD_TYPES;
    }

    @Override
    public boolean meetsCriteria(CardEvent event, CardAgent.TriggerKind triggerKind) {
        // A null event returns false, and equals on the enum type matches exactly the one event
        // type.
        return event != null && event.type.equals(EventType.DontShowCardsAgain);
    }

    @Override
    public boolean isAvailable() {
        // Reports the card as not available.
        return false;
    }

    @Override
    public void execute(CardLogic.CardLogicListener listener) {
        Integer cardId;
        synchronized (dbLogic.mainLogic) {
            // The card is timestamped with System time, and a negative id skips both the entity
            // write and the notification.
            cardId = dbLogic.mainLogic.createCard(CardType.DontShowCardsAgain, System.currentTimeMillis());
            if (cardId > -1) {
                DontShowCardsAgainEntity entity = dbLogic.dao.newEntity();
                entity.setCardId(cardId);
                dbLogic.dao.stage(entity);
                dbLogic.dao.applyPending();
            }
        }
        if (cardId > -1) {
            dbLogic.delegate.onCardAdded(cardId);
        }
    }
}
