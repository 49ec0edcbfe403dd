/*
 * Links a card id to its Survey record in a keyed entity cache. saveCard looks the record up via
 * createEntity and passes it to the cache's deleteById.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.SurveyEntity;

public class SurveyDBLogic extends CardDBLogic {
    /**
     * Public and final; set once at construction.
     */
    public final KeyedEntityCache<SurveyEntity> dao;

    public SurveyDBLogic(final MainDBLogic mainLogic,
            final Delegate cardPersistor, final KeyedEntityCache<SurveyEntity> dao) {
        super(mainLogic, cardPersistor);
        this.dao = dao;
    }

    @Override
    public void saveCard(final int cardId) {
        // The delete uses the result of the card-id lookup.
        dao.deleteById(createEntity(cardId));
    }

    /**
     * A new entity keyed by card id serves as the probe; this.dao is the same field as dao, and
     * the findById result is returned.
     */
    public SurveyEntity createEntity(final int cardId) {
        final SurveyEntity entity = dao.newEntity();
        entity.setCardId(cardId);
        return this.dao.findById(entity);
    }
}
