package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.monitor.WallManager;
import app.killers.CardConfig;
import app.killers.CardConfig.CardState;
import app.persistence.Condition;
import app.persistence.Selection;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteTable;

import ch.dorlevan.meltemex.wall.logic.CardCategory;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardTypeEntity;
import ch.dorlevan.meltemex.wall.report.CardTypeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns the card table and the card type table. Counters in CardTypeEntity (shown, hidden) are kept
 * in step with card creation, dismissal and restoration here.
 */
public class MainDBLogic {

	public final SqliteTable<CardEntity> cardDao;
	public final KeyedEntityCache<CardTypeEntity> cardTypeDao;

	public MainDBLogic(SqliteTable<CardEntity> cardDao, KeyedEntityCache<CardTypeEntity> cardTypeDao) {
		this.cardDao = cardDao;
		this.cardTypeDao = cardTypeDao;
	}

	/**
	 * Creates a card, inserts it in the database and updates the amount of
	 * shown of cards of this type in the CardTypeEntity
	 * 
	 * @param type
	 *            CardType of the card
	 * @return id of the new card, -1 if the card was not created
	 */
	public Integer createCard(CardType type, long timestamp) {
		// The hidden state is only consulted once the config version is above zero; with version 0
		// every type can be created.
		if (CardConfig.getInstance().version > 0 && CardConfig.getInstance().getState(type) == CardState.hidden)
			return -1;
		CardEntity entity = cardDao.newEntity();
		entity.setType(type);
		entity.setVisible(true);
		entity.setClicked(false);
		entity.setTimestamp(timestamp);
		// A result of -1 or lower means no row was inserted.
		Integer cardId = cardDao.insert(entity);

		// The shown counter only grows for a card that was actually inserted.
		if (cardId > -1) {
			CardTypeEntity cardTypeEntity = cardTypeDao.findById(type.getValue());
			// A type without a CardTypeEntity still gets its card, but no counter update and no
			// log line.
			if (cardTypeEntity != null) {
				cardTypeEntity.setShown(cardTypeEntity.getShown() + 1);
				cardTypeDao.stage(cardTypeEntity);
				// Flushed right away, so the counter is persisted together with the new card.
				cardTypeDao.applyPending();
				WallManager.logInfo("Card created (Type: " + cardTypeEntity.getType().toString() + ")");
			}
		}
		return cardId;
	}

	/**
	 * Disable all card types of the list
	 * 
	 * @param types
	 *            List of card types you want to disable
	 */
	public void disableCardTypes(List<CardType> types) {
		// Changes are only staged inside the loop and written once after it; types without a row
		// are skipped.
		for (final CardType type : types) {
			final CardTypeEntity entity = cardTypeDao.findById(type.getValue());
			if (entity != null) {
				entity.setEnabled(false);
				cardTypeDao.stage(entity);
			}
		}
		// Runs even for an empty list.
		cardTypeDao.applyPending();
	}

	/**
	 * Set the visible flag of the card to false, so it is not in the wall
	 * anymore.
	 * 
	 * @param cardId
	 *            Id of the card to dismiss
	 * @return <code>true</code> if card with the given id exists otherwise
	 *         <code>false</code>
	 */
	public boolean dismissCard(int cardId) {
		CardEntity entity = cardDao.findById(cardId);
		if (entity != null) {
			entity.setVisible(false);

			CardTypeEntity cardTypeEntity = cardTypeDao.findById(entity.getType().getValue());
			if (cardTypeEntity != null) {
				cardTypeEntity.setHidden(cardTypeEntity.getHidden() + 1);
			}
			cardDao.update(entity);
			cardTypeDao.stage(cardTypeEntity);
			cardTypeDao.applyPending();
			WallManager.logInfo("Card dismissed (Type: " + entity.getType().toString() + ")");
			return true;
		} else
			return false;
	}

	/**
	 * Enable all card types of the list
	 * 
	 * @param types
	 *            List of card types you want to enable
	 */
	public void enableCardTypes(List<CardType> types) {
		for (final CardType type : types) {
			// Types hidden by the config stay disabled and are never re-enabled here.
			if (CardConfig.getInstance().version > 0 && CardConfig.getInstance().getState(type) == CardState.hidden)
				continue;
			final CardTypeEntity entity = cardTypeDao.findById(type.getValue());
			if (entity != null) {
				entity.setEnabled(true);
				cardTypeDao.stage(entity);
			}
		}
		cardTypeDao.applyPending();
	}

	/**
	 * Queries card types with the given selection, leaving out those of the
	 * NotShowSettings category.
	 */
	public final List<CardTypeEntity> queryCardTypes(Selection selection) {
		// A null selection starts empty, so only the category filter applies.
		if (selection == null) {
			selection = new Selection();
		}
		Condition<CardTypeEntity> condition = cardTypeDao.query().notEqualTo(CardTypeEntity.CATEGORY_ID, CardCategory.NotShowSettings.getValue());
		// Adds the clause to the caller's selection, so a selection passed in twice ends up
		// holding the clause twice.
		selection.andClauses.add(condition);
		return cardTypeDao.select(selection);
	}

	/**
	 * Returns card with the given id if it exists, otherwise <code>null</code>
	 * 
	 * @param cardId
	 *            id of the card
	 * @return Card with the given id
	 */
	public CardEntity getCard(int cardId) {
		// The new entity only carries the key for the lookup.
		CardEntity entity = cardDao.newEntity();
		entity.setCardId(cardId);
		entity = cardDao.findById(entity);
		return entity;
	}

	/**
	 * Returns every card, newest (highest id) first.
	 */
	public List<CardEntity> getAllCards() {
		List<CardEntity> cards = cardDao.selectAll();
		Collections.reverse(cards);
		return cards;
	}

	public List<CardTypeItem> getAllCardTypeItems() {
		List<CardTypeEntity> all = queryCardTypes(null);

		List<CardTypeItem> cards = new ArrayList<CardTypeItem>();
		for (CardTypeEntity type : all) {
			// Types hidden by the config are left out when the config version is above zero.
			if (CardConfig.getInstance().version > 0 && CardConfig.getInstance().getState(type.getType()) == CardState.hidden)
				continue;
			CardTypeItem item = new CardTypeItem(type.getType(), type.getCategory(), type.getEnabled());
			cards.add(item);
		}
		return cards;
	}

	public List<CardTypeItem> getCardTypeItemsByCategory(CardCategory category) {
		Selection selection = new Selection();
		// Combined with the exclusion in queryCardTypes, asking for NotShowSettings always returns
		// an empty list.
		Condition<CardTypeEntity> condition = cardTypeDao.query().equalTo(CardTypeEntity.CATEGORY_ID, category.getValue());
		selection.andClauses.add(condition);
		List<CardTypeEntity> types = queryCardTypes(selection);

		List<CardTypeItem> cards = new ArrayList<CardTypeItem>();
		for (CardTypeEntity type : types) {
			if (CardConfig.getInstance().version > 0 && CardConfig.getInstance().getState(type.getType()) == CardState.hidden)
				continue;
			CardTypeItem item = new CardTypeItem(type.getType(), type.getCategory(), type.getEnabled());
			cards.add(item);
		}
		return cards;
	}

	/**
	 * Returns a list of cards which are currently shown in the wall, all cards
	 * have the visible flag set to true.
	 * 
	 * @return List of visible cards
	 */
	public List<CardEntity> getVisibleCards() {
		Selection selection = new Selection();
		Condition<CardEntity> condition = cardDao.query().equalTo(CardEntity.VISIBLE, true);
		selection.andClauses.add(condition);
		selection.enabled = false;
		return cardDao.select(selection);
	}

	/**
	 * Returns List of cards with the given type.
	 * 
	 * @param type
	 *            CardType to filter
	 * @return List of cards with the given type
	 */
	public List<CardEntity> getCardsOfType(CardType type) {
		// Hidden types yield a new empty list, so callers that delete per card do nothing for
		// them.
		if (CardConfig.getInstance().version > 0 && CardConfig.getInstance().getState(type) == CardState.hidden)
			return new ArrayList<CardEntity>();
		Selection selection = new Selection();
		Condition<CardEntity> condition = cardDao.query().equalTo(CardEntity.TYPE, type.getValue());
		selection.andClauses.add(condition);
		return cardDao.select(selection);
	}

	/**
	 * Return list of enabled cardtypes
	 * 
	 * @return List of enabled cardtypes
	 */
	public List<CardType> getEnabledCardTypes() {
		Selection selection = new Selection();
		// NotShowSettings types are left out even when enabled, as are types hidden by the config.
		Condition<CardTypeEntity> condition = cardTypeDao.query().equalTo(CardTypeEntity.ENABLED, true);
		selection.andClauses.add(condition);
		List<CardTypeEntity> types = queryCardTypes(selection);
		List<CardType> enabledList = new ArrayList<CardType>();
		for (CardTypeEntity c : types) {
			CardType cT = c.getType();
			if (CardConfig.getInstance().version > 0 && CardConfig.getInstance().getState(cT) == CardState.hidden)
				continue;
			enabledList.add(cT);
		}
		return enabledList;
	}

	/**
	 * Set the visible flag of the card to true, so it is in the wall again.
	 * 
	 * @param cardId
	 *            Id of the card to restore
	 * @return <code>true</code> if card with the given id exists otherwise
	 *         <code>false</code>
	 */
	public boolean restoreCard(int cardId) {
		// Mirrors dismissCard: the hidden counter goes down by one and the card becomes visible
		// again.
		CardEntity entity = cardDao.findById(cardId);
		if (entity != null) {
			entity.setVisible(true);
			CardTypeEntity cardTypeEntity = cardTypeDao.findById(entity.getType().getValue());
			if (cardTypeEntity != null)
				cardTypeEntity.setHidden(cardTypeEntity.getHidden() - 1);
			cardDao.update(entity);
			cardTypeDao.stage(cardTypeEntity);
			cardTypeDao.applyPending();
			WallManager.logInfo("Card restored (Type: " + entity.getType().toString() + ")");
			return true;
		} else
			return false;
	}
}
