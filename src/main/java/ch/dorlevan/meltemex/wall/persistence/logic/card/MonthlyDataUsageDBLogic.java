/*
 * Card logic for monthly data usage cards: createEntity looks up the row for a card id in the
 * keyed cache, and saveCard deletes it there.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.MonthlyDataUsageEntity;

public class MonthlyDataUsageDBLogic extends CardDBLogic {

	public final KeyedEntityCache<MonthlyDataUsageEntity> dao;

	public MonthlyDataUsageDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<MonthlyDataUsageEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public MonthlyDataUsageEntity createEntity(final int cardId) {
		MonthlyDataUsageEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		// The template carries only the card id, and the returned entity is the cache's result,
		// not the template.
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final MonthlyDataUsageEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
