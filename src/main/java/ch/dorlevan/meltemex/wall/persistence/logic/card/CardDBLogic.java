/*
 * Abstract base for the per-card-type logic classes, holding the main card logic and a delegate
 * told about added or removed cards. Each subclass defines saveCard.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

public abstract class CardDBLogic {
	
	public static interface Delegate {
		void onCardAdded(Integer cardId);
		void onCardRemoved(Integer cardid);
	}
	
	public final Delegate delegate;
	public final MainDBLogic mainLogic;
	
	public CardDBLogic(MainDBLogic mainLogic, Delegate delegate) {
		this.mainLogic = mainLogic;
		this.delegate = delegate;
	}

	public abstract void saveCard(int cardId);
}
