/*
 * Settings row for each card type, keyed by the CardType integer. It holds the category, swipe and
 * enabled flags, integer clicked, shown and hidden columns, and an integer expiration. Type and
 * category are stored as integers through getValue and rebuilt with fromInt, so their setters need
 * non-null arguments.
 */
package ch.dorlevan.meltemex.wall.persistence.entity.card;

import ch.dorlevan.meltemex.wall.logic.CardCategory;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class CardTypeEntity extends Entity {

	/**
	 * TYPE_ID is the id column and holds the same CardType integer that CardEntity keeps in its
	 * type column.
	 */
	@Column(name = "type_id", type = Column.Type.Integer, id = true)
	public static final Object TYPE_ID = new Object();

	@Column(name = "category_id", type = Column.Type.Integer)
	public static final Object CATEGORY_ID = new Object();

	@Column(name = "swipe", type = Column.Type.Boolean)
	public static final Object SWIPE = new Object();

	@Column(name = "enabled", type = Column.Type.Boolean)
	public static final Object ENABLED = new Object();

    /**
     * Integer columns, unlike the Boolean clicked column of CardEntity.
     */
    @Column(name = "clicked", type = Column.Type.Integer)
    public static final Object CLICKED = new Object();

    @Column(name = "shown", type = Column.Type.Integer)
    public static final Object SHOWN = new Object();

    @Column(name = "hidden", type = Column.Type.Integer)
    public static final Object HIDDEN = new Object();

	@Column(name = "expiration", type = Column.Type.Integer)
	public static final Object EXPIRATION = new Object();

	public CardTypeEntity() {
	}

	/**
	 * Converts the stored category integer back with CardCategory.fromInt; setCategory writes it
	 * through getValue.
	 */
	public CardCategory getCategory() {

		Integer tmp = (Integer) get(CATEGORY_ID);
		return CardCategory.fromInt(tmp);
	}

    public Integer getClicked() {
        return (Integer) get(CLICKED);
    }

	public Boolean getEnabled() {
		return (Boolean) get(ENABLED);
	}

	public Integer getExpiration() {

		return (Integer) get(EXPIRATION);
	}

	public Integer getHidden() {
		return (Integer) get(HIDDEN);
	}

	public Integer getShown() {
		return (Integer) get(SHOWN);
	}

	public Boolean getSwipe() {
		return (Boolean) get(SWIPE);
	}

	/**
	 * The same round trip for the type id through CardType.fromInt and setType.
	 */
	public CardType getType() {

		Integer tmp = (Integer) get(TYPE_ID);
		return CardType.fromInt(tmp);
	}

	public void setCategory(CardCategory category) {
		set(CATEGORY_ID, category.getValue());
	}

	public void setClicked(Integer clicked) {
		set(CLICKED, clicked);
	}

	public void setEnabled(Boolean enabled) {
		set(ENABLED, enabled);
	}

	public void setExpiration(Integer expiration) {
		set(EXPIRATION, expiration);
	}

	public void setHidden(Integer hidden) {
		set(HIDDEN, hidden);
	}

	public void setShown(Integer shown) {
		set(SHOWN, shown);
	}

	public void setSwipe(Boolean swipe) {
		set(SWIPE, swipe);

	}

	public void setType(CardType type) {
		set(TYPE_ID, type.getValue());
	}

}
