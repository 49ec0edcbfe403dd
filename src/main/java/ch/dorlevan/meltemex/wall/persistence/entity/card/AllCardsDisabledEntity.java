/*
 * Row holding only a card id as its integer id column; CARD_ID is the key both accessors pass to
 * the base Entity get and set.
 */
package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class AllCardsDisabledEntity extends Entity
{
    @Column(name = "card_id", type = Column.Type.Integer, id = true)
    public static final Object CARD_ID = new Object();

    public Integer getCardId() {
        return (Integer) get(CARD_ID);
    }

    public void setCardId(Integer cardId) {
        set (CARD_ID, cardId);
    }
}
