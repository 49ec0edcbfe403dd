/*
 * Formats Y-axis values with a caller-supplied DecimalFormat, optionally followed by a fixed
 * suffix.
 */
package app.chart.format;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class DecimalValueFormatter implements YAxisValueFormatter {

    public DecimalFormat mFormat;
    public String suffix;
    public boolean withSuffix;

    public DecimalValueFormatter(DecimalFormat format, String suffix, boolean withSuffix) {
        mFormat = format;
        this.suffix = suffix;
        this.withSuffix = withSuffix;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        String result = mFormat.format(value);
        // With withSuffix set, a "#.#" format and suffix "%", 12.34 gives "12.3%"; without it the
        // suffix is ignored.
        if(withSuffix) {
        	result = new StringBuilder().append(result)
        		.append(suffix).toString();
        }
        return result;
    }
}
