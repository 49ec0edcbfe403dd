/*
 * Report item for low storage, carrying free and total storage as nullable Longs with no check
 * that free stays within total. getType returns LowStorage.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class LowStorageCardItem extends CardItem {
    public final Long freeStorage;
    public final Long totalStorage;

    public LowStorageCardItem(final int cardId, final long createdAt, final Long freeStorage, final Long totalStorage) {
        super(cardId, createdAt);
        this.freeStorage = freeStorage;
        this.totalStorage = totalStorage;
    }

    @Override
    public CardType getType() {
        return CardType.LowStorage;
    }

    public Long getFreeStorage() {
        return this.freeStorage;
    }

    public Long getTotalStorage() {
        return this.totalStorage;
    }

}
