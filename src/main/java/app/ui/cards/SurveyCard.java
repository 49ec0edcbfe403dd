/*
 * Invites the user to a survey. bind copies the survey id and hash from the SurveyItem into fields
 * before calling the parent bind. getActionBundle puts those fields into the action bundle,
 * together with the survey collector activity name and the extras flag. The constructor makes the
 * date view visible once, when the holder is created.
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
import ch.dorlevan.meltemex.lib.ui.SurveyCollectorActivity;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.SurveyItem;

import pe.com.claro.qoe.selfcare.R;

public class SurveyCard extends WallCardHolder {

	/**
	 * These fields hold the most recently bound survey, and the action bundle reads whatever they
	 * hold when it is built.
	 */
	public int surveyId;
	public String surveyHash;

	public SurveyCard(View itemView, FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
		// The inflated layout must contain card_date, because the result is used without a null
		// check.
		final TextView dateTextView = (TextView) itemView.findViewById(R.id.card_date);
		dateTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public Bundle getActionBundle() {
		final Bundle bundle = new Bundle();
		// The survey id and hash use the plain keys cardId and surveyHash, while the activity name
		// and flag use the namespaced keys.
		bundle.putInt("cardId", this.surveyId);
		bundle.putString("surveyHash", this.surveyHash);
		bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", SurveyCollectorActivity.class.getName());
		bundle.putBoolean("ch.dorlevan.meltemex.app.bundle_extras", true);
		return bundle;
	}

	@Override
	public CharSequence getUnderstoodText() {
		return this.resources.getString(R.string.survey_card_button_text);
	}

	@Override
	public CharSequence getDescription() {
		return this.resources.getString(R.string.survey_card_description);
	}

	@Override
	public CharSequence getTitle() {
		return this.resources.getString(R.string.survey_card_title);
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
	public void bind(CardItem cardItem, CardAdapter cardAdapter) {
		final SurveyItem surveyItem = (SurveyItem) cardItem;
		this.surveyId = surveyItem.getId();
		this.surveyHash = surveyItem.getSurveyHash();
		// The fields are set before the parent bind so they already hold this survey's values
		// during binding.
		super.bind(cardItem, cardAdapter);
	}

	@Override
	public int getIconResId() {
		return R.drawable.ig_help_us_improve_342;
	}


	public static class Factory implements CardViewFactories.CardViewFactory {

		@Override
		public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
			final View itemView = inflater.inflate(R.layout.card_base, parent, false);
			return new SurveyCard(itemView, fragmentManager, inflater);
		}

	}
}
