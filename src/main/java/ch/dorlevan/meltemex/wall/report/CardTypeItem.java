/*
 * Mutable row pairing a card type with its category and an enabled flag; only enabled has a
 * setter.
 */
package ch.dorlevan.meltemex.wall.report;

import ch.dorlevan.meltemex.wall.logic.CardCategory;
import ch.dorlevan.meltemex.wall.logic.CardType;

public class CardTypeItem {
    public CardCategory category;
    /**
     * Boxed Boolean, so it can be null and may be changed after construction.
     */
    public Boolean enabled;
    public CardType cardType;

    public CardTypeItem(final CardType cardType, final CardCategory category, final Boolean enabled) {
        this.category = category;
        this.enabled = enabled;
        this.cardType = cardType;
    }

    public CardType getCardType() {
        return this.cardType;
    }

    public CardCategory getCategory() {
        return this.category;
    }

    /**
     * Returns cardType.toString(), so a null cardType throws NullPointerException here.
     */
    public String getDescription() {
        return this.cardType.toString();
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

}
