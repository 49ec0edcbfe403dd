package ch.dorlevan.meltemex.app.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.dorlevan.meltemex.app.ui.cards.ShowCardsFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.wall.logic.CardCategory;

import pe.com.claro.qoe.selfcare.R;

/**
 * Kind of dummy activity showing a set of cards which are defined by a specific card category.
 */
public class CardSettingsActivity extends SectionActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Saved state is not passed on, and the fragment below is added afresh on every creation.
    super.onCreate(null);

    // Leave when the app has not been initialized
    if (!((MelteMexApp) getApplication()).initialized.get()) {
      finish();
      return;
    }

    setContentView(R.layout.settings_subsettings_activity);

    Intent intent = getIntent();
    // The intent must carry a CardCategory under "CARD_CATEGORY"; without it category is null and
    // ordinal() below throws.
    final CardCategory category = (CardCategory) intent.getSerializableExtra("CARD_CATEGORY");
    int title = R.string.settings;
    // Toolbar title by the position of the card category
    switch (category.ordinal()) {
      case 2:
        title = R.string.data;
        break;
      case 3:
        title = R.string.network;
        break;
      case 5:
        title = R.string.connectivity_test;
        break;
      case 6:
        title = R.string.apps;
        break;
      case 7:
        title = R.string.device;
        break;
    }
    setupToolbar(title, false);
    ShowCardsFragment fragment = ShowCardsFragment.newInstance(category);
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.show_cards, fragment, null);
    fragmentTransaction.commit();
  }
}
