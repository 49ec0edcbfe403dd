package app.ui.chart.bar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Helper Class for the Bar Chart.
 * Use {@link BarChartHelper#refreshChart()} for refresh the data and recreate the new {@link BarData}.
 * Use {@link BarChartHelper#getOrCreateDataSet(ColorHolder)} to get the data set new values are added to.
 * Use {@link BarChartHelper#trimEntries()} to make room for a new value.
 * The list of data sets has to be assigned before the helper is used.
 */
public class BarChartHelper {

    /**
     * Fixed at construction. Every new value goes to x index labelCount - 1.
     */
    public int labelCount;
    public BarChart chart;
    /**
     * Must be assigned before any add, trim or refresh call.
     */
    public ArrayList<IBarDataSet> dataSets;
    public ArrayList<LimitLine> limitLines;
    public ColorHolder lastHolder;
    public ArrayList<String> labels;
    public int defaultValue;

    public BarChartHelper(BarChart chart, int defaultValue, ArrayList<String> labels) {
        this.chart = chart;
        this.defaultValue = defaultValue;
        this.limitLines = new ArrayList<LimitLine>();

        this.labels = labels;
        // Pads the list passed in, so the caller's list changes. Example: ["Mon"] becomes ["Mon",
        // ""] and labelCount is 2.
        if (this.labels.size() < 2) {
            this.labels.add("");
        }

        labelCount = labels.size();
    }

    public void addLimitLine(float limit, int colour) {
        LimitLine limitLine = new LimitLine(limit);

        limitLine.setLineWidth(1f);
        limitLine.enableDashedLine(10f, 20f, 0f);
        limitLine.setLineColor(colour);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);

        limitLines.add(limitLine);
        refreshChart();

    }

    /**
     * Add a float value to the chart. If the value is null {@code defaultValue} is set
     * for the new value.
     *
     * @param value Float value to add to the chart. If is null it will set the {@code defaultValue}
     * @param h     Object used to retrieve a new IBarDataSet. Returns a new IBarDataSet with the
     *              new {@code h} or the last IBarDataSet otherwise.
     */
    public void addValue(Float value, ColorHolder h) {
        // Trimming first keeps each set at most labelCount entries long. Example: labelCount 5
        // with entries at x 0..4 drops the first, shifts the rest to 0..3, and the new value lands
        // at 4.
        trimEntries();
        IBarDataSet dataSet = getOrCreateDataSet(h);

        // A null value is stored as defaultValue.
        BarEntry newEntry = new BarEntry(
                value != null ? value : defaultValue,
                labelCount - 1);

        dataSet.addEntry(newEntry);
        refreshChart();
    }

    // color means color in the stack
    public void addStackedValue(float[] values, ColorHolder h) {
        trimEntries();
        IBarDataSet dataSet = getOrCreateDataSet(h);

        BarEntry newEntry = new BarEntry(
                values,
                labelCount - 1);

        dataSet.addEntry(newEntry);
        refreshChart();
    }

    public final BarDataSet createDataSet(ArrayList<BarEntry> entries, ColorHolder h) {
        BarDataSet dataSet = new BarDataSet(entries, null);

        if (h.colors != null) {
            dataSet.setColors(h.colors);
        }

        dataSet.setDrawValues(false);

        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        return dataSet;
    }

    public final IBarDataSet getOrCreateDataSet(ColorHolder h) {
        int index = (dataSets.size() - 1);

        // A new data set starts with one zero-filled stacked entry at x 0, one zero per colour,
        // when the holder has colours.
        if (dataSets.size() <= 0) {
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            if (h.colors != null ){
                float values[] = new float[h.colors.length];
                Arrays.fill(values,0f);
                BarEntry newEntry = new BarEntry(values, 0);
                entries.add(newEntry);
            }
            BarDataSet dataSet = createDataSet(entries, h);
            dataSets.add(dataSet);
            index++;
        } else if (lastHolder == null || !lastHolder.equals(h)) {
            // the colours changed, so a new data set is started
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            if (h.colors != null ){
                float values[] = new float[h.colors.length];
                Arrays.fill(values,0f);
                BarEntry newEntry = new BarEntry(values, 0);
                entries.add(newEntry);
            }
            BarDataSet dataSet = createDataSet(entries, h);
            dataSets.add(dataSet);
            index++;
        }

        // Holders with equal colour arrays keep adding to the last set even when they are
        // different objects.
        lastHolder = h;
        return dataSets.get(index);
    }

    /**
     * Rebuilds the {@link BarData} from the labels and data sets, re-applies the limit lines
     * on the left axis and calls the BarChart's notifyDataSetChanged() method.
     */
    public final void refreshChart() {

        BarData barData = new BarData(labels, dataSets);

        // Removing before re-adding keeps repeated refreshes from stacking duplicate limit lines.
        chart.getAxisLeft().removeAllLimitLines();
        for (LimitLine limitLine : limitLines) {
            chart.getAxisLeft().addLimitLine(limitLine);
        }
        chart.setData(barData);
        chart.invalidate();
        chart.notifyDataSetChanged();
    }

    /**
     * Iterate through all the existing BarDataSets. If a BarDataSet holds at least labelCount entries
     * its first entry gets removed. The remaining entries are shifted one position to the left.
     */
    public final void trimEntries() {
        // Every data set is trimmed, not only the one the next value goes to.
        for (int i = dataSets.size() - 1; i >= 0; i--) {
            IBarDataSet dataSet = dataSets.get(i);

            if (dataSet.getEntryCount() >= labelCount) {
                dataSet.removeFirst();
            }

            // Every entry moves one x position left on each call, whether or not an entry was
            // removed.
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                Entry entry = dataSet.getEntryForIndex(j);
                if (entry != null) {
                    entry.setXIndex(entry.getXIndex() - 1);
                }
            }
        }
    }

}
