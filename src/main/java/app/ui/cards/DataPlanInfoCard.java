/*
 * Summarises the user's monthly data plan on a small card and links to data usage. getDescription
 * reads the bound DataPlanInformationCardItem through the inherited cardItem field. It fills a
 * resource template with the plan size, the cycle start day and an average daily allowance, then
 * passes the result through formatText. getActionBundle chooses between a data usage screen and a
 * how-to screen for usage access. The factory inflates the small base layout.
 */
package app.ui.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.loader.ByteFormatter;
import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.ui.selfcare.datausage.DataUsageActivity;
import ch.dorlevan.meltemex.app.wall.highlights.appusageaccess.UsageStatsAccessHowToActivity;
import ch.dorlevan.meltemex.lib.util.UsageStatsPermissions;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.DataPlanInformationCardItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class DataPlanInfoCard extends WallCardHolder {
    public DataPlanInfoCard(View view, FragmentManager fragmentManager, LayoutInflater layoutInflater) {
        super(view, fragmentManager, layoutInflater);
    }

    @Override
    public Bundle getActionBundle() {
        Bundle bundle = new Bundle();
        // Two cases go straight to DataUsageActivity: the device has no usage stats setting, or
        // the setting is granted. Only an available but ungranted setting routes to the how-to
        // activity. The check runs on each call, so granting access later changes the target
        // without a rebind.
        if (!UsageStatsPermissions.isUsageStatsSettingAvailable(view.getContext())
                || UsageStatsPermissions.isUsageStatsSettingGranted(view.getContext())) {
            bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", DataUsageActivity.class.getName());
        } else {
            bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", UsageStatsAccessHowToActivity.class.getName());
        }
        return bundle;
    }

    @Override
    public CharSequence getUnderstoodText() {
        return resources.getString(R.string.data_plan_information_button_text);
    }

    @Override
    public CharSequence getDescription() {
        DataPlanInformationCardItem item = (DataPlanInformationCardItem) cardItem;
        Long monthlyDataPlanInBytes = item.getMonthlyPlanBytes();
        Integer monthlyDataPlanStartCycle = item.getMonthlyPlanFirstDay();

        // Missing values fall back to a zero-byte plan and a cycle that starts on day 1.
        Long monthlyDataPlan = monthlyDataPlanInBytes == null ? 0 : monthlyDataPlanInBytes;
        int startDay = monthlyDataPlanStartCycle == null ? 1 : monthlyDataPlanStartCycle;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, startDay);


        String plan = ByteFormatter.format((float) monthlyDataPlan);
        dateFormatter.format(calendar.getTime());

        // The daily figure always divides by 31, whatever the month's length. For example,
        // 3,100,000,000 bytes gives 100,000,000 bytes per day before ByteFormatter renders it.
        float dailyDataPlanInBytes = (float) monthlyDataPlan / 31f;

        String dailyData = ByteFormatter.format(dailyDataPlanInBytes);
        // The template receives three arguments in this order: the formatted plan, the start day
        // as an integer, and the formatted daily amount. String.format uses the default locale.
        String detail = String.format(resources.getString(R.string.data_plan_information_description), plan, startDay, dailyData);

        return formatText(detail);
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.data_plan_information_title);
    }

    @Override
    public Boolean isButtonVisible() {
        return true;
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);
    }

    @Override
    public int getDefaultIconResId() {
        return R.drawable.ic_dataplan_40dp;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_data_confirm_40dp;
    }

    public static class DataPlanInfoCardFactory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
            View view = layoutInflater.inflate(R.layout.card_base_small, parent, false);
            return new DataPlanInfoCard(view, fragmentManager, layoutInflater);
        }
    }
}
