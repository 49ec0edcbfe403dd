/*
 * Card logic for high 2G usage cards: it fetches each card's row by card id through a keyed cache
 * and deletes that row when saveCard runs.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.High2GUsageEntity;

public class High2GUsageDBLogic extends CardDBLogic {

	public final KeyedEntityCache<High2GUsageEntity> dao;

	public High2GUsageDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<High2GUsageEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public High2GUsageEntity createEntity(final int cardId) {
		High2GUsageEntity entity = dao.newEntity();
		// The card id is the only field set, and it serves as the lookup key.
		entity.setCardId(cardId);
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final High2GUsageEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
