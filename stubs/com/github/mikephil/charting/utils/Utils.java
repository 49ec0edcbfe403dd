/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.utils;

import java.text.NumberFormat;
import java.util.Locale;

public final class Utils {

    private Utils() {
    }

    /** {@code number} rounded to {@code digitCount} decimals, with or without thousands separators. */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
        f.setMaximumFractionDigits(digitCount);
        f.setMinimumFractionDigits(digitCount);
        f.setGroupingUsed(separateThousands);
        return f.format(number);
    }
}
