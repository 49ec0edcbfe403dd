/*
 * Shows the data usage screen and sends the user to the data plan assistant when needed. onCreate
 * first requires usage-stats access where the device offers that setting. It then opens
 * DataUsageAssistantActivity if no plan is configured, and places a DataUsageFragment under the
 * tag Data Usage. The assistant, whether opened there or from the menu, reports back with request
 * code 1, and onActivityResult finds the fragment by that same tag to reload its plan usage.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.datausage;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.CommonUtils;
import app.datausage.DataUsageFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;
import ch.dorlevan.meltemex.app.wall.highlights.appusageaccess.UsageStatsAccessHowToActivity;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.util.UsageStatsPermissions;

import pe.com.claro.qoe.selfcare.R;

public class DataUsageActivity extends SectionActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Only RESULT_OK for request 1 triggers the reload. The tag must match the one
                // passed to replace in onCreate, or the lookup returns null and nothing reloads.
                DataUsageFragment dataUsage = (DataUsageFragment) getSupportFragmentManager().findFragmentByTag(
                        "Data Usage");
                if (dataUsage != null) {
                    dataUsage.loadPlanUsage();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelteMexApp app = (MelteMexApp) getApplication();
        if (!app.initialized.get()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getFragments() != null)
                fm.getFragments().clear();
            return;
        }

        setContentView(R.layout.my_usage_activity);

        setupToolbar(R.string.my_data_usage, true);

        if (UsageStatsPermissions.isUsageStatsSettingAvailable(this)) {
            // Devices without the usage stats setting skip this check. Where the setting exists
            // but is not granted, the how-to screen opens and this activity finishes before any
            // fragment is added.
            if (!UsageStatsPermissions.isUsageStatsSettingGranted(this)) {
                Intent loginScreen = new Intent(this, UsageStatsAccessHowToActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginScreen);
                finish();
                return;
            }
        }

        // Checked only on first creation, so a rotation does not reopen the assistant. The
        // fragment below is still added, and the assistant's result later refreshes it.
        if (!Settings.getDataPlanConfigured(this) && savedInstanceState == null) {
            startActivityForResult(new Intent(this, DataUsageAssistantActivity.class), 1);
        }

        // Add data usage fragments
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace rather than add, so a fragment restored into UsageContainer after recreation is
        // swapped for a new one instead of stacking a second.
        ft.replace(R.id.UsageContainer, new DataUsageFragment(), "Data Usage");
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 4, 1, getString(R.string.my_data_usage_settings));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 4:
                CommonUtils.trackEventWithLabel("Data Usage", "Click", "onConfigureThresholdsClicked");
                startActivityForResult(new Intent(this, DataUsageAssistantActivity.class), 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
