/*
 * Shows a forecast of data plan use. bind sets a circular gauge from the estimated consumption
 * against the plan and prints the plan reset date, one month after the start. It then switches
 * between a good-prediction layout and a bad-prediction layout using the item's flag. In the bad
 * case it also shows the estimated day and a message giving how far the estimate exceeds the plan.
 * getDescription returns null, so all of the card's text is placed in the content views by bind.
 */
package app.ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.loader.ByteFormatter;
import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.ui.widget.WidgetDataConsumedCircular;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.PredictDataPlanUsageCardItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class PredictDataPlanCard extends ContainerCardHolder {

	/**
	 * After bind, exactly one of the two prediction layouts is visible.
	 */
	public final LinearLayout goodPredictionLayout;
	public final LinearLayout badPredictionLayout;
	public final TextView dataPlanInfoText;
	public final TextView dateWarningText;
	public final TextView dataPlanResetText;
	public final WidgetDataConsumedCircular consumedWidget;

	public PredictDataPlanCard(View itemView, FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);

		this.goodPredictionLayout = (LinearLayout) itemView.findViewById(R.id.prediction_good);
		this.badPredictionLayout = (LinearLayout) itemView.findViewById(R.id.prediction_bad);
		this.dateWarningText = (TextView) itemView.findViewById(R.id.date_prediction_warning);
		this.consumedWidget = (WidgetDataConsumedCircular) itemView.findViewById(R.id.card_widget);
		this.dataPlanInfoText = (TextView) itemView.findViewById(R.id.widget_data_plan_info);
		this.dataPlanResetText = (TextView) itemView.findViewById(R.id.widget_data_plan_reset);
	}

	@Override
	public CharSequence getTitle() {
		return this.resources.getString(R.string.predict_data_plan_title);
	}

	@Override
	public void bind(CardItem cardItem, CardAdapter cardAdapter) {
		super.bind(cardItem, cardAdapter);

		final PredictDataPlanUsageCardItem predictDataPlan = (PredictDataPlanUsageCardItem) cardItem;

		// Estimated use as a fraction of the plan. A value above 1.0 means a forecast overrun, and
		// this fraction drives both the gauge and the overrun percentage.
		float percent = predictDataPlan.getEstimatedConsumption() / (float) predictDataPlan.getDataPlan();
		this.consumedWidget.setPercent(percent);

		final Locale locale = this.resources.getConfiguration().locale;

		// Obtain start date.
		final long startDate = predictDataPlan.getStart();

		// Calendar.
		final Calendar cal = Calendar.getInstance();

		// Data plan reset date: one month after the start (Calendar rolls the year over itself)
		cal.setTimeInMillis(startDate);
		cal.add(Calendar.MONTH, 1);

		Date dateend = new Date(cal.getTimeInMillis());
		// The reset date is formatted as the day, the full month name and a four-digit year, in
		// the default locale.
		SimpleDateFormat simpleDateF = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
		String dataplanDate = simpleDateF.format(dateend);
		this.dataPlanResetText.setText(dataplanDate);

		boolean isgoodPrediction = predictDataPlan.getIsGoodPrediction();

		if (isgoodPrediction) {
			this.badPredictionLayout.setVisibility(View.GONE);
			this.goodPredictionLayout.setVisibility(View.VISIBLE);
			// In the good case only the fixed message is shown, and the estimated day is not read.
			this.dataPlanInfoText.setText(R.string.predict_data_plan_message_warning_good);

		} else {
			this.badPredictionLayout.setVisibility(View.VISIBLE);
			this.goodPredictionLayout.setVisibility(View.GONE);

			final long estimatedDate = predictDataPlan.getEstimatedDay();
			final Calendar estimatedCal = Calendar.getInstance();
			estimatedCal.setTimeInMillis(estimatedDate);
			Date estimated = new Date(estimatedCal.getTimeInMillis());
			// The estimated day is shown without a year.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM", Locale.getDefault());
			String estimatedStr = sdf.format(estimated);
			this.dateWarningText.setText(estimatedStr);

			// The overrun as a whole percentage. For example, a fraction of 1.25 gives
			// Math.round(25.0) = 25.
			int percentBadUsage = Math.round((percent - 1) * 100);

			// The template takes the overrun percentage, then the estimated consumption, then the
			// plan. Both sizes are formatted unscaled.
			String estimateStrSpanish = this.resources.getString(R.string.predict_data_plan_message_warning_bad,
				percentBadUsage,
				ByteFormatter.format(predictDataPlan.getEstimatedConsumption()),
				ByteFormatter.format(predictDataPlan.getDataPlan()));
			this.dataPlanInfoText.setText(estimateStrSpanish);
		}
	}

	@Override
	public CharSequence getDescription() {
		return null;
	}

	@Override
	public int getDefaultIconResId() {
		return R.drawable.ic_dataplan_40dp;
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_dataplan_40dp;
	}

	@Override
	public int getContentLayoutResId() {
		return R.layout.card_predict_data_plan;
	}


	public static class Factory implements CardViewFactories.CardViewFactory {

		@Override
		public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
			// Inflates the shared custom card layout for the container holder.
			final View itemView = inflater.inflate(R.layout.card_custom_layout, parent, false);
			return new PredictDataPlanCard(itemView, fragmentManager, inflater);
		}

	}
}
