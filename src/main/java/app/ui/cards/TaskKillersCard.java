/*
 * A card with fixed text pointing to the task killers screen. Its button bundle names that
 * activity by class and carries no extras flag. Both the more button and the date are shown. The
 * constructor forces the card_date view visible, and isDateVisible also returns true. bind only
 * delegates to the parent.
 */
package app.ui.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.ui.taskKillers.TaskKillersActivity;
import ch.dorlevan.meltemex.wall.report.CardItem;

import pe.com.claro.qoe.selfcare.R;

public class TaskKillersCard extends WallCardHolder {

	public TaskKillersCard(View itemView, FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
		// The inflated card_base layout must contain card_date, because it is made visible without
		// a null check.
		final TextView dateTextView = (TextView) itemView.findViewById(R.id.card_date);
		dateTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public Bundle getActionBundle() {
		final Bundle bundle = new Bundle();
		// Only the activity name is set, with no bundle_extras flag, unlike the speed test and
		// survey cards.
		bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", TaskKillersActivity.class.getName());
		return bundle;
	}

	@Override
	public CharSequence getUnderstoodText() {
		return this.resources.getString(R.string.task_killers_button_text);
	}

	@Override
	public CharSequence getDescription() {
		return this.resources.getString(R.string.task_killers_description);
	}

	@Override
	public CharSequence getTitle() {
		return this.resources.getString(R.string.task_killers_title);
	}

	@Override
	public Boolean isButtonVisible() {
		return true;
	}

	@Override
	public Boolean isMoreButtonVisible() {
		return true;
	}

	@Override
	public Boolean isDateVisible() {
		return true;
	}

	@Override
	public void bind(CardItem cardItem, CardAdapter cardAdapter) {
		super.bind(cardItem, cardAdapter);
	}

	@Override
	public int getIconResId() {
		return R.drawable.ig_task_killers_360dp;
	}

	public static class Factory implements CardViewFactories.CardViewFactory {

		@Override
		public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
			// Builds the holder on the full card_base layout used for the large illustration
			// cards.
			final View itemView = inflater.inflate(R.layout.card_base, parent, false);
			return new TaskKillersCard(itemView, fragmentManager, inflater);
		}

	}
}
