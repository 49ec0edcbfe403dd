package ch.dorlevan.meltemex.app.ui.selfcare.datausage.settings;

import android.content.Intent;
import android.os.Bundle;

import ch.dorlevan.meltemex.app.SectionActivity;

import pe.com.claro.qoe.selfcare.R;

/**
 * The configuration activity for the process usage settings.
 */
public class ProcessUsageSettingsActivity extends SectionActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os. Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_usage_settings_view);
        setupToolbar(R.string.configuration, false);

        final UsageSettingsFragment fragment = UsageSettingsFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.MainContainer, fragment)
                .commit();
        // The caller receives RESULT_OK with an empty intent as soon as this screen is created,
        // however the user later leaves it, unless the result is set again.
        setResult(RESULT_OK, new Intent());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
