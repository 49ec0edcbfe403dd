package app.chart.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chart.format.BitrateValueFormatter;
import app.chart.format.ByteValueFormatter;
import app.chart.format.ChartLineStyle;

import ch.dorlevan.meltemex.fragments.plots.line.Configuration;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import pe.com.claro.qoe.selfcare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineChartFragmentTest {

    private static LineChartFragment open(ChartLineStyle style, final AtomicReference<LineChartController> ready) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);

        Configuration config = new Configuration();
        config.title = "Memory";
        config.minValue = 0;
        config.valueList = new ArrayList<>(Arrays.asList("Mon", "Tue", "Wed"));
        config.plotMode = style;
        LineChartFragment fragment = LineChartFragment.newInstance(config, new LineChartFragment.ChartReadyListener() {
            @Override
            public void onChartReady(LineChartController dataController, LineChartFragment fragment) {
                ready.set(dataController);
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void opensWithItsTitleAndFormatsTheValueAxisByThePlotMode() {
        AtomicReference<LineChartController> ready = new AtomicReference<>();
        LineChartFragment memory = open(ChartLineStyle.MEMORY, ready);
        assertSame(memory.dataController, ready.get());
        assertEquals("Memory", ((TextView) memory.getView().findViewById(R.id.char_title)).getText().toString());
        LineChart chart = (LineChart) memory.getView().findViewById(R.id.chart);
        assertTrue(chart.getAxisLeft().getValueFormatter() instanceof ByteValueFormatter);

        LineChartFragment throughput = open(ChartLineStyle.THROUGHPUT, new AtomicReference<LineChartController>());
        chart = (LineChart) throughput.getView().findViewById(R.id.chart);
        assertTrue(chart.getAxisLeft().getValueFormatter() instanceof BitrateValueFormatter);
    }
}
