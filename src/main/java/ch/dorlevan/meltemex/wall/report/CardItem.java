/*
 * Abstract base of every report card item: an id, a creation timestamp and a type that each
 * subclass fixes.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public abstract class CardItem {
    public final Integer id;
    public final long timestamp;

    public CardItem(final int cardId, final long createdAt) {
        this.id = cardId;
        this.timestamp = createdAt;
    }

    public Integer getId() {
        return this.id;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public abstract CardType getType();

    /**
     * Compares id and timestamp only, so items of different subclasses or types that share both
     * values are equal.
     */
    @Override
    public boolean equals(final Object rhs) {
        if (rhs == null) return false;
        if (!(rhs instanceof CardItem)) return false;
        final CardItem item = (CardItem)rhs;
        if (!id.equals(item.id)) return false;
        if (timestamp!=item.timestamp) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Integer hash is its value and the long is folded to 32 bits; e.g. id 2, timestamp 5
        // gives 31*2+5 = 67.
        return 31 * id.hashCode() + (int)(timestamp ^ (timestamp >>> 32));
    }
}
