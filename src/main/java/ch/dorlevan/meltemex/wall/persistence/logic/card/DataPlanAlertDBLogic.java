/*
 * Card logic for data-plan alert cards, which reaches their rows through a keyed cache:
 * createEntity fetches the row for a card id and saveCard deletes it.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanAlertEntity;

public class DataPlanAlertDBLogic extends CardDBLogic {

	public final KeyedEntityCache<DataPlanAlertEntity> dao;

	public DataPlanAlertDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<DataPlanAlertEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public DataPlanAlertEntity createEntity(final int cardId) {
		DataPlanAlertEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		// findById receives an entity with only the key set, and its result is what the method
		// returns.
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final DataPlanAlertEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
