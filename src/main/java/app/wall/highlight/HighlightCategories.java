/*
 * Static table giving the card category for each highlight type. Default has no entry, so a lookup
 * for it returns null.
 */
package app.wall.highlight;

import ch.dorlevan.meltemex.wall.logic.CardCategory;

import java.util.HashMap;

public class HighlightCategories {

    public static final HashMap<HighlightType, CardCategory> categoryMap = new HashMap<>();

    static {
        categoryMap.put(HighlightType.None, CardCategory.NotShowSettings);
        categoryMap.put(HighlightType.AppUsageAccessWarning, CardCategory.NotShowSettings);
        categoryMap.put(HighlightType.DataConsumed, CardCategory.Data);
    }

}
