/*
 * Manages configure-data-plan card rows: createEntity and saveCard look up and delete the per-card
 * row by card id, and migrateCards clears out every card of this type.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.ConfigureDataPlanEntity;

import java.util.List;

public final class ConfigureDataPlanDBLogic extends CardDBLogic {
	
	public final KeyedEntityCache<ConfigureDataPlanEntity> dao;

	public ConfigureDataPlanDBLogic(MainDBLogic mainLogic, Delegate delegate, KeyedEntityCache<ConfigureDataPlanEntity> dao) {
		super(mainLogic, delegate);
		this.dao = dao;
	}

	public ConfigureDataPlanEntity createEntity(final int cardId) {
		ConfigureDataPlanEntity entity = dao.newEntity();
		entity.setCardId(cardId);
		entity = dao.findById(entity);
		return entity;
	}
	
	
	@Override
	public void saveCard(final int cardId) {
		final ConfigureDataPlanEntity entity = createEntity(cardId);
		dao.deleteById(entity);
	}
	

	/**
	 * For each card of this type, deletes its row here, then the main card row, then passes its id
	 * to the delegate. If CardConfig hides the type, getCardsOfType returns an empty list and
	 * nothing is removed.
	 */
	public void migrateCards() {
		final List<CardEntity> list = mainLogic.getCardsOfType(CardType.ConfigureDataPlan);
		for (final CardEntity e : list) {
			final int cardId = e.getCardId();
			///remove card from table
			final ConfigureDataPlanEntity locationEntity = createEntity(cardId);
			dao.deleteById(locationEntity);
			///remove card
			mainLogic.cardDao.deleteById(e);
			///notify delegate
			delegate.onCardRemoved(cardId);
		}
	}
}
