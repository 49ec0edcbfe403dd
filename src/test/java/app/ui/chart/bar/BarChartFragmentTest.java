package app.ui.chart.bar;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chart.format.BitrateValueFormatter;
import app.chart.format.ByteValueFormatter;
import app.chart.format.ChartLineStyle;
import app.chart.format.DurationValueFormatter;

import ch.dorlevan.meltemex.fragments.plots.bar.Configuration;

import com.github.mikephil.charting.charts.BarChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarChartFragmentTest {

    private static BarChart open(ChartLineStyle style, final AtomicReference<BarChartHelper> ready) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);

        Configuration config = new Configuration();
        config.minValue = 0;
        config.valueList = new ArrayList<>(Arrays.asList("Mon", "Tue"));
        config.plotMode = style;
        BarChartFragment fragment = BarChartFragment.newInstance(config);
        fragment.listener = new BarChartFragment.ChartAttachListener() {
            @Override
            public void onChartReady(BarChartHelper chart, BarChartFragment fragment) {
                ready.set(chart);
            }
        };
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fragment.chartHelper, ready.get());
        return (BarChart) fragment.getView().findViewById(R.id.chart);
    }

    @Test
    public void opensAndFormatsTheValueAxisByThePlotMode() {
        BarChart memory = open(ChartLineStyle.MEMORY, new AtomicReference<BarChartHelper>());
        assertTrue(memory.getAxisLeft().getValueFormatter() instanceof ByteValueFormatter);

        BarChart time = open(ChartLineStyle.TIME, new AtomicReference<BarChartHelper>());
        assertTrue(time.getAxisLeft().getValueFormatter() instanceof DurationValueFormatter);

        BarChart rate = open(ChartLineStyle.THROUGHPUT, new AtomicReference<BarChartHelper>());
        assertTrue(rate.getAxisLeft().getValueFormatter() instanceof BitrateValueFormatter);
    }
}
