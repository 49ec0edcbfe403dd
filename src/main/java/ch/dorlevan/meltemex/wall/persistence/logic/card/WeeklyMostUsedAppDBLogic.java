/*
 * Connects a card id to its weekly most-used-app record in a keyed entity cache. saveCard looks
 * the record up through createEntity and passes it to the cache's deleteById.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.WeeklyMostUsedAppEntity;

public class WeeklyMostUsedAppDBLogic extends CardDBLogic {
    /**
     * Public and final; the constructor sets it once.
     */
    public final KeyedEntityCache<WeeklyMostUsedAppEntity> dao;

    public WeeklyMostUsedAppDBLogic(final MainDBLogic mainLogic, final Delegate cardPersistor,
            final KeyedEntityCache<WeeklyMostUsedAppEntity> dao) {
        super(mainLogic, cardPersistor);
        this.dao = dao;
    }

    @Override
    public void saveCard(final int cardId) {
        // deleteById gets createEntity's lookup result for this card id.
        dao.deleteById(createEntity(cardId));
    }

    /**
     * Probes the cache with a new entity keyed by the card id and returns what findById gives
     * back.
     */
    public WeeklyMostUsedAppEntity createEntity(final int cardId) {
        final WeeklyMostUsedAppEntity entity = dao.newEntity();
        entity.setCardId(cardId);
        return dao.findById(entity);
    }
}
