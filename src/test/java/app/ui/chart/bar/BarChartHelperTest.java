package app.ui.chart.bar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarChartHelperTest {

    private static BarChartHelper helper(String... labels) {
        BarChart chart = new BarChart(RuntimeEnvironment.getApplication());
        BarChartHelper helper = new BarChartHelper(chart, -1, new ArrayList<>(Arrays.asList(labels)));
        helper.dataSets = new ArrayList<>();
        return helper;
    }

    private static float[] values(IBarDataSet set) {
        float[] v = new float[set.getEntryCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = set.getEntryForIndex(i).getVal();
        }
        return v;
    }

    private static int[] xIndexes(IBarDataSet set) {
        int[] x = new int[set.getEntryCount()];
        for (int i = 0; i < x.length; i++) {
            x[i] = set.getEntryForIndex(i).getXIndex();
        }
        return x;
    }

    @Test
    public void newValuesEnterAtTheRightAndTheOldestScrollsOffTheLeft() {
        BarChartHelper helper = helper("Mon", "Tue", "Wed");
        ColorHolder plain = new ColorHolder();

        helper.addValue(1f, plain);
        helper.addValue(2f, plain);
        helper.addValue(null, plain);
        helper.addValue(4f, plain);

        assertSame(helper.labels, helper.chart.getData().getXVals());
        assertEquals(1, helper.chart.getData().getDataSets().size());
        IBarDataSet set = helper.chart.getData().getDataSets().get(0);
        assertArrayEquals(new float[]{2f, -1f, 4f}, values(set), 0f);
        assertArrayEquals(new int[]{0, 1, 2}, xIndexes(set));
    }

    @Test
    public void otherColoursStartANewSetSeededWithZeroStackAtTheLeft() {
        BarChartHelper helper = helper("a", "b", "c", "d");
        ColorHolder two = new ColorHolder();
        two.colors = new int[]{Color.RED, Color.BLUE};
        ColorHolder sameColours = new ColorHolder();
        sameColours.colors = new int[]{Color.RED, Color.BLUE};

        helper.addStackedValue(new float[]{1f, 2f}, two);
        helper.addStackedValue(new float[]{3f, 4f}, sameColours);
        assertEquals(1, helper.dataSets.size());

        ColorHolder three = new ColorHolder();
        three.colors = new int[]{Color.RED, Color.BLUE, Color.GREEN};
        helper.addStackedValue(new float[]{1f, 1f, 1f}, three);

        assertEquals(2, helper.dataSets.size());
        IBarDataSet first = helper.dataSets.get(0);
        assertArrayEquals(new int[]{-2, 1, 2}, xIndexes(first));
        IBarDataSet second = helper.dataSets.get(1);
        assertArrayEquals(new float[]{0f, 0f, 0f}, ((BarEntry) second.getEntryForIndex(0)).getVals(), 0f);
        assertArrayEquals(new int[]{0, 3}, xIndexes(second));
        assertEquals(3f, second.getEntryForIndex(1).getVal(), 0f);
    }
}
