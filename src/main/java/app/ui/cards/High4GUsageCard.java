/*
 * Builds a small wall card with a fixed icon and title whose description reports what share of the
 * tracked 2G, 3G and 4G seconds was spent on 2G. The nested Factory inflates the small base layout
 * and wraps it in this holder. getDescription reads the item through the inherited cardItem field
 * and casts it to High4GUsageCardItem.
 */
package app.ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.High4GUsageCardItem;

import pe.com.claro.qoe.selfcare.R;

// Clase para tarjeta descriptiva sobre uso de tecnologia 4G
public class High4GUsageCard extends SimpleCardHolder {

    public High4GUsageCard(View itemView) {super(itemView);}

    @Override
    public void bind(CardItem cardItem, CardAdapter cardAdapter) {
        super.bind(cardItem, cardAdapter);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_network_40dp;
    }

    @Override
    public CharSequence getTitle() {
        // Titulo de la tarjeta
        return this.resources.getString(R.string.high_4g_title);
    }

    @Override
    public CharSequence getDescription() {
        // Recuperamos los valores de tecnologia
        final High4GUsageCardItem high4GCard = (High4GUsageCardItem) this.cardItem;
        long sec_2G = high4GCard.getSeconds2G();
        long sec_2g3g = sec_2G + high4GCard.getSeconds3G();
        // These are running sums, so sec_2g3g4g is the total time across all three technologies
        // and serves as the denominator of the share.
        long sec_2g3g4g = sec_2g3g + high4GCard.getSeconds4G();

        // Calculamos el porcentaje de uso en 2G sobre el tiempo total
        long percent2G = high4GCard.getSeconds2G() * 100L / sec_2g3g4g;

        // Integer division truncates the share. For example, 30 seconds of 2G out of 90 seconds in
        // total gives 3000 / 90 = 33. The result is passed to the template as a string, not as a
        // number.
        return String.format(this.resources.getString(R.string.high_4g_description), Long.toString(percent2G));
    }

    public static class Factory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            final View itemView = inflater.inflate(R.layout.card_base_small, parent, false);
            return new High4GUsageCard(itemView);
        }

    }
}
