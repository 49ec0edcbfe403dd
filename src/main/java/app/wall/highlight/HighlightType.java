/*
 * Highlight types with stable int codes, indexed in a SparseArray for reverse lookup.
 */
package app.wall.highlight;

import android.util.SparseArray;

public enum HighlightType {
    Default(0),
    None(1),
    AppUsageAccessWarning(2),
    DataConsumed(3);

    public final int value;

    HighlightType(final int value) { this.value = value; }

    public static final SparseArray<HighlightType> typesByValue = new SparseArray<>();
    static {
        for (final HighlightType state : HighlightType.values()) {
            typesByValue.put(state.value, state);
        }
    }

    /**
     * fromValue(3) returns DataConsumed; a code with no constant, such as 4, throws
     * IllegalStateException instead of returning null.
     */
    public static HighlightType fromValue(final int value) {
        final HighlightType type = typesByValue.get(value);
        if (type != null) { return type; }
        throw new IllegalStateException("Unknown Highlight type value " + value);
    }

}
