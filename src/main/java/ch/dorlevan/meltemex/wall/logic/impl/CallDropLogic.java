/*
 * Stores a call drop event as a card with its reason. meetsCriteria accepts only CallDrop events
 * and keeps the event extras in eventBundle, which execute then reads. The call order must
 * therefore be meetsCriteria first, then execute. The card and its detail entity are written under
 * the shared mainLogic lock, and the delegate is notified afterwards. isAvailable reports false.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import android.os.Bundle;

import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CallDropEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.CallDropDBLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallDropLogic extends EventCardLogic {

	public final CallDropDBLogic dbLogic;
	public final WallManager.WallComponents appContext;
	
	public static final List<EventType> eventTypes = new ArrayList<EventType>(Collections.singletonList(EventType.CallDrop));
	
	/**
	 * Holds the extras of the most recent accepted CallDrop event for execute.
	 */
	public Bundle eventBundle;

	public CallDropLogic(CallDropDBLogic dbLogic, WallManager.WallComponents appContext) {
		this.dbLogic = dbLogic;
		this.appContext = appContext;
	}

	@Override
	public List<EventType> getEventTypes() {
		return eventTypes;
	}

	@Override
	public boolean meetsCriteria(CardEvent lastCardEvent, CardAgent.TriggerKind kind) {
		
		if (lastCardEvent.type == EventType.CallDrop) {
			
			eventBundle = lastCardEvent.extras;
			return true;
		}
		
		return false;
	}

	@Override
	public void execute(CardLogic.CardLogicListener listener) {
		
		// The event's EVENT_TIMESTAMP, when present, replaces the clock's current time as the card
		// date.
		long timestamp = appContext.clock.getTimeMillis();
		
		if(eventBundle.containsKey("EVENT_TIMESTAMP"))
			timestamp = eventBundle.getLong("EVENT_TIMESTAMP");
		
		// getString returns null when REASON is absent, so the stored reason may be null.
		String reason = eventBundle.getString("REASON");
		Integer cardId;
		synchronized (dbLogic.mainLogic) {
			cardId = dbLogic.mainLogic.createCard(CardType.CallDrop, timestamp);
			if (cardId > -1) {
				CallDropEntity entity = dbLogic.dao.newEntity();
				entity.setCardId(cardId);
				entity.setReason(reason);
				dbLogic.dao.stage(entity);
				dbLogic.dao.applyPending();
			}
		}
		// Notification happens outside the lock and only when a card id was returned.
		if (cardId > -1) {
			dbLogic.delegate.onCardAdded(cardId);
		}
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
