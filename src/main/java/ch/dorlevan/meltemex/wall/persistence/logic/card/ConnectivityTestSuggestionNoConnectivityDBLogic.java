/*
 * Card logic for the no-connectivity test suggestion, which keeps no per-card table, so saveCard
 * does nothing.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;

import java.util.List;

public class ConnectivityTestSuggestionNoConnectivityDBLogic extends CardDBLogic {

	public ConnectivityTestSuggestionNoConnectivityDBLogic(MainDBLogic mainLogic, Delegate delegate) {
		super(mainLogic, delegate);
	}

	@Override
	public void saveCard(final int cardId) {
		// nothing to save
	}

	/**
	 * Deletes the main card rows of this type one by one without notifying the delegate. A type
	 * hidden by CardConfig yields an empty list, so nothing is deleted.
	 */
	public void removeCards() {
		final List<CardEntity> list = mainLogic.getCardsOfType(CardType.SuggestConnectivityTestNoConnectivity);
		for (final CardEntity e : list) {
			mainLogic.cardDao.deleteById(e);
		}
	}
}
