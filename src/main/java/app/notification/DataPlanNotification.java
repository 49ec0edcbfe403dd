/*
 * Builds the persistent notification showing mobile data-plan usage for the current billing
 * period. loadResources looks up view ids, strings, plurals and colors by name in the app package
 * and inflates the data-plan layout once. buildNotification takes the base builder and, when a
 * plan is configured, sums traffic counters from the period start to now and compares the sum with
 * the plan limit. It fills the percentage, consumed-of-limit text, remaining data, days left and
 * two progress bars, turning texts to the warning color when usage is over the limit or ahead of
 * the period. Without a plan it shows the not-configured warning view.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.analytics.CommonUtils;
import app.call.model.ActivationMode;
import app.call.model.AlertType;
import app.call.model.TrafficCounters;
import app.core.Preferences;
import app.core.SdkCore;
import app.format.FileSizeFormatter;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class DataPlanNotification extends BaseNotification {

    /**
     * These and the ids below hold resource ids found by name, 0 where a name is missing.
     */
    public int configuredViewId;
    public int notConfiguredViewId;
    public int consumedTextId;
    public int consumedExplainedId;
    public int remainingDataId;
    public int remainingDaysId;
    public int progressBarId;
    public int progressBarBackgroundId;

    public int titleConfiguredId;
    public int titleNotConfiguredId;
    public int descriptionNotConfiguredId;
    public int consumedInfoStringId;
    public int remainDataPluralsId;
    public int remainDaysPluralsId;
    public int exceededStringId;
    public int titleStringId;

    public int warningTitleId;
    public int warningDescriptionId;

    /**
     * Despite the names, these three hold resolved color values, not resource ids.
     */
    public int selectedColorId;
    public int plainTextColorId;
    public int warningColorId;

    public DataPlanNotification(Context context) {
        super(context);
    }

    @Override
    public AlertType getNotificationType() {
        return AlertType.DataPlanUsage;
    }

    @Override
    public void loadResources() {

        smallIconId = resources.getIdentifier("notification_small_icon", "drawable", packageName);

        configuredViewId = resources.getIdentifier("persistent_data_plan_configured", "id", packageName);
        notConfiguredViewId = resources.getIdentifier("persistent_data_plan_not_configured", "id", packageName);
        consumedTextId = resources.getIdentifier("persistent_data_plan_consumed", "id", packageName);
        consumedExplainedId = resources.getIdentifier("persistent_data_plan_consumed_explained", "id", packageName);
        remainingDataId = resources.getIdentifier("persistent_data_plan_remaining_data", "id", packageName);
        remainingDaysId = resources.getIdentifier("persistent_data_plan_remaining_days", "id", packageName);
        progressBarId = resources.getIdentifier("persistent_data_plan_progress_bar", "id", packageName);
        progressBarBackgroundId = resources.getIdentifier("persistent_data_plan_progress_bar_background", "id", packageName);

        titleConfiguredId = resources.getIdentifier("persistent_data_plan_title_configured", "id", packageName);
        titleNotConfiguredId = resources.getIdentifier("persistent_data_plan_title_not_configured", "id", packageName);
        descriptionNotConfiguredId = resources.getIdentifier("persistent_data_plan_description_not_configured", "id", packageName);

        consumedInfoStringId = resources.getIdentifier("widget_data_consumed_info", "string", packageName);
        remainDataPluralsId = resources.getIdentifier("widget_data_consumed_remain_data", "plurals", packageName);
        remainDaysPluralsId = resources.getIdentifier("widget_data_consumed_remain_days", "plurals", packageName);
        exceededStringId = resources.getIdentifier("widget_data_consumed_exceeded", "string", packageName);
        titleStringId = resources.getIdentifier("persistent_data_plan_title", "string", packageName);

        warningTitleId = resources.getIdentifier("persistent_data_plan_warning_title", "string", packageName);
        warningDescriptionId = resources.getIdentifier("persistent_data_plan_warning_description", "string", packageName);

        // A missing color name gives id 0, and getColor then throws Resources.NotFoundException.
        selectedColorId = ContextCompat.getColor(context, resources.getIdentifier("persistent_data_plan_color_selected", "color", packageName));
        plainTextColorId = ContextCompat.getColor(context, resources.getIdentifier("persistent_data_plan_color_text_plain", "color", packageName));
        warningColorId = ContextCompat.getColor(context, resources.getIdentifier("persistent_data_plan_color_text_warning", "color", packageName));

        int remoteViewId = resources.getIdentifier("persistent_data_plan", "layout", packageName);

        // One RemoteViews per instance; every buildNotification call changes this same object.
        remoteViews = new RemoteViews(packageName, remoteViewId);
    }

    @Override
    public Notification buildNotification() {
        NotificationCompat.Builder notificationBuilder = createNotification();

        // The plan flag alone selects which of the two layout sections is visible.
        if (Preferences.isDataPlanConfigured()) {

            // Colors are reset on every build so a warning color from an earlier build does not
            // stay on the reused views.
            remoteViews.setTextColor(consumedTextId, selectedColorId);
            remoteViews.setTextColor(remainingDaysId, selectedColorId);
            remoteViews.setTextColor(consumedExplainedId, plainTextColorId);
            remoteViews.setTextColor(remainingDataId, plainTextColorId);

            remoteViews.setViewVisibility(configuredViewId, View.VISIBLE);
            remoteViews.setViewVisibility(notConfiguredViewId, View.GONE);
            remoteViews.setTextViewText(titleConfiguredId, resources.getString(titleStringId));

            // The three period figures feed different outputs: daysInPeriod and daysRemaining the
            // pace check, daysLeftInPeriod the days text.
            Calendar today = Calendar.getInstance();
            long limit = Preferences.getDataPlanLimit();
            int startDay = Preferences.getDataPlanStartDay();
            int daysInPeriod = CommonUtils.getPeriodLength(today, startDay);
            int daysLeftInPeriod = CommonUtils.getPeriodDayCount(today, startDay);
            int daysRemaining = CommonUtils.getDaysRemaining(today, startDay);

            // Traffic is counted from the period start up to now.
            Date endTime = today.getTime();
            Date startTime = CommonUtils.getPeriodStart(today, startDay).getTime();

            TrafficCounters counters = SdkCore.instance.repositories.trafficRepository.getTotalTrafficForRange(
                    startTime,
                    endTime,
                    ActivationMode.OFF);

            // The 0L term makes the addition long-typed whatever the counter field types are, so
            // int counters cannot overflow in the sum.
            long consumed = counters.totalCount + 0L
                    + counters.idleTime
                    + counters.earlyCount
                    + counters.resets;

            // A limit of 0 or less is treated as 1 to avoid dividing by zero; 750 MB used of a
            // 1000 MB limit gives 0.75 * 100 = 75.
            int consumedPercent = Math.round((consumed / (float) (limit > 0 ? limit : 1)) * 100);

            remoteViews.setTextViewText(consumedTextId, String.format(Locale.US, "%d%%", consumedPercent));

            String remainingText = resources.getString(consumedInfoStringId,
                    FileSizeFormatter.formatSize((float) consumed),
                    FileSizeFormatter.formatSize(limit));

            remoteViews.setTextViewText(consumedExplainedId, remainingText);

            // The absolute value keeps the figure positive over the limit; that text is replaced
            // by the exceeded text further down.
            float dataRemaining = Math.abs(limit - consumed);
            // The leading number of the formatted size picks the plural form: "1 GB" gives 1 and
            // the singular, any other number or none gives quantity 2.
            Scanner scanner = new Scanner(FileSizeFormatter.formatSize(dataRemaining));
            float remainingData = scanner.hasNextFloat() ? scanner.nextFloat() : 0;

            String dataRemainingFormatted = FileSizeFormatter.formatSize(dataRemaining);
            String dataRemainingString = String.format(
                    resources.getQuantityString(remainDataPluralsId, remainingData == 1 ? 1 : 2),
                    dataRemainingFormatted);
            remoteViews.setTextViewText(remainingDataId, dataRemainingString);

            // Over the limit the background bar is full and the front bar shows 100 of max
            // consumedPercent: at 150% it is two-thirds filled. Otherwise the background is empty
            // and the front shows consumedPercent of 100.
            if (consumed > limit) {
                remoteViews.setProgressBar(progressBarBackgroundId, 100, 100, false);
                remoteViews.setProgressBar(progressBarId, consumedPercent, 100, false);
            }else {
                remoteViews.setProgressBar(progressBarBackgroundId, 100, 0, false);
                remoteViews.setProgressBar(progressBarId, 100, consumedPercent, false);
            }

            // With daysInPeriod 30 and daysRemaining 20, daysConsumed is 0.667 and daysLeftPercent
            // truncates to 33, so usage of 50% colors the days text as a warning.
            float daysConsumed = daysRemaining / (float) daysInPeriod;
            int daysLeftPercent = (int) ((1 - daysConsumed) * 100);

            // The same count both selects the plural form and fills its number.
            String remainingDaysText = String.format(
                    resources.getQuantityString(remainDaysPluralsId, daysLeftInPeriod),
                    daysLeftInPeriod);
            remoteViews.setTextViewText(remainingDaysId, remainingDaysText);

            if (consumedPercent > daysLeftPercent)
                remoteViews.setTextColor(remainingDaysId, warningColorId);
            // Over the limit, the remaining-data text becomes the amount exceeded, consumed minus
            // limit, and three texts turn to the warning color.
            if (consumed > limit) {
                remoteViews.setTextColor(remainingDaysId, warningColorId);
                remoteViews.setTextColor(consumedTextId, warningColorId);
                String exceededString = resources.getString(exceededStringId,
                        FileSizeFormatter.formatSize(consumed - limit));
                remoteViews.setTextViewText(remainingDataId, exceededString);
                remoteViews.setTextColor(remainingDataId, warningColorId);
            }
        } else {
            // Without a plan only the not-configured section is shown, with its warning title and
            // description.
            remoteViews.setViewVisibility(configuredViewId, View.GONE);
            remoteViews.setViewVisibility(notConfiguredViewId, View.VISIBLE);
            remoteViews.setTextViewText(titleNotConfiguredId, resources.getString(warningTitleId));
            remoteViews.setTextViewText(descriptionNotConfiguredId, resources.getString(warningDescriptionId));
        }

        // The builder already holds this RemoteViews from createNotification, so the changes above
        // are in the built notification.
        return notificationBuilder.build();
    }
}
