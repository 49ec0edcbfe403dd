package ch.dorlevan.meltemex.app.ui.settings;

import android.os.Bundle;

import ch.dorlevan.meltemex.app.ui.cards.ShowCardsFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.wall.logic.CardCategory;

import pe.com.claro.qoe.selfcare.R;

/**
 * Shows the detailed settings for apps.
 */
public class AppsSettingsActivity extends SectionActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os. Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_apps_activity);
        setupToolbar(R.string.apps, false);

        // These settings screens differ only in layout, title and the card category passed here.
        // The cards are placed in the show_cards container.
        final ShowCardsFragment cardsFragment = ShowCardsFragment.newInstance(CardCategory.Apps);

        getSupportFragmentManager().beginTransaction().replace(R.id.show_cards, cardsFragment)
                .commit();
    }
}
