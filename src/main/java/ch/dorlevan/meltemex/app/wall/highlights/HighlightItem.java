package ch.dorlevan.meltemex.app.wall.highlights;

import app.wall.highlight.HighlightType;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.report.CardItem;

/**
 * The wall item at index 0 that carries a highlight. It has the highest id, so it stays first in
 * the descending id order, and no card type.
 */
public class HighlightItem extends CardItem {

    public final HighlightBase highlight;

    public HighlightItem(HighlightBase highlight) {
        super(Integer.MAX_VALUE, 0);
        this.highlight = highlight;
    }

    public HighlightBase getHighlight() {
        return highlight;
    }

    public HighlightType getHighlightType() {
        return highlight.getHighlightType();
    }

    @Override
    public CardType getType() {
        return null;
    }
}
