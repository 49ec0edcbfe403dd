/*
 * Shows the data used in a billing period against the plan. getDescription words the period from
 * the start date to the end date. bind fills a circular gauge, a month and year label, and a
 * consumption line from a MonthlyDataUsageCardItem. Both methods turn the item's start and end
 * millisecond timestamps into Calendars in the default time zone. Both name the month through
 * formatMonth, using the locale from the resources configuration. getDescription casts the
 * inherited cardItem field, while bind casts the item passed in as its argument.
 */
package app.ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.loader.ByteFormatter;
import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.ui.widget.WidgetDataConsumedCircular;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.MonthlyDataUsageCardItem;

import java.util.Calendar;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class MonthlyDataUsageCard extends ContainerCardHolder {

    public final TextView consumptionText;

    public final WidgetDataConsumedCircular widget;

    public final TextView monthUsageText;

    public MonthlyDataUsageCard(View itemView, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(itemView, fragmentManager, inflater);

        this.widget = (WidgetDataConsumedCircular) itemView.findViewById(R.id.card_widget);
        this.monthUsageText = (TextView) itemView.findViewById(R.id.month_usage);
        this.consumptionText = (TextView) itemView.findViewById(R.id.card_consumption);
    }

    @Override
    public CharSequence getDescription() {

        final MonthlyDataUsageCardItem monthlyDataUsage = (MonthlyDataUsageCardItem) this.cardItem;

        final Locale locale = this.resources.getConfiguration().locale;

        final long startDate = monthlyDataUsage.getStart();
        final long endDate = monthlyDataUsage.getEnd();

        final Calendar startCal = Calendar.getInstance();
        final Calendar endCal = Calendar.getInstance();

        startCal.setTimeInMillis(startDate);

        endCal.setTimeInMillis(endDate);

        // The end date is always worded with the day, the capitalized month name and the year.
        String period = this.resources.getString(R.string.data_consumed_monthly_text_day_month_year,
                endCal.get(Calendar.DAY_OF_MONTH),
                this.formatMonth(endCal, locale),
                endCal.get(Calendar.YEAR));

        // The start date is first worded without a year. The check below adds the year only when
        // the start and end fall in different years.
        String startDateText = this.resources.getString(R.string.data_consumed_monthly_text_day_month,
                startCal.get(Calendar.DAY_OF_MONTH),
                this.formatMonth(startCal, locale));

        // If the years differ, the start date includes the year
        if(endCal.get( Calendar.YEAR ) != startCal.get( Calendar.YEAR )) {
            startDateText = this.resources.getString(R.string.data_consumed_monthly_text_day_month_year,
                    startCal.get(Calendar.DAY_OF_MONTH),
                    this.formatMonth(startCal, locale),
                    startCal.get(Calendar.YEAR));
        }

        // The template receives the start text first and then the end text.
        return this.resources.getString(R.string.data_consumed_monthly_description, startDateText, period);
    }

    @Override
    public CharSequence getTitle() {
        return this.resources.getString(R.string.monthly_title);
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter cardAdapter) {
        super.bind(cardItem, cardAdapter);

        final MonthlyDataUsageCardItem monthlyDataUsage = (MonthlyDataUsageCardItem) cardItem;

        // This is a fraction of the plan, not a percentage. For example, 3 GB used of a 2 GB plan
        // gives 1.5. The gauge receives this value unchanged, and the same value chooses the
        // warning text below.
        final float percent = monthlyDataUsage.getConsumed() / (float) monthlyDataUsage.getDataPlan();
        this.widget.setPercent(percent);

        final Locale locale = this.resources.getConfiguration().locale;

        // Obtain start and end date.
        final long startDate = monthlyDataUsage.getStart();
        final long endDate = monthlyDataUsage.getEnd();

        // The item decides which end of the period names the month label. Without the flag, the
        // end date's month and year are shown.
        final boolean useStartDate = monthlyDataUsage.getUseStart();

        // Calendars.
        final Calendar startCal = Calendar.getInstance();
        final Calendar endCal = Calendar.getInstance();

        startCal.setTimeInMillis(startDate);
        endCal.setTimeInMillis(endDate);

        Calendar cal = endCal;
        if (useStartDate) {
            cal = startCal;
        }

        final String month = this.formatMonth(cal, locale);
        this.monthUsageText.setText(
                this.resources.getString(R.string.data_consumed_monthly_text_month_year,
                        month,
                        cal.get(Calendar.YEAR)));


        int resId = R.string.data_consumed_monthly_consumption;
        // At 1.0 or above the plan is used up, so the warning wording is used. The 1.5 from the
        // example above takes this branch.
        if (percent >= 1) {
            resId = R.string.data_consumed_monthly_consumption_warning;
        }

        // The consumed and plan sizes are formatted exactly as the item gives them, without the
        // 1024 scaling.
        this.consumptionText.setText(formatText(this.resources.getString(resId,
                ByteFormatter.format(monthlyDataUsage.getConsumed()),
                ByteFormatter.format(monthlyDataUsage.getDataPlan()))));

    }

    /**
     * Capitalizes the first letter of the locale's full month name, so "marzo" becomes "Marzo".
     * The name must be non-empty for substring(0, 1) to work.
     */
    public final String formatMonth(Calendar cal, Locale locale) {
        final String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG_FORMAT, locale);
        return month.substring(0, 1).toUpperCase() + month.substring(1);
    }

    /**
     * The default icon and the regular icon are the same data plan drawable.
     */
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
        return R.layout.card_widget_monthly_data_usage;
    }


    public static class Factory implements CardViewFactories.CardViewFactory {

        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            // Inflates the shared custom card layout for the container holder.
            final View itemView = inflater.inflate(R.layout.card_custom_layout, parent, false);
            return new MonthlyDataUsageCard(itemView, fragmentManager, inflater);
        }

    }
}
