package app.styles;

/**
 * Styleable attribute id arrays.
 */
public final class StyleableAttributes {
    /**
     * Each array stays in ascending order, as obtainStyledAttributes requires; an attribute's
     * position in the array is the index used to read it back.
     */
    public static final int[] tabsAttributes = {2130968622, 2130968697, 2130969480};

    public static final int[] tabLayoutAttributes = {16842948, 2130968719, 2130969297, 2130969323, 2130969356,
            2130969380, 2130969381, 2130969533};

    public static final int[] indicatorAttributes = {2130969326, 2130969327, 2130969333};

    /**
     * The same ids as the last two entries of indicatorAttributes, so their read indices differ
     * between the two arrays.
     */
    public static final int[] indicatorSubsetAttributes = {2130969327, 2130969333};

    public static final int[] indicatorFullAttributes = {2130969327, 2130969328, 2130969329, 2130969330, 2130969331,
            2130969332, 2130969333};

    public static final int[] phoneFieldAttributes = {2130968624, 2130968653, 2130968655, 2130968776, 2130968777,
            2130968778, 2130968783, 2130968786, 2130968787, 2130968802, 2130968803, 2130968806, 2130968807,
            2130968808, 2130968809, 2130968810, 2130968866, 2130968867, 2130968868, 2130969032, 2130969253,
            2130969307, 2130969458, 2130969459, 2130969502, 2130969524};

    public static final int[] phoneFieldSubsetAttributes = {2130968654, 2130968655, 2130968783, 2130968784,
            2130968785, 2130968786, 2130968806, 2130968810, 2130968988, 2130969032, 2130969064, 2130969272,
            2130969365, 2130969458, 2130969459};
}
