package ch.dorlevan.meltemex.app.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.wall.logic.CardCategory;

import pe.com.claro.qoe.selfcare.R;

/**
 * Settings hub: general and speed test settings, the card settings of each category and About.
 * The screens are named by class, as the wall's card actions name theirs.
 */
public class SettingsActivity extends SectionActivity implements AdapterView.OnItemClickListener {

  public static final int[] TITLES = { R.string.general_settings, R.string.speed_test, R.string.data,
    R.string.network, R.string.connectivity_test, R.string.apps, R.string.device, R.string.about };
  public static final CardCategory[] CATEGORIES = { null, null, CardCategory.Data, CardCategory.Network,
    CardCategory.ConnectivityTest, CardCategory.Apps, CardCategory.Device, null };
  public static final String[] SCREENS = { "GeneralSettingsActivity", "SpeedTestSettingsActivity",
    "CardSettingsActivity", "CardSettingsActivity", "CardSettingsActivity", "CardSettingsActivity",
    "CardSettingsActivity", "AboutActivity" };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isFinishing()) return;
    setContentView(R.layout.settings_activity);
    setupToolbar(R.string.settings, false);
    String[] labels = new String[TITLES.length];
    for (int i = 0; i < TITLES.length; i++) labels[i] = getString(TITLES[i]);
    ListView list = (ListView) findViewById(R.id.settings_list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    list.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent intent = new Intent();
    intent.setClassName(this, SettingsActivity.class.getPackage().getName() + "." + SCREENS[position]);
    if (CATEGORIES[position] != null) intent.putExtra("CARD_CATEGORY", CATEGORIES[position]);
    startActivity(intent);
  }
}
