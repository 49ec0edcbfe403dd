/*
 * Shows a wall card whose button leads to the settings screen. getActionBundle puts that
 * activity's class name under the activity key. The title, description and button label come from
 * string resources about disabled cards. The nested factory inflates the small base layout and
 * wraps it in this holder, which is how CardViewFactories builds it. Both icon getters return the
 * same add-to-dashboard drawable.
 */
package app.ui.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.ui.settings.SettingsActivity;
import ch.dorlevan.meltemex.wall.report.CardItem;

import pe.com.claro.qoe.selfcare.R;

public class AppSettingsCard extends WallCardHolder {
    public AppSettingsCard(View view, FragmentManager fragmentManager, LayoutInflater layoutInflater) {
        super(view, fragmentManager, layoutInflater);
    }

    @Override
    public Bundle getActionBundle() {
        // A new Bundle is built on each call, so a caller changing it does not affect later calls.
        // Only the class name string is stored, not a Class object.
        Bundle bundle = new Bundle();
        bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", SettingsActivity.class.getName());
        return bundle;
    }

    @Override
    public CharSequence getUnderstoodText() {
        return resources.getString(R.string.all_cards_disabled_button_desc);
    }

    @Override
    public CharSequence getDescription() {
        return resources.getString(R.string.all_cards_disabled_description);
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.all_cards_disabled_title);
    }

    @Override
    public Boolean isButtonVisible() {
        return true;
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_dashboard_add_40dp;
    }

    @Override
    public int getDefaultIconResId() {
        return R.drawable.ic_dashboard_add_40dp;
    }

    public static class AppSettingsCardFactory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
            // attachToRoot is false, so the view comes back unattached and the RecyclerView
            // attaches it itself when it lays out the holder.
            View view = layoutInflater.inflate(R.layout.card_base_small, parent, false);
            return new AppSettingsCard(view, fragmentManager, layoutInflater);
        }
    }
}
