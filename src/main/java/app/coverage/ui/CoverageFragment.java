/*
 * Shows a live line chart of signal strength in dBm over the last 30 seconds, with line and fill
 * colors chosen by radio access technology. onCreate keeps the application context, onCreateView
 * builds the chart configuration and embeds the chart as a child fragment, and onActivityCreated
 * registers a cache listener. When the chart reports ready, the samples already cached by the
 * application are replayed into it. Each later published cache is handled on the handler's thread,
 * where missed seconds are padded with empty points before the new value is added. The currentRat
 * and lineStyle fields are shared by every path that adds values.
 */
package app.coverage.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chart.format.ChartLineStyle;
import app.chart.line.DataSetStyle;
import app.chart.line.LineChartController;
import app.chart.line.LineChartFragment;
import app.monitor.CacheStats;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.fragments.plots.line.Configuration;
import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.CacheListener;

import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class CoverageFragment extends Fragment implements LineChartFragment.ChartReadyListener {

    public static final int NONE = 0;
    public View rootView;
    public LineChartFragment chartFragment;
    public SignalCacheListener cacheListener;
    public LineChartController chartController;
    /**
     * Technology of the most recently added point, compared on each add so that a new style is
     * built only when the technology changes.
     */
    public Types.RadioAccessTechnology currentRat;
    public DataSetStyle lineStyle;

    public Context appContext;

    @Override
    public synchronized void onChartReady(LineChartController sc, LineChartFragment dataProviders) {
        this.chartController = sc;

        CacheStats tempManager = ((MelteMexApp) getActivity().getApplicationContext()).cacheManager;
        List<CacheStats.SignalSample> tempValues;
        // The samples are copied while holding the cache manager's lock, so the loop below runs on
        // the copy without holding that lock.
        synchronized (tempManager) {
            tempValues = new LinkedList<>(tempManager.signalSamples);
        }

        this.createLineStyle(Types.RadioAccessTechnology.None);
        for (CacheStats.SignalSample tempValue : tempValues) {
            Types.RadioAccessTechnology rat = tempValue.rat;
            Float strengthFloat = tempValue.signalStrength;
            // The float reading is truncated toward zero, so -85.7 becomes -85, and a missing
            // reading stays null so that it becomes an empty point.
            Integer strength = strengthFloat != null ? strengthFloat.intValue() : null;

            addSignalValue(rat, strength);
        }
    }

    /**
     * Values that arrive before onChartReady has set the controller are dropped. Switching from
     * _3g to _4g, for example, builds a new style with the 4G colors, and later 4G points share
     * it.
     */
    public final void addSignalValue(Types.RadioAccessTechnology rat, Integer signalStrength) {
        if (this.currentRat != rat) {
            this.lineStyle = createLineStyle(rat);
            this.currentRat = rat;
        }

        synchronized (this) {
            if (this.chartController != null) {
                // No usable technology or value: add an empty point
                if (rat == Types.RadioAccessTechnology.All || rat == Types.RadioAccessTechnology.None || signalStrength == null) {
                    this.chartController.refresh();
                } else {
                    this.chartController.addValue(signalStrength.floatValue(), this.lineStyle);
                }
            }
        }
    }

    /**
     * The _2g, _3g and _4g branches read colors through appContext, so this method relies on
     * onCreate having run first.
     */
    public final DataSetStyle createLineStyle(Types.RadioAccessTechnology rat) {
        // Width and fill alpha are the same for every technology. Any technology other than 2G, 3G
        // or 4G keeps the DataSetStyle default colors.
        DataSetStyle t = new DataSetStyle();
        t.lineWidth = 3f;
        t.pointSize = 0.2f;

        if (rat == Types.RadioAccessTechnology._3g) {
            t.color = ContextCompat.getColor(this.appContext, R.color.color_3g);
            t.fillColor = ContextCompat.getColor(this.appContext, R.color.accent_green);
        } else if (rat == Types.RadioAccessTechnology._2g) {
            t.color = ContextCompat.getColor(this.appContext, R.color.color_2g);
            t.fillColor = ContextCompat.getColor(this.appContext, R.color.accent_red);
        } else if (rat == Types.RadioAccessTechnology._4g) {
            t.color = ContextCompat.getColor(this.appContext, R.color.color_4g);
            t.fillColor = ContextCompat.getColor(this.appContext, R.color.accent_blue);
        }

        return t;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A Handler made with no arguments is bound to the looper of the thread running this
        // callback, so the posted runnables run on that same thread.
        this.cacheListener = new SignalCacheListener(new Handler());
        MelteMex.sharedInstance().addCacheListener(this.cacheListener);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = getActivity().getApplicationContext();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.coverage_fragment, group, false);

        Configuration configuration = new Configuration();

        configuration.gridLineCount = 2000;
        configuration.labelCount = ContextCompat.getColor(this.appContext, R.color.page);
        configuration.formLineWidth = ContextCompat.getColor(this.appContext, R.color.text);
        configuration.entrySpacing = ContextCompat.getColor(this.appContext, R.color.text);
        configuration.animated = false;
        configuration.drawCircles = true;
        configuration.drawHighlight = true;
        configuration.inverted = true;
        configuration.drawAxisLines = true;
        configuration.touchEnabled = true;
        configuration.maxValue = Settings.getMaxSignalStrengthValue();
        configuration.minValue = Settings.getMinSignalStrengthValue();
        configuration.dragEnabled = false;
        configuration.showLegend = false;
        configuration.drawValues = true;
        configuration.xAxisLabel = " dBm";
        configuration.plotMode = ChartLineStyle.DEFAULT;
        configuration.clipValues = false;
        configuration.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;
        configuration.yAxisLabel = "";
        configuration.description = this.appContext.getString(R.string.no_data);
        configuration.title = null;
        configuration.gridColumns = 1;
        // The 31 x-axis labels run from "-30" to "-1" and end with "now", one label per second of
        // the window.
        configuration.valueList = new ArrayList();

        // Labels for the last 30 seconds, followed by "now"
        for (int i = 30; i >= 1; i--) {
            configuration.valueList.add("-" + i);
        }
        configuration.valueList.add(this.appContext.getString(R.string.now));

        // Passing this fragment as the listener is what makes the chart call onChartReady once it
        // is ready.
        chartFragment = LineChartFragment.newInstance(configuration, this);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // The chart fills R.id.container from the layout inflated above, and replace drops any
        // chart already in that container.
        transaction.replace(R.id.container, chartFragment, null);
        transaction.commit();

        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added in onActivityCreated, so published caches stop adding values
        // once the view is gone.
        MelteMex.sharedInstance().removeCacheListener(cacheListener);
    }

    public class SignalCacheListener extends CacheListener {
        public Handler handler;

        /**
         * Starting from None with its default style means the first real sample always counts as a
         * change of technology and gets its own colors.
         */
        public SignalCacheListener(Handler handler) {
            this.handler = handler;
            currentRat = Types.RadioAccessTechnology.None;
            lineStyle = createLineStyle(currentRat);
        }
        @Override
        public void onCachePublished(final Cache cache) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The gap is capped at 30 to match the 30 seconds the axis shows.
                    long l = cache.getSecsDelta();
                    if (l > 30) {
                        l = 30;
                    }

                    // Fill the seconds missed since the last update with empty points
                    for(long i = 0; i < l - 1; i++) {
                        addSignalValue(Types.RadioAccessTechnology.All, null);
                    }

                    addSignalValue(cache.getRat(), cache.getSignalStrength());
                }
            });
        }
    }
}
