/*
 * Listens for SpeedTestEnded, but meetsCriteria returns false for every event, and isAvailable
 * returns false. When execute is called, it creates a SuggestSpeedTest card under the main logic
 * lock and notifies the delegate if the id is above -1.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.logic.card.SpeedTestSuggestionDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedTestSuggestionCardLogic extends EventCardLogic {
	
	public static final List<EventType> triggerEvents = new ArrayList<EventType>(Arrays.asList(
		EventType.SpeedTestEnded
	));

	public final SpeedTestSuggestionDBLogic dbLogic;

	public SpeedTestSuggestionCardLogic(SpeedTestSuggestionDBLogic dbLogic) {
		this.dbLogic = dbLogic;
	}
	
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public List<EventType> getEventTypes() {
		return triggerEvents;
	}	

	@Override
	public boolean meetsCriteria(CardEvent e, CardAgent.TriggerKind kind) {
		if (null != e) {
			switch(e.type) {				
				case SpeedTestEnded:
					break;
				default:
					break;
			}
		}
		return false;
	}

	@Override
	public void execute(final CardLogic.CardLogicListener delegate) {
		final Integer cardId;
		// Only card creation holds the lock. The delegate notification runs after it is released.
		synchronized (dbLogic.mainLogic) {
			cardId = dbLogic.mainLogic.createCard(CardType.SuggestSpeedTest, System.currentTimeMillis());
		}
		// Unlike the other card logics, this one sends no report bundle.
		if (cardId > -1) {
			dbLogic.delegate.onCardAdded(cardId);
		}
	}
	
}
