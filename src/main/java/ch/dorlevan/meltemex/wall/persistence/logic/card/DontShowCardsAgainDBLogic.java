/*
 * Card logic for the "don't show cards again" card, with only saveCard and no createEntity helper.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.DontShowCardsAgainEntity;

public class DontShowCardsAgainDBLogic extends CardDBLogic {

	public final KeyedEntityCache<DontShowCardsAgainEntity> dao;

	public DontShowCardsAgainDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<DontShowCardsAgainEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	@Override
	public void saveCard(final int cardId) {
		// saveCard does the lookup inline: the key entity goes to findById and the result goes
		// straight to deleteById.
		DontShowCardsAgainEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		dao.deleteById(dao.findById(entity));
	}
}
