package ch.dorlevan.meltemex.app.wall.highlights.appusageaccess;

import android.os.Bundle;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.lib.ui.UsageAccessHowToFragment;

import pe.com.claro.qoe.selfcare.R;

/**
 * Explains how to grant usage access and leads to its settings page (UsageAccessHowToFragment).
 */
public class UsageStatsAccessHowToActivity extends SectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.usage_access_how_to_activity);
        setupToolbar(R.string.usage_access_notification_title, false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, UsageAccessHowToFragment.newInstance())
                    .commit();
        }
    }
}
