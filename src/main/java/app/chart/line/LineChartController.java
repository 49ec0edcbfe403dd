package app.chart.line;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

/**
 * Controller tool that manages data additions and removals of LineChart.
 * Visual changes applied to datasets are managed here too.
 */

public class LineChartController {

    /**
     * The chart is rebuilt from labels and dataSets on every updateChart call, so dataSets must be
     * assigned before the first add, refresh or update.
     */
    public LineChart chart;
    public int labelCount;
    public ArrayList<String> labels;  // Labels for Xvals
    public boolean dirty = false;
    public DataSetStyle lastStyle;
    public ArrayList<ILineDataSet> dataSets;  // Data used to create the graph
    public int startValue;
    public Float currentValue;  // Current plotted value

    public LineChartController(LineChart chart, int startValue, ArrayList<String> labels) {
        this.chart = chart;
        this.startValue = startValue;
        this.currentValue = (float) startValue;
        this.labels = new ArrayList<String>(labels);

        // Lists of more than two labels get a blank slot appended, so new values land one step
        // right of the last real label. The list is copied, so the caller's list is left as is.
        if (labels.size() > 2) { // add an empty trailing label
            this.labels.add("");
        }

        // Counts the blank slot if one was added. With 5 labels, labelCount is 6 and new entries
        // go to x index 5.
        this.labelCount = this.labels.size();
    }

    /**
     * Shifts the graph one position without adding a value; the next value starts a new data set.
     */
    public void refresh() {
        // Setting dirty makes the next addValue open a new data set, so the line is not joined
        // across the skipped slot.
        removeEmptySets();
        shiftEntries();
        updateChart();
        dirty = true;
    }

    /**
     * Add a value from the list to be plotted.
     */
    public void addValue(Float value, DataSetStyle dataSetStyle) {
        // Empty sets must go before shifting, because shiftEntries assumes none are empty.
        removeEmptySets();
        shiftEntries();
        int lastIndex = dataSets.size();
        if (lastIndex <= 0) {  // If there is no elements to plot
            LineDataSet set = createDataSet(new ArrayList<Entry>(), dataSetStyle);
            dataSets.add(set);
            lastIndex = 1;
            dirty = false;
        } else if (lastStyle==null || (!lastStyle.equals(dataSetStyle)) || dirty) {
            // If the style changed or the graph was refreshed since the last value,
            // a new data set is created so the new value gets its own style
            // N.B. lastIndex == size
            LineDataSet set = createDataSet(new ArrayList<Entry>(), dataSetStyle);
            dataSets.add(set);
            lastIndex += 1;
            dirty = false;
        }
        // Remembered for the next call. The comparison uses DataSetStyle.equals, which looks only
        // at color.
        lastStyle = dataSetStyle;
        // Add the element to  the last result (there is at least one result by now).
        ILineDataSet currentSet = dataSets.get(lastIndex - 1);
        // A null value is plotted at startValue. The fragment passes minValue - 1, so gaps sit one
        // below the configured minimum.
        currentValue = value != null ? value : (float) startValue;

        currentSet.addEntry(new Entry(currentValue, labelCount - 1));  // New entry goes to the rightmost index.
        updateChart();
    }

    /**
     * Creates a new dataset with style applied.
     */
    public final LineDataSet createDataSet(ArrayList<Entry> results, DataSetStyle dataSetStyle) {
        LineDataSet set = new LineDataSet(results, null);
        if (dataSetStyle.color != null)
            set.setColor(dataSetStyle.color);
        if (dataSetStyle.lineWidth != null)
            set.setLineWidth(dataSetStyle.lineWidth);
        set.setDrawCubic(false);
        set.setDrawFilled(false);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);

        return set;
    }

    /**
     * Apply all the changes (placed as setters).
     */
    public final void updateChart() {

        // A new LineData is built on each call from the same label and data set lists.
        chart.setData(new LineData(labels, dataSets));
        chart.invalidate();
        chart.notifyDataSetChanged();
    }

    /**
     * Remove empty datasets that don't have entries.
     */
    public final void removeEmptySets() {
        // Iterates backwards so removals don't shift indexes not yet visited.
        for (int index = dataSets.size() - 1; index >= 0; index--) {
            if (dataSets.get(index).getEntryCount() <= 0)
                dataSets.remove(index);
        }
    }

    /**
     * Shifts the left entries a position.
     * <b>Preconditions:</b> there are no dataSets empty.
     */
    public final void shiftEntries() {
        // Iterate on datasets
        for (int index = dataSets.size() - 1; index >= 0; index--) {
            // A set holding labelCount entries fills every slot, so its leftmost entry is dropped
            // before the shift. For example, 6 entries at x 0..5 become 5 entries at 0..4, which
            // leaves x 5 for the next value. Shorter sets are only shifted, unless their leftmost
            // entry already sits at x 0.
            ILineDataSet dataSet = dataSets.get(index);
            // If the dataset is full or its leftmost entry is at x 0, then remove leftmost entry
            if (dataSet.getEntryCount() >= labelCount
                    || (dataSet.getEntryCount() > 0 && dataSet.getEntryForIndex(0).getXIndex() <= 0))
                dataSet.removeFirst();
            // Shift the remaining entries one position
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                // Entries are moved in place by lowering their x index.
                Entry entry = dataSet.getEntryForIndex(i);
                if (entry != null)
                    entry.setXIndex(entry.getXIndex()-1);
            }
        }
    }
}
