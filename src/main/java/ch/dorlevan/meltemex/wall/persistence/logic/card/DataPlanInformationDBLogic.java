/*
 * Card logic for data-plan information cards: a keyed cache holds the per-card rows, createEntity
 * finds the row for a card id, and saveCard removes it by the same id.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanInformationEntity;

public final class DataPlanInformationDBLogic extends CardDBLogic {

	public final KeyedEntityCache<DataPlanInformationEntity> dao;

	public DataPlanInformationDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<DataPlanInformationEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public DataPlanInformationEntity createEntity(final int cardId) {
		DataPlanInformationEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final DataPlanInformationEntity entity = createEntity(cardId);
		// The delete runs on the entity that createEntity returned, not on a fresh template.
		dao.deleteById(entity);
	}
}
