/*
 * Links a card id to its PdpFail record held in a keyed entity cache. saveCard looks the record up
 * through createEntity and passes what it finds to the cache's deleteById.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.PdpFailEntity;

public class PdpFailDBLogic extends CardDBLogic {
    /**
     * Public and final; assigned once from the constructor argument.
     */
    public final KeyedEntityCache<PdpFailEntity> dao;

    public PdpFailDBLogic(final MainDBLogic mainLogic,
            final CardDBLogic.Delegate cardPersistor, final KeyedEntityCache<PdpFailEntity> dao) {
        super(mainLogic, cardPersistor);
        this.dao = dao;
    }

    @Override
    public void saveCard(final int cardId) {
        // deleteById receives the looked-up record, never the bare probe.
        dao.deleteById(createEntity(cardId));
    }

    /**
     * Keys a freshly made entity by card id and returns the cache's findById answer for that key.
     */
    public PdpFailEntity createEntity(final int cardId) {
        final PdpFailEntity entity = dao.newEntity();
        entity.setCardId(cardId);
        return dao.findById(entity);
    }
}
