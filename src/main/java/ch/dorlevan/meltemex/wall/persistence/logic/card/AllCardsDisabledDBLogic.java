/*
 * Looks up this card type's per-card row in its keyed cache, and removes that row when saveCard is
 * called.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.AllCardsDisabledEntity;

public final class AllCardsDisabledDBLogic extends CardDBLogic {
	
	public final KeyedEntityCache<AllCardsDisabledEntity> dao;

	public AllCardsDisabledDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<AllCardsDisabledEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public AllCardsDisabledEntity createEntity(final int cardId) {
		AllCardsDisabledEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		// The result of findById replaces the template, so callers get the cached row for this
		// card id rather than the fresh empty entity.
		entity = dao.findById(entity);
		return entity;
	}

	@Override
	public void saveCard(final int cardId) {
		final AllCardsDisabledEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
}
