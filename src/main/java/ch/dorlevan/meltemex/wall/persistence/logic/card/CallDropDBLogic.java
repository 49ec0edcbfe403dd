/*
 * Card logic for call-drop cards: it fetches the per-card row by card id and, in saveCard, deletes
 * it through the same keyed cache.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.CallDropEntity;

public class CallDropDBLogic extends CardDBLogic {

	public final KeyedEntityCache<CallDropEntity> dao;

	public CallDropDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<CallDropEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public CallDropEntity createEntity(final int cardId) {
		CallDropEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		// saveCard reuses createEntity, so the delete targets the row found for that id.
		final CallDropEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
