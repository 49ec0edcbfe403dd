/*
 * Card logic for a type with no table of its own, so saveCard does nothing.
 */
package ch.dorlevan.meltemex.wall.persistence.logic.card;

public class AutoAppUpdatesDBLogic extends CardDBLogic {
	public AutoAppUpdatesDBLogic(MainDBLogic mainLogic, Delegate delegate) {
		super(mainLogic, delegate);
	}
	@Override
	public void saveCard(int cardId) {
		// nothing to save
	}

}
