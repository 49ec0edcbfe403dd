package app.wall;

import ch.dorlevan.meltemex.wall.report.CardItem;

import java.util.Comparator;

/**
 * Orders {@link CardItem}s by descending id, such that the card with the
 * highest id comes first.
 */
public class CardIdComparator implements Comparator<CardItem> {

	/**
	 * The adapter argument is not used.
	 */
	public CardIdComparator(CardAdapter adapter) {
	}

	/**
	 * Swapping the arguments gives descending ids, the order that CardAdapter's binary search
	 * expects.
	 */
	@Override
	public int compare(CardItem lhs, CardItem rhs) {
		// use the descending ordering by reversing rhs and lhs
		return rhs.getId().compareTo(lhs.getId());
	}

}
