/*
 * An informational wall card with a fixed title, description and large illustration. It hides the
 * more button and the date. It supplies no action bundle or button text and keeps the inherited
 * bind.
 */
package app.ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardViewFactories;
import pe.com.claro.qoe.selfcare.R;

public class RemoveUnwantedCardsCard extends WallCardHolder {

	public RemoveUnwantedCardsCard(View itemView, FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
	}

	@Override
	public CharSequence getDescription() {
		return this.resources.getString(R.string.remove_unwanted_cards_description);
	}

	@Override
	public CharSequence getTitle() {
		return this.resources.getString(R.string.remove_unwanted_cards_title);
	}

	@Override
	public Boolean isMoreButtonVisible() {
		return false;
	}

	@Override
	public Boolean isDateVisible() {
		return false;
	}

	@Override
	public int getIconResId() {
		return R.drawable.ig_info_remove_cards_342dp;
	}

	public static class Factory implements CardViewFactories.CardViewFactory {

		@Override
		public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
			// Builds the holder on the full card_base layout rather than the small or simple
			// variant.
			final View itemView = inflater.inflate(R.layout.card_base, parent, false);
			return new RemoveUnwantedCardsCard(itemView, fragmentManager, inflater);
		}

	}
}
