/*
 * A card with fixed text whose button targets the speed test activity, which the action bundle
 * names by class. It uses the simple base layout. Its regular icon is the large speed test
 * drawable, while its default icon is the small one. bind adds nothing to the parent's behavior.
 */
package app.ui.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.meltemex.wall.report.CardItem;

import pe.com.claro.qoe.selfcare.R;

public class RunSpeedTestCard extends WallCardHolder {

	public RunSpeedTestCard(View itemView, FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
	}

    @Override
    public Bundle getActionBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", SpeedTestActivity.class.getName());
        // Besides the activity name, the bundle carries the bundle_extras flag set to true, as the
        // survey card's bundle does.
        bundle.putBoolean("ch.dorlevan.meltemex.app.bundle_extras", true);
        return bundle;
    }

	@Override
	public CharSequence getUnderstoodText() {
			return this.resources.getString(R.string.run_speed_test_button_desc);
	}

	@Override
	public CharSequence getDescription() {
		return this.resources.getString(R.string.run_speed_test_description);
	}

	@Override
	public CharSequence getTitle() {
		return this.resources.getString(R.string.run_speed_test_title);
	}

	@Override
	public Boolean isButtonVisible() {
		return true;
	}

	@Override
	public void bind(CardItem cardItem, CardAdapter cardAdapter) {
		super.bind(cardItem, cardAdapter);
	}

	@Override
	public int getDefaultIconResId() {
		return R.drawable.ic_speedtest_40dp;
	}

	@Override
	public int getIconResId() {
		// This icon is the 96dp drawable, while getDefaultIconResId returns the 40dp one.
		return R.drawable.ic_speedtest_96dp;
	}


	public static class Factory implements CardViewFactories.CardViewFactory {

		@Override
		public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
			// Inflates card_base_simple, a different layout from the other cards in these files.
			final View itemView = inflater.inflate(R.layout.card_base_simple, parent, false);
			return new RunSpeedTestCard(itemView, fragmentManager, inflater);
		}

	}
}
