/*
 * Invites the user to set up a data plan. It is a full-size card whose button targets
 * DataUsageAssistantActivity through the class name in the action bundle. The title, description
 * and button label come from configure_data_plan string resources, and isDateVisible returns false
 * so no date is shown. getIconResId returns a large illustration, while getDefaultIconResId
 * returns the small data plan icon.
 */
package app.ui.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;
import ch.dorlevan.meltemex.wall.report.CardItem;

import pe.com.claro.qoe.selfcare.R;

public class DataUsageAssistantCard extends WallCardHolder {
    public DataUsageAssistantCard(View view, FragmentManager fragmentManager, LayoutInflater layoutInflater) {
        super(view, fragmentManager, layoutInflater);
    }

    @Override
    public Bundle getActionBundle() {
        Bundle bundle = new Bundle();
        // Only the class name string is stored, so the bundle holds no Class reference.
        bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", DataUsageAssistantActivity.class.getName());
        return bundle;
    }

    @Override
    public CharSequence getUnderstoodText() {
        return resources.getString(R.string.configure_data_plan_button_desc);
    }

    @Override
    public CharSequence getDescription() {
        return resources.getString(R.string.configure_data_plan_description);
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.configure_data_plan_title);
    }

    @Override
    public Boolean isButtonVisible() {
        return true;
    }

    @Override
    public Boolean isDateVisible() {
        return false;
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);
    }

    @Override
    public int getDefaultIconResId() {
        return R.drawable.ic_dataplan_40dp;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ig_dataplan_noteplan_342dp;
    }

    public static class DataUsageAssistantCardFactory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup viewGroup, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
            // The view is inflated with attachToRoot false and passed straight to the constructor;
            // the factory keeps no reference to the parent.
            return new DataUsageAssistantCard(layoutInflater.inflate(R.layout.card_base, viewGroup, false), fragmentManager, layoutInflater);
        }
    }
}
