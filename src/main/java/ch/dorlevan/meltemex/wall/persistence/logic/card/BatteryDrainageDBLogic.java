/*
 * Card logic for battery-drain cards: createEntity finds the row keyed by a card id, and saveCard
 * deletes that row from the cache by its id.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.BatteryDrainageEntity;

public final class BatteryDrainageDBLogic extends CardDBLogic {
	
	public final KeyedEntityCache<BatteryDrainageEntity> dao;

	public BatteryDrainageDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<BatteryDrainageEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public BatteryDrainageEntity createEntity(final int cardId) {
		BatteryDrainageEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		// A blank entity carrying only the card id serves as the lookup key.
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final BatteryDrainageEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
