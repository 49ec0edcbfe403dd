/*
 * Recycler view holder that inflates the highlight card layout and places the given highlight view
 * inside its content frame.
 */
package app.wall.highlight;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import ch.dorlevan.meltemex.app.wall.highlights.HighlightBase;

import pe.com.claro.qoe.selfcare.R;

public class HighlightViewHolder extends RecyclerView.ViewHolder {

    public HighlightBase highlight;

    public HighlightViewHolder(ViewGroup parent, LayoutInflater inflater, HighlightBase highlight) {
        super(inflater.inflate(R.layout.highlight_card, parent, false));
        this.highlight = highlight;

        FrameLayout vIncludeHighlight = (FrameLayout)this.itemView.findViewById(R.id.content);
        // Clears any earlier child first. addView throws if highlight already has a parent, so one
        // highlight view can sit in only one holder at a time.
        vIncludeHighlight.removeAllViews();
        vIncludeHighlight.addView(highlight);
    }

}
