/*
 * Card logic for data-plan threshold cards; the public dao gives other code direct access to the
 * same cache that createEntity reads and saveCard deletes from.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanThresholdEntity;

public class DataPlanThresholdDBLogic extends CardDBLogic {

	public final KeyedEntityCache<DataPlanThresholdEntity> dao;

	public DataPlanThresholdDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<DataPlanThresholdEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	/**
	 * Builds a key-only entity for the card id and returns what the cache finds for it.
	 */
	public DataPlanThresholdEntity createEntity(final int cardId) {
		DataPlanThresholdEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final DataPlanThresholdEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
