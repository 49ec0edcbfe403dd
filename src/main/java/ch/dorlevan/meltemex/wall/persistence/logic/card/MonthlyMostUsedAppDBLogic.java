/*
 * Links a card id to its record in a keyed entity cache for the monthly most-used-app card type.
 * saveCard goes through createEntity, which looks the record up by card id, and passes the result
 * to the cache's deleteById.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.MonthlyMostUsedAppEntity;

public class MonthlyMostUsedAppDBLogic extends CardDBLogic {
    /**
     * Public and final, so other code can reach the same cache directly; it is set once in the
     * constructor.
     */
    public final KeyedEntityCache<MonthlyMostUsedAppEntity> dao;

    public MonthlyMostUsedAppDBLogic(final MainDBLogic mainLogic,
            final Delegate cardPersistor, final KeyedEntityCache<MonthlyMostUsedAppEntity> dao) {
        super(mainLogic, cardPersistor);
        this.dao = dao;
    }

    @Override
    public void saveCard(final int cardId) {
        // The lookup in createEntity always runs before the delete, and the delete gets whatever
        // that lookup returned.
        dao.deleteById(createEntity(cardId));
    }

    /**
     * Builds a probe whose only set value is the card id and returns the cache's findById result,
     * not the probe itself; e.g. cardId 7 asks for the record keyed 7.
     */
    public MonthlyMostUsedAppEntity createEntity(final int cardId) {
        final MonthlyMostUsedAppEntity entity = dao.newEntity();
        entity.setCardId(cardId);
        return dao.findById(entity);
    }
}
