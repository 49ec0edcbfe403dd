package ch.dorlevan.meltemex.app.ui.settings;

import android.os.Bundle;

import ch.dorlevan.meltemex.app.ui.cards.ShowCardsFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.wall.logic.CardCategory;

import pe.com.claro.qoe.selfcare.R;

/**
 * Shows the detailed settings for the connectivity test.
 */
public class ConnectivityTestSettingsActivity extends SectionActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os. Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_connectivity_test_activity);
        setupToolbar(R.string.connectivity_test, false);

        // Same pattern as the other settings screens. Only the layout, the title and the
        // ConnectivityTest category are specific to this one, and the cards go into show_cards.
        final ShowCardsFragment cardsFragment = ShowCardsFragment.newInstance(CardCategory.ConnectivityTest);

        getSupportFragmentManager().beginTransaction().replace(R.id.show_cards, cardsFragment)
                .commit();
    }
}
