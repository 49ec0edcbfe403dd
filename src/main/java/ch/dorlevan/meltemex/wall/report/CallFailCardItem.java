/*
 * Report item for a call fail card that stores the reason string unchanged, possibly null;
 * equality still uses only id and timestamp.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class CallFailCardItem extends CardItem {
    public final String reason;

    public CallFailCardItem(final int cardId, final long createdAt, final String reason) {
        super(cardId, createdAt);
        this.reason = reason;
    }

    @Override
    public CardType getType() {
        return CardType.CallFail;
    }

    public String getReason() {
        return this.reason;
    }

}
