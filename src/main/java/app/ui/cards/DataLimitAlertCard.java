/*
 * Shows a data plan alert as a container card that holds a WidgetDataConsumed gauge. bind copies
 * the plan size, bytes used and cycle days from the DataPlanAlertItem into the widget, then defers
 * to ContainerCardHolder.bind. The card has a title but a null description, and it defines no
 * action bundle of its own. The factory inflates the custom-layout shell, and
 * getContentLayoutResId names the same data-limit content layout that DataThresholdCard uses.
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
import ch.dorlevan.meltemex.wall.report.DataPlanAlertItem;

import pe.com.claro.qoe.selfcare.R;

public class DataLimitAlertCard extends ContainerCardHolder {
    public WidgetDataConsumed dataConsumedWidget;

    public DataLimitAlertCard(View view, FragmentManager fragmentManager, LayoutInflater layoutInflater) {
        super(view, fragmentManager, layoutInflater);

        // findViewById yields null when the inflated card has no data_consumed view; bind then
        // skips the widget.
        dataConsumedWidget = (WidgetDataConsumed) view.findViewById(R.id.data_consumed);
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.data_plan_alert_title);
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter adapter) {
        if (dataConsumedWidget != null) {
            // The cast throws for any other item type. A null item passes the cast and is caught
            // by the next check.
            DataPlanAlertItem dataLimitAlertItem = (DataPlanAlertItem) cardItem;
            if (dataLimitAlertItem != null) {
                Long monthlyDataPlanInBytes = dataLimitAlertItem.getMonthlyDataPlan();
                Long dataConsumedInBytes = dataLimitAlertItem.getDataConsumed();
                // Zero is passed as the threshold here. DataThresholdCard instead forwards the
                // item's own threshold.
                Long dataThresholdInBytes = 0l;
                Integer daysInCycle = dataLimitAlertItem.getDaysInCycle();
                Integer daysLeftFromCycle = dataLimitAlertItem.getDaysLeftFromCycle();

                dataConsumedWidget.setThresholdData(monthlyDataPlanInBytes, dataConsumedInBytes, daysInCycle, daysLeftFromCycle, dataThresholdInBytes);
            }
        }
        // The parent bind runs whether or not the widget update happened.
        super.bind(cardItem, adapter);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_dataplan_40dp;
    }

    @Override
    public int getDefaultIconResId() {
        return R.drawable.ic_dataplan_40dp;
    }

    @Override
    public CharSequence getDescription() {
        return null;
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.card_widget_data_limit;
    }

    public static class DataLimitAlertCardFactory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
            View view = layoutInflater.inflate(R.layout.card_custom_layout, parent, false);
            return new DataLimitAlertCard(view, fragmentManager, layoutInflater);
        }
    }
}
