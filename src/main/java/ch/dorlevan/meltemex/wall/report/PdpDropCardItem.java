/*
 * Report item for a PdpDrop card holding a reason and a process string as given; getType returns
 * PdpDrop.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardType;

public class PdpDropCardItem extends CardItem {
    public final String reason;
    public final String process;

    /**
     * Reason comes before process; both are String, so swapping them compiles.
     */
    public PdpDropCardItem(final int cardId, final long createdAt, final String reason, final String process) {
        super(cardId, createdAt);
        this.reason = reason;
        this.process = process;
    }

    @Override
    public CardType getType() {
        return CardType.PdpDrop;
    }

    public String getProcess() {
        return this.process;
    }

    public String getReason() {
        return this.reason;
    }

}
