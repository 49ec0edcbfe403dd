/*
 * Turns an AllCardsDisabled event into a stored AllCardsDisabled card. meetsCriteria accepts only
 * that event type, and a null event is rejected. execute then creates the card and its detail row,
 * and notifies the delegate. isAvailable reports false for this logic.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.AllCardsDisabledEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.AllCardsDisabledDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllCardsDisabledCardLogic extends EventCardLogic {

	public final AllCardsDisabledDBLogic dbLogic;
	public static final List<EventType> eventTypes = new ArrayList<EventType>(Collections.singletonList(EventType.AllCardsDisabled));

	public AllCardsDisabledCardLogic(AllCardsDisabledDBLogic dbLogic, WallManager context) {
		this.dbLogic = dbLogic;
	}

	@Override
	public List<EventType> getEventTypes() {
		return eventTypes;
	}

	@Override
	public boolean meetsCriteria(CardEvent lastCardEvent, CardAgent.TriggerKind kind) {
		
		// The null check comes first, so a missing event yields false instead of a
		// NullPointerException.
		if (lastCardEvent != null && lastCardEvent.type.equals(EventType.AllCardsDisabled)) {
			return true;
		}
		
		return false;
	}

	@Override
	public void execute(CardLogic.CardLogicListener listener) {
		Integer cardId;
		// The card row and its detail entity are written while holding the shared mainLogic lock,
		// so other logics that lock the same object cannot interleave their writes between the two
		// steps. A cardId of -1 or less means no card was created, and no detail row is staged.
		synchronized (dbLogic.mainLogic) {
			cardId = dbLogic.mainLogic.createCard(CardType.AllCardsDisabled, System.currentTimeMillis());
			if (cardId > -1) {
				AllCardsDisabledEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		// The delegate is notified after the lock is released and only for a created card.
		if (cardId > -1) {
			dbLogic.delegate.onCardAdded(cardId);
		}
	}
	
	@Override
	public boolean isAvailable() {
		return false;
	}
}
