package app.chart.line;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineChartControllerTest {

    private static DataSetStyle style(int color) {
        DataSetStyle s = new DataSetStyle();
        s.color = color;
        return s;
    }

    @Test
    public void aRefreshOrAStyleChangeBreaksTheLineIntoANewSet() {
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication());
        LineChartController controller = new LineChartController(chart, 0,
                new ArrayList<>(Arrays.asList("1", "2", "3")));
        controller.dataSets = new ArrayList<>();
        assertEquals(4, controller.labelCount);

        controller.addValue(5f, style(Color.RED));
        controller.addValue(6f, style(Color.RED));
        controller.refresh();
        controller.addValue(7f, style(Color.RED));
        controller.addValue(null, style(Color.BLUE));

        assertEquals(3, chart.getData().getDataSets().size());
        ILineDataSet first = chart.getData().getDataSets().get(0);
        assertEquals(1, first.getEntryCount());
        assertEquals(6f, first.getEntryForIndex(0).getVal(), 0f);
        assertEquals(0, first.getEntryForIndex(0).getXIndex());
        ILineDataSet last = chart.getData().getDataSets().get(2);
        assertEquals(0f, last.getEntryForIndex(0).getVal(), 0f);
        assertEquals(3, last.getEntryForIndex(0).getXIndex());
    }
}
