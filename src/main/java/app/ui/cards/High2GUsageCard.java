/*
 * Card reporting what share of network time was spent on 2G. It extends SimpleCardHolder, whose
 * constructor takes only the view, so the factory drops the fragment manager and inflater it is
 * given. getDescription reads the bound High2GUsageCardItem from the inherited cardItem field and
 * formats the 2G share as a whole-number percentage.
 */
package app.ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.High2GUsageCardItem;

import pe.com.claro.qoe.selfcare.R;

public class High2GUsageCard extends SimpleCardHolder {
    public High2GUsageCard(View view) {
        super(view);
    }

    @Override
    public CharSequence getDescription() {
        High2GUsageCardItem highUsage = (High2GUsageCardItem) cardItem;
        // total3G is the sum of the 2G, 3G and 4G seconds.
        long total3G = highUsage.getSeconds3G() + highUsage.getSeconds2G() + highUsage.getSeconds4G();
        long total2G = highUsage.getSeconds2G();
        // Multiplying before dividing keeps precision, but long division still truncates. For
        // example, 250 of 1000 seconds gives 25, and 333 of 1000 gives 33.
        long percentage = (total2G * 100) / total3G;
        // The percentage is passed to the template as a String, so the resource placeholder must
        // accept a string argument.
        return String.format(resources.getString(R.string.high_2g_description), Long.toString(percentage));
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.high_2g_title);
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter adapter) {
        super.bind(cardItem, adapter);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_network_40dp;
    }

    public static class High2GUsageCardFactory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
            View view = layoutInflater.inflate(R.layout.card_base_small, parent, false);
            return new High2GUsageCard(view);
        }
    }
}
