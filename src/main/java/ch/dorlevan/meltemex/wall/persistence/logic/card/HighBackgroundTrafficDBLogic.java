/*
 * Card logic for high background traffic cards: createEntity returns the cached row for a card id,
 * and saveCard deletes that row without touching the main card record.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.HighBackgroundTrafficEntity;

public class HighBackgroundTrafficDBLogic extends CardDBLogic {

	public final KeyedEntityCache<HighBackgroundTrafficEntity> dao;

	public HighBackgroundTrafficDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<HighBackgroundTrafficEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public HighBackgroundTrafficEntity createEntity(final int cardId) {
		HighBackgroundTrafficEntity entity = dao.newEntity();
		// The card id must be set before findById because it is the key the cache searches by.
		entity.setCardId(cardId);
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final HighBackgroundTrafficEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
