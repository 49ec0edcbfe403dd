/*
 * Informational card that explains how to stop cards from showing again. It overrides no action
 * bundle or button visibility. It supplies a title, a description passed through the inherited
 * formatText, a hidden date, and a pair of icons. The factory inflates the full card_base layout
 * and builds the holder in one expression.
 */
package app.ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.wall.report.CardItem;

import pe.com.claro.qoe.selfcare.R;

public class DontShowAgainCard extends WallCardHolder {
    public DontShowAgainCard(View view, FragmentManager fragmentManager, LayoutInflater layoutInflater) {
        super(view, fragmentManager, layoutInflater);
    }

    @Override
    public CharSequence getDescription() {
        // The description goes through formatText before it is returned, whereas the title is the
        // raw resource string.
        return formatText(resources.getString(R.string.dont_show_cards_again_description));
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.dont_show_cards_again_title);
    }

    @Override
    public Boolean isDateVisible() {
        return false;
    }

    @Override
    public void bind(CardItem item, CardAdapter adapter) {
        super.bind(item, adapter);
    }

    @Override
    public int getDefaultIconResId() {
        return R.drawable.ic_dashboard_40dp;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ig_info_turn_off_cards_342dp;
    }

    public static class DontShowAgainCardFactory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup viewGroup, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
            return new DontShowAgainCard(layoutInflater.inflate(R.layout.card_base, viewGroup, false), fragmentManager, layoutInflater);
        }
    }
}
