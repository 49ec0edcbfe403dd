package app.ui.chart.bar;

import java.util.Arrays;

public class ColorHolder {
    public int[] colors;

    /**
     * Perform a check between all colours and return the comparison.
     *
     * @param obj Object to compare to.
     * @return true when the objects are equals or false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Equal when both colour arrays hold the same values in order, or both are null.
        if (this == obj) return true;
        if (!(obj instanceof ColorHolder)) return false;
        return Arrays.equals(colors, ((ColorHolder) obj).colors);
    }
}
