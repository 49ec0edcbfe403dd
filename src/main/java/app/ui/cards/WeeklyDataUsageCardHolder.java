/*
 * Weekly data usage card that shows a data-consumed widget and picks one of three description
 * texts. bind reads the week, cycle and plan figures, feeds them to the widget, and stores the
 * formatted description in a field. The base bind then reads that field back through
 * getDescription. The factory inflates the shared custom card layout, and ContainerCardHolder adds
 * the widget layout to it.
 */
package app.ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;

import ch.dorlevan.meltemex.app.ui.widget.WidgetDataConsumed;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.WeeklyDataUsageCardItem;

import app.loader.ByteFormatter;

import pe.com.claro.qoe.selfcare.R;

public class WeeklyDataUsageCardHolder extends ContainerCardHolder {

    public WidgetDataConsumed consumedView;

    public CharSequence description;

    public WeeklyDataUsageCardHolder(View view, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(view, fragmentManager, inflater);
        // The lookup runs after super returns, when findViews has already inflated the content
        // layout.
        this.consumedView = view.findViewById(R.id.data_consumed);
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.card_widget_data_consumed;
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.weekly_title);
    }

    @Override
    public CharSequence getDescription() {
        return description;
    }


    @Override
    public void bind(CardItem cardItem, CardAdapter cards) {

        // With a null item nothing is recomputed, and description keeps the value from this
        // holder's previous bind. Otherwise the cast throws unless the item is a
        // WeeklyDataUsageCardItem.
        if (cardItem != null) {
            WeeklyDataUsageCardItem weeklyDataUsageCardItem = (WeeklyDataUsageCardItem) cardItem;
            // get the data usage from this week
            long consumedWithinWeek = weeklyDataUsageCardItem.getConsumedWeek();
            // get the data usage from this cycle
            long consumedWithinCycle = weeklyDataUsageCardItem.getConsumedUntilNow();
            // get the data plan
            long dataPlan = weeklyDataUsageCardItem.getDataPlan();
            int days = weeklyDataUsageCardItem.getDaysInCycle();
            // For example, a 30-day cycle on day 12 leaves 18 days.
            int daysLeft = days - weeklyDataUsageCardItem.getDay();

            float _consumedWithinWeek = consumedWithinWeek;
            float _dataPlan = dataPlan;
            // Both percentages are of the whole plan. For example, 512 MB used this week of a 4096
            // MB plan is 12.5, shown as 12 after the int cast. A zero plan gives Infinity or NaN,
            // which the cast turns into Integer.MAX_VALUE or 0.
            float percentage = (_consumedWithinWeek / _dataPlan) * 100;

            float _consumedWithinCycle = consumedWithinCycle;
            float cyclePercentage = (_consumedWithinCycle / _dataPlan) * 100;

            consumedView.setType(WidgetDataConsumed.DataConsumedType.DataConsumedWeekly);
            consumedView.setData(_dataPlan, _consumedWithinCycle, _consumedWithinWeek, days, daysLeft, 0);

            // check if already over consumed data plan
            if (consumedWithinCycle > dataPlan) {
                // Only usage strictly over the plan picks the warning text with the cycle
                // percentage; 5000 MB of 4096 MB gives 122. Using exactly the plan falls to the
                // else branch with zero remaining.
                String overConsumedText = resources.getString(R.string.weekly_description_warning,
                        ByteFormatter.format(_consumedWithinWeek),
                        (int) percentage,
                        ByteFormatter.format(_dataPlan),
                        (int) cyclePercentage);

                description = formatText(overConsumedText);
            } else {
                // get the remaining data in the cycle
                long remainingData = dataPlan - consumedWithinCycle;
                // This is asked after setData has received this card's figures.
                if (consumedView.isAboveExpectedUsage()) {

                    String overConsumedWeeklyText = resources.getString(R.string.weekly_description_alert,
                            ByteFormatter.format(_consumedWithinWeek),
                            (int) percentage,
                            ByteFormatter.format(_dataPlan),
                            ByteFormatter.format(remainingData),
                            daysLeft);

                    description = formatText(overConsumedWeeklyText);
                } else {
                    String normalDescriptionText = resources.getString(R.string.weekly_description_normal,
                            ByteFormatter.format(_consumedWithinWeek),
                            (int) percentage,
                            ByteFormatter.format(_dataPlan));

                    description = formatText(normalDescriptionText);
                }
            }
        }
        // The base bind runs last so it shows the description just set.
        super.bind(cardItem, cards);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_dataplan_40dp;
    }

    @Override
    public int getDefaultIconResId() {
        return R.drawable.ic_dataplan_40dp;
    }

    public static class Factory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            // attachToRoot is false because the RecyclerView attaches the holder's view itself.
            View weeklyDataUsageView = inflater.inflate(R.layout.card_custom_layout, parent, false);
            return new WeeklyDataUsageCardHolder(weeklyDataUsageView, fragmentManager, inflater);
        }
    }
}
