package ch.dorlevan.meltemex.app.wall.highlights.dataconsumed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.analytics.CommonUtils;
import app.call.model.ActivationMode;
import app.call.model.TrafficCounters;
import app.core.Preferences;
import app.core.SdkCore;
import app.format.FileSizeFormatter;
import app.wall.highlight.HighlightType;

import ch.dorlevan.meltemex.app.wall.highlights.HighlightBase;

import java.util.Calendar;
import java.util.Date;

import pe.com.claro.qoe.selfcare.R;

/**
 * Highlight with the data consumed in the current data plan period against the plan limit, summed
 * as the persistent data plan notification sums it.
 */
public class DataConsumedView extends HighlightBase {

    public final TextView text;
    public final ProgressBar progress;

    public DataConsumedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.highlight_data_consumed, this, true);
        text = (TextView) findViewById(R.id.highlight_text);
        progress = (ProgressBar) findViewById(R.id.highlight_progress);
    }

    @Override
    public HighlightType getHighlightType() {
        return HighlightType.DataConsumed;
    }

    @Override
    public void onLoadStart() {
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Returns {consumed, limit} in bytes, or null when no data plan is configured or the
     * counters are not available yet.
     */
    @Override
    public Object load() {
        if (SdkCore.instance == null || !Preferences.isDataPlanConfigured()) return null;
        Calendar today = Calendar.getInstance();
        Date startTime = CommonUtils.getPeriodStart(today, Preferences.getDataPlanStartDay()).getTime();
        TrafficCounters counters = SdkCore.instance.repositories.trafficRepository.getTotalTrafficForRange(
                startTime, today.getTime(), ActivationMode.OFF);
        long consumed = counters.totalCount + 0L + counters.idleTime + counters.earlyCount + counters.resets;
        return new long[] { consumed, Preferences.getDataPlanLimit() };
    }

    @Override
    public void onLoadFinished(Object result) {
        progress.setVisibility(View.GONE);
        if (result == null) {
            text.setText(R.string.persistent_data_plan_description_not_configured);
            return;
        }
        long[] values = (long[]) result;
        text.setText(getResources().getString(R.string.widget_data_consumed_info,
                FileSizeFormatter.formatSize((float) values[0]), FileSizeFormatter.formatSize(values[1])));
    }
}
