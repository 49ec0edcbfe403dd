/*
 * Reports how long the device had no connectivity and offers a button naming the connectivity test
 * activity. bind stores the NoConnectivityCardItem in connectivityItem before calling the parent
 * bind. That way getDescription, which reads the field, already has the item during binding. The
 * description turns the item's millisecond period into hours, minutes or seconds and picks either
 * the exact or the inexact duration wording.
 */
package app.ui.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.app.ui.selfcare.connectivitytest.ConnectivityTestActivity;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.NoConnectivityCardItem;

import pe.com.claro.qoe.selfcare.R;

public class NoConnectivityCard extends WallCardHolder {

    /**
     * The field is null until bind runs, and getDescription depends on it being set.
     */
    public NoConnectivityCardItem connectivityItem = null;

    public NoConnectivityCard(View itemView, FragmentManager fragmentManager, LayoutInflater inflater) {super(itemView, fragmentManager, inflater);}

    @Override
    public Bundle getActionBundle() {
        Bundle bundle = new Bundle();
        // The button target is named by class under the bundle_activity key.
        bundle.putString("ch.dorlevan.meltemex.app.bundle_activity", ConnectivityTestActivity.class.getName());
        return bundle;
    }

    @Override
    public CharSequence getUnderstoodText() {
        return resources.getString(R.string.no_connectivity_button_text);
    }

    @Override
    public CharSequence getDescription() {
        CharSequence description;
        // The period is in milliseconds. For example, 5,430,000 ms gives 5430 s, which is 1 hour
        // and (5430 % 3600) / 60 = 30 minutes.
        int seconds = (int) (connectivityItem.getPeriod().intValue() / 1000.0f);
        int minutes = (int) (seconds % 3600 / 60.0f);
        int hours = (int) (seconds / 3600.0f);
        String timeNotAvailable = null;
        String timeNotAvailableMin = null;
        String timeNotAvailableStr = null;

        if (hours > 0) {
            timeNotAvailable = resources.getQuantityString(R.plurals.num_hours, hours, hours);
        }

        if (minutes > 0) {
            timeNotAvailableMin = resources.getQuantityString(R.plurals.num_minutes, minutes, minutes);
        }

        // The seconds phrase counts the whole period, not a remainder, and survives only when both
        // the hours and the minutes are zero.
        timeNotAvailableStr = resources.getQuantityString(R.plurals.num_seconds, seconds, seconds);

        // When both hours and minutes are set, as in 1 h 30 min, the inexact template is used
        // because leftover seconds are dropped. A lone hour or minute count, or a count of seconds
        // only, uses the exact template.
        if (timeNotAvailable != null && timeNotAvailableMin != null) {
            // Hours & minutes (inexact).
            timeNotAvailableStr = resources.getString(R.string.no_connectivity_duration_inexact,
                    timeNotAvailable, timeNotAvailableMin);
        } else if (timeNotAvailable == null && timeNotAvailableMin == null) {
            // Seconds (exact).
            timeNotAvailableStr = resources.getString(R.string.no_connectivity_duration_exact,
                    timeNotAvailableStr);
        } else {
            // Hours or minutes (exact).
            timeNotAvailable = timeNotAvailable != null ? timeNotAvailable : timeNotAvailableMin;
            timeNotAvailableStr = resources.getString(R.string.no_connectivity_duration_exact,
                    timeNotAvailable);
        }

        description = resources.getString(R.string.no_connectivity_description,
                timeNotAvailableStr);

        return description;
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.no_connectivity_title);
    }

    @Override
    public Boolean isButtonVisible() {
        return true;
    }

    @Override
    public Boolean isMoreButtonVisible() {
        return true;
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter cardAdapter) {
        // The item is assigned before super.bind so it is ready for anything the parent reads
        // while binding.
        this.connectivityItem = (NoConnectivityCardItem) cardItem;
        super.bind(cardItem, cardAdapter);
    }

    @Override
	public int getDefaultIconResId() {
		return R.drawable.ic_not_connectivity_service_40dp;
	}

    @Override
    public int getIconResId() {
        return R.drawable.ic_not_connectivity_service_40dp;
    }


    public static class Factory implements CardViewFactories.CardViewFactory {

        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            // Inflates the small base layout.
            final View itemView = inflater.inflate(R.layout.card_base_small, parent, false);
            return new NoConnectivityCard(itemView, fragmentManager, inflater);
        }

    }
}
