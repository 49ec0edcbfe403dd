package app.coverage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.monitor.CacheStats;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = MelteMexApp.class)
public class CoverageFragmentTest {

    @Test
    public void replaysTheSignalHistoryAsOneLinePerTechnologySplitAtGaps() {
        MelteMexApp app = (MelteMexApp) RuntimeEnvironment.getApplication();
        MelteMex.instance = new MelteMex(app);
        app.cacheManager.signalSamples.add(new CacheStats.SignalSample(Types.RadioAccessTechnology._3g, -80f));
        app.cacheManager.signalSamples.add(new CacheStats.SignalSample(Types.RadioAccessTechnology._3g, -82f));
        app.cacheManager.signalSamples.add(new CacheStats.SignalSample(Types.RadioAccessTechnology.All, null));
        app.cacheManager.signalSamples.add(new CacheStats.SignalSample(Types.RadioAccessTechnology._4g, -95f));

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        CoverageFragment fragment = new CoverageFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, fragment.chartController.dataSets.size());
        assertEquals(2, fragment.chartController.dataSets.get(0).getEntryCount());
        assertEquals(ContextCompat.getColor(app, R.color.color_3g), ((LineDataSet) fragment.chartController.dataSets.get(0)).getColor(0));
        assertEquals(ContextCompat.getColor(app, R.color.color_4g), ((LineDataSet) fragment.chartController.dataSets.get(1)).getColor(0));
        LineChart chart = (LineChart) fragment.chartFragment.getView().findViewById(R.id.chart);
        assertEquals("-90 dBm", chart.getAxisLeft().getValueFormatter().getFormattedValue(-90f, chart.getAxisLeft()));
    }
}
