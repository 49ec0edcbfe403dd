/*
 * Card logic for low storage cards: it fetches and deletes each card's row in a keyed cache by
 * card id.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.LowStorageEntity;

public class LowStorageDBLogic extends CardDBLogic {

	public final KeyedEntityCache<LowStorageEntity> dao;

	public LowStorageDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<LowStorageEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public LowStorageEntity createEntity(final int cardId) {
		LowStorageEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final LowStorageEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
