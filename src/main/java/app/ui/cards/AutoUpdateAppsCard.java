/*
 * Wall card that sends the user to the automatic app updates screen; getActionBundle stores that
 * activity's class name under the activity key. The title, description and button label are plain
 * string resources. The factory inflates the full card_base layout, and the constructor then makes
 * that layout's date view visible. Only getIconResId is overridden for icons, so the default icon
 * is whatever WallCardHolder supplies.
 */
package app.ui.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.wall.details.AutoAppUpdatesActivity;
import ch.dorlevan.meltemex.wall.report.CardItem;

import pe.com.claro.qoe.selfcare.R;

public class AutoUpdateAppsCard extends WallCardHolder {
    public AutoUpdateAppsCard(View view, FragmentManager fragmentManager, LayoutInflater layoutInflater) {
        // Once the base constructor has run, the card_date view is shown. A layout without that id
        // would make findViewById return null and this line throw a NullPointerException.
        super(view, fragmentManager, layoutInflater);
        ((TextView) view.findViewById(R.id.card_date)).setVisibility(View.VISIBLE);
    }

    @Override
    public Bundle getActionBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", AutoAppUpdatesActivity.class.getName());
        return bundle;
    }

    @Override
    public CharSequence getUnderstoodText() {
        return resources.getString(R.string.auto_update_apps_button_text);
    }

    @Override
    public CharSequence getDescription() {
        return resources.getString(R.string.auto_update_apps_description);
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.auto_update_apps_title);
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
        return R.drawable.ig_auto_update_apps;
    }

    public static class AutoUpdateAppsCardFactory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
            // The inflated card_base must contain a card_date view, because the constructor
            // reveals it without a null check.
            View view = layoutInflater.inflate(R.layout.card_base, parent, false);
            return new AutoUpdateAppsCard(view, fragmentManager, layoutInflater);
        }
    }
}
