/*
 * Maps a card id to its stored record for the no-connectivity card type through a keyed entity
 * cache. saveCard resolves that record via createEntity and hands it to the cache's deleteById.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

import app.persistence.cache.KeyedEntityCache;

import ch.dorlevan.meltemex.wall.persistence.entity.card.NoConnectivityEntity;

public class NoConnectivityDBLogic extends CardDBLogic {
    /**
     * Exposed publicly and assigned once in the constructor.
     */
    public final KeyedEntityCache<NoConnectivityEntity> dao;

    public NoConnectivityDBLogic(final MainDBLogic loginLogic,
            final Delegate cardPersistor, final KeyedEntityCache<NoConnectivityEntity> dao) {
        super(loginLogic, cardPersistor);
        this.dao = dao;
    }

    @Override
    public void saveCard(final int cardId) {
        // createEntity's lookup result, not a fresh object, is what deleteById receives.
        dao.deleteById(createEntity(cardId));
    }

    /**
     * Makes a new entity, keys it with the card id and returns what findById yields for that key.
     */
    public NoConnectivityEntity createEntity(final int cardId) {
        final NoConnectivityEntity entity = dao.newEntity();
        entity.setCardId(cardId);
        return dao.findById(entity);
    }
}
