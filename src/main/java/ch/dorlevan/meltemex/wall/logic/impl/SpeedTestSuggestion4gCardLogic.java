/*
 * Tracks two pending flags across events. Speed-test end or a SIM change sets speedTestPending.
 * Reaching 4G sets suggest4gPending, but only while the first-time preference is set and no
 * speed-test suggestion card is visible. execute removes existing suggestions, creates a
 * SuggestSpeedTest4G card for the 4G case and clears the first-time preference. OutOf4g and
 * FirstTime set that preference again.
 */
package ch.dorlevan.meltemex.wall.logic.impl;

import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventCardLogic;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.SpeedTestSuggestion4gDBLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedTestSuggestion4gCardLogic extends EventCardLogic {
	
	public static final List<EventType> triggerEvents = new ArrayList<EventType>(Arrays.asList(
		EventType.SpeedTestEnded,
		EventType._4gReached, 
		EventType.SimCardChanged,
		EventType.OutOf4g,
		EventType.FirstTime
	));	
	
	/**
	 * The flags persist between calls until execute clears them, so meetsCriteria keeps returning
	 * true until then.
	 */
	public boolean speedTestPending = false;
	public boolean suggest4gPending = false;
	public final SpeedTestSuggestion4gDBLogic dbLogic;
	public final WallManager.WallComponents context;

	public SpeedTestSuggestion4gCardLogic(SpeedTestSuggestion4gDBLogic dbLogic, WallManager.WallComponents context) {
		this.dbLogic = dbLogic;
		this.context = context;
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
					// Inside this case the comparison is always true.
					speedTestPending = (e.type.equals(EventType.SpeedTestEnded));
					break;
				case _4gReached:
					if (context.preferences.isFirstTimeSpeedTestSuggestion()) {
						boolean hasVisibleCard = false;
						// A visible card of either suggestion type blocks the 4G suggestion.
						for (CardEntity card : dbLogic.mainLogic.getCardsOfType(CardType.SuggestSpeedTest)) {
							if (card.getVisible()) {
								hasVisibleCard = true;
							}
						}
						for (CardEntity card : dbLogic.mainLogic.getCardsOfType(CardType.SuggestSpeedTest4G)) {
							if (card.getVisible()) {
								hasVisibleCard = true;
							}
						}
						if (!hasVisibleCard) {
							suggest4gPending = (e.type.equals(EventType._4gReached));
						}
					}
					break;				
				case SimCardChanged:
					speedTestPending = true;
					break;
				case OutOf4g:
					context.preferences.setFirstTimeSpeedTestSuggestion(true);
					break;					
				case FirstTime:
					context.preferences.setFirstTimeSpeedTestSuggestion(true);
					break;
				default:
					break;
			}
		}
		// While a flag is pending, this returns true for any event, including null or unrelated
		// ones.
		return speedTestPending || suggest4gPending;
	}

	@Override
	public void execute(final CardLogic.CardLogicListener delegate) {
		
		if (speedTestPending) {
			speedTestPending = false;
			dbLogic.removeSuggestions();
		}
		
		if (suggest4gPending) {
			final Integer cardId;
			synchronized (dbLogic.mainLogic) {
				// Old suggestions are removed under the same lock that creates the new card, so
				// other logic locking mainLogic never sees both.
				dbLogic.removeSuggestions();
				cardId = dbLogic.mainLogic.createCard(CardType.SuggestSpeedTest4G, System.currentTimeMillis());
			}
			if (cardId > -1) {
				dbLogic.delegate.onCardAdded(cardId);
			}
			suggest4gPending = false;
			// No further 4G suggestion is made until OutOf4g or FirstTime sets the preference
			// again.
			context.preferences.setFirstTimeSpeedTestSuggestion(false);
		}
			
	}
	
}
