/*
 * Maps a card id to its weekly data usage record through a keyed entity cache. saveCard finds that
 * record by card id with createEntity and hands it to the cache's deleteById.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.WeeklyDataUsageEntity;

public class WeeklyDataUsageDBLogic extends CardDBLogic {
    /**
     * Public final cache, assigned once in the constructor.
     */
    public final KeyedEntityCache<WeeklyDataUsageEntity> dao;

    public WeeklyDataUsageDBLogic(final MainDBLogic loginLogic, final Delegate cardPersistor,
            final KeyedEntityCache<WeeklyDataUsageEntity> dao) {
        super(loginLogic, cardPersistor);
        this.dao = dao;
    }

    @Override
    public void saveCard(final int cardId) {
        // The lookup always runs first, and whatever it returns goes to deleteById.
        dao.deleteById(createEntity(cardId));
    }

    /**
     * Sets only the card id on a new entity and returns the cache's findById result for that key,
     * not the new entity.
     */
    public WeeklyDataUsageEntity createEntity(final int cardId) {
        final WeeklyDataUsageEntity entity = dao.newEntity();
        entity.setCardId(cardId);
        return dao.findById(entity);
    }
}
