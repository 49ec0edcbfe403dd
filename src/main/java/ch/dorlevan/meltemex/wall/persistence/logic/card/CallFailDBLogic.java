/*
 * Keyed-cache access for call-failure card rows: createEntity builds a key entity and looks it up,
 * and saveCard passes the result to deleteById.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.CallFailEntity;

public class CallFailDBLogic extends CardDBLogic {

	public final KeyedEntityCache<CallFailEntity> dao;

	public CallFailDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<CallFailEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	/**
	 * Only the card id is set before the lookup, so no other column takes part in finding the row.
	 */
	public CallFailEntity createEntity(final int cardId) {
		CallFailEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final CallFailEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
