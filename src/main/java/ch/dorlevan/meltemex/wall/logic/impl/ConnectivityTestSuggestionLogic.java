/*
 * Manages the card that suggests a connectivity test when there is no connectivity. meetsCriteria
 * records NoConnectivity and ConnectivityTestEnded events as two boolean flags. Those flags stay
 * set across later calls until execute clears them. execute first handles an ended test by
 * removing the suggestion cards. It then handles a lost connection by removing them again and
 * creating a new suggestion card. isAvailable returns false.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.logic.card.ConnectivityTestSuggestionNoConnectivityDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectivityTestSuggestionLogic extends EventCardLogic {

	public final ConnectivityTestSuggestionNoConnectivityDBLogic dbLogic;
	
	/**
	 * Set by a NoConnectivity event and cleared only by execute.
	 */
	public boolean noConnectivity;
	public boolean connectivityTestEnded;
	
	public static final List<EventType> eventTypes = new ArrayList<EventType>(Arrays.asList(EventType.ConnectivityTestEnded, EventType.NoConnectivity));

	public ConnectivityTestSuggestionLogic(ConnectivityTestSuggestionNoConnectivityDBLogic dbLogic, WallManager context) {
		this.dbLogic = dbLogic;
	}
	
	@Override
	public List<EventType> getEventTypes() {
		return eventTypes;
	}

	@Override
	public boolean meetsCriteria(CardEvent lastCardEvent, CardAgent.TriggerKind kind) {

		if (lastCardEvent != null) {
			
			switch(lastCardEvent.type) {
			case ConnectivityTestEnded:
				// Inside this case the comparison is always true, so the flag is simply set.
				connectivityTestEnded = lastCardEvent.type.equals(EventType.ConnectivityTestEnded);
				break;
			case NoConnectivity:
				noConnectivity = lastCardEvent.type.equals(EventType.NoConnectivity);
				break;
			default:
				break;
			}
		}
		
		// Because the flags are sticky, a flag left set by an earlier event keeps this returning
		// true for any later event, including a null one, until execute runs.
		return connectivityTestEnded || noConnectivity;
	}

	@Override
	public void execute(CardLogic.CardLogicListener listener) {
		
		// An ended test is handled before a lost connection. When both flags are set, the cards
		// are removed and a new suggestion card is still created.
		if(connectivityTestEnded) {
			
			dbLogic.removeCards();
			
			connectivityTestEnded = false;
		}
		
		if (noConnectivity) {
			Integer cardId;
			// removeCards and createCard share the mainLogic lock, so the old cards are cleared
			// and the new card is created as one step.
			synchronized (dbLogic.mainLogic) {
				dbLogic.removeCards();
				cardId = dbLogic.mainLogic.createCard(CardType.SuggestConnectivityTestNoConnectivity, System.currentTimeMillis());
			}
			if (cardId > -1) {
				dbLogic.delegate.onCardAdded(cardId);
			}
			
			noConnectivity = false;
		}
	}
	
	@Override
	public boolean isAvailable() {
		return false;
	}
}
