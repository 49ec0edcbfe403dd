/*
 * Integer arrays of attribute ids, in the form Android's obtainStyledAttributes takes. The
 * position of each id within an array is the index a consumer reads that attribute at from the
 * resulting TypedArray. The first groups are fixed numeric literals, while the two widget arrays
 * are built from the generated R.attr constants.
 */
package app.styles;

import pe.com.claro.qoe.selfcare.R;

/**
 * Styleable attribute id arrays.
 */
public final class StyleableAttributes {
    /**
     * These are fixed literals, so unlike the R.attr arrays below they do not follow id changes in
     * the generated R class.
     */
    public static final int[] tabsAttributes = {2130968622, 2130968697, 2130969480};

    public static final int[] tabLayoutAttributes = {16842948, 2130968719, 2130969297, 2130969323, 2130969356,
            2130969380, 2130969381, 2130969533};

    public static final int[] indicatorAttributes = {2130969326, 2130969327, 2130969333};

    /**
     * Both ids also appear in indicatorAttributes and indicatorFullAttributes, but at different
     * indices there.
     */
    public static final int[] indicatorSubsetAttributes = {2130969327, 2130969333};

    public static final int[] indicatorFullAttributes = {2130969327, 2130969328, 2130969329, 2130969330, 2130969331,
            2130969332, 2130969333};

    public static final int[] phoneFieldAttributes = {2130968624, 2130968653, 2130968655, 2130968776, 2130968777,
            2130968778, 2130968783, 2130968786, 2130968787, 2130968802, 2130968803, 2130968806, 2130968807,
            2130968808, 2130968809, 2130968810, 2130968866, 2130968867, 2130968868, 2130969032, 2130969253,
            2130969307, 2130969458, 2130969459, 2130969502, 2130969524};

    /**
     * This array overlaps phoneFieldAttributes only in part; for example, 2130968654 appears here
     * but not there.
     */
    public static final int[] phoneFieldSubsetAttributes = {2130968654, 2130968655, 2130968783, 2130968784,
            2130968785, 2130968786, 2130968806, 2130968810, 2130968988, 2130969032, 2130969064, 2130969272,
            2130969365, 2130969458, 2130969459};

    /**
     * Declared in the app's resources; the declaration order is the index each widget reads.
     */
    public static final int[] WidgetDataConsumed = {
            R.attr.dataConsumedAnimated, R.attr.dataConsumedTriangleSize, R.attr.dataConsumedBarHeight,
            R.attr.dataConsumedPointerColor, R.attr.dataConsumedDaysColor,
            R.attr.dataConsumedPointerExceededColor, R.attr.dataConsumedUsedColor,
            R.attr.dataConsumedRemainingColor, R.attr.dataConsumedRemainingExceededColor,
            R.attr.dataConsumedMarkerColor, R.attr.dataConsumedMarkerExceededColor,
            R.attr.dataConsumedPercentColor, R.attr.dataConsumedPercentAlertColor,
            R.attr.dataConsumedInfoColor, R.attr.dataConsumedRemainColor, R.attr.dataConsumedAlertColor,
            R.attr.dataConsumedAmount, R.attr.dataConsumedWeeklyTarget, R.attr.dataConsumedTotalAmount,
            R.attr.dataConsumedTextPadding, R.attr.dataConsumedSpacing, R.attr.dataConsumedRemainingDays,
            R.attr.dataConsumedTextSize, R.attr.dataConsumedPercentTextSize, R.attr.dataConsumedTotalDays,
            R.attr.dataConsumedChartType};

    /**
     * WidgetDataConsumed follows the index rule above, with dataConsumedAnimated at 0 and
     * dataConsumedChartType at 25. Here circularSmallStrokeWidth is at 0 and
     * circularPercentTextSize at 14. Inserting or reordering an entry shifts the index of every
     * entry after it.
     */
    public static final int[] DataConsumedCircularWidget = {
            R.attr.circularSmallStrokeWidth, R.attr.circularStrokeWidth, R.attr.circularNormalColor,
            R.attr.circularOverlayColor, R.attr.circularCompleteColor, R.attr.circularTrackColor,
            R.attr.circularNormalTextColor, R.attr.circularCompleteTextColor, R.attr.circularFullAtOne,
            R.attr.circularInnerPadding, R.attr.circularLabel, R.attr.circularPercent,
            R.attr.circularStartAngle, R.attr.circularLabelTextSize, R.attr.circularPercentTextSize};
}
