/*
 * Runs the map settings screen. It is a PreferenceActivity that routes its lifecycle, content
 * views, menu inflater and title through an AppCompatDelegate so it can use an AppCompat toolbar
 * as its action bar. The settings come from a preferences resource. The heat map type chooser is
 * added or removed by updateHeatmapPreference, depending on whether the current server
 * configuration offers global coverage. That check runs again whenever a configuration refresh
 * ends, through a ServerRefreshListener registered in onCreate and removed in onDestroy. While the
 * screen is resumed, changes to the heat map type update that preference's summary.
 */
package ch.dorlevan.meltemex.app.ui.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatDelegate;

import ch.dorlevan.meltemex.app.MainActivity;
import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;

import pe.com.claro.qoe.selfcare.R;

public class MapLayerControlActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int DEFAULT_VALUE = 0;
    public SharedPreferences sharedPreferences;
    public PreferenceScreen preferenceScreen;
    public MenuPreference heatmapTypePreference;
    public ServerCommListener serverCommListener;
    /**
     * Created lazily by getDelegate, which every forwarding method below uses.
     */
    public AppCompatDelegate delegate;

    /**
     * Only a finished configuration refresh matters here; the other callbacks do nothing.
     */
    public class ServerRefreshListener extends ServerCommListener {

        @Override
        public void onRefreshingConfigurationStart() {
        }

        @Override
        public void onRefreshingConfigurationEnd() {
            updateHeatmapPreference();
        }

        @Override
        public void onPacketUploadStart() {
        }

        @Override
        public void onPacketUploadEnd() {
        }

        @Override
        public void onJobListChange() {

        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // installViewFactory has to run before super.onCreate so AppCompat can inflate its own
        // widget versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        if (!((MelteMexApp)this.getApplication()).initialized.get()) {
            // Go back to the menu if the app is not initialized
            Intent myIntent = new Intent(this, MainActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
            return;
        }

        // Update the theme for the PreferenceFragment
        setTheme(R.style.Theme_AppCompat_Light);

        // Add the Preferences
        addPreferencesFromResource(R.xml.settings_map);

        // Get the root of the Preferences PreferenceFragment
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent();

        // Add Toolbar to the PreferenceFragment
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_map, root, false);
        // Show back button on Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Set Toolbar title
        toolbar.setTitle( R.string.settings);

        // Add Toolbar to PreferenceFragment
        root.addView(toolbar, 0);

        // Add Toolbar as ActionBar (with new support to Actionbars and Back button)
        getDelegate().setSupportActionBar(toolbar);
        // Enabling home-as-up gives the toolbar a back arrow whose clicks arrive as
        // android.R.id.home in onOptionsItemSelected.
        ActionBar ab = getDelegate().getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        preferenceScreen = getPreferenceScreen();

        // Runs once now for the configuration already loaded; later refreshes call it again from
        // ServerRefreshListener.
        updateHeatmapPreference();


        // With readAgain false, the XML defaults are written only if they have not been applied
        // before, so values the user chose stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.settings_map, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Create listener for server configuration update
        serverCommListener = new ServerRefreshListener();
        // Kept in a field so onDestroy can remove the same instance.
        MelteMex.sharedInstance().addServerCommListener(serverCommListener);
    }

    /**
     * Updates the heatmap preference list contents and title, according to the currently loaded server configuration.
     */
    public final void updateHeatmapPreference() {
        if (MelteMex.sharedInstance().getServerConfiguration().isGlobalCoverageAvailable()) {
            // A null field means the chooser is not on the screen, so repeated calls add it at
            // most once.
            if (heatmapTypePreference == null) {
                heatmapTypePreference = new MenuPreference(this);
                heatmapTypePreference.setKey("HeatmapType");
                heatmapTypePreference.setTitle(getString(R.string.heatmap_type));
                // %s makes ListPreference show the selected entry's label as the summary.
                heatmapTypePreference.setSummary("%s");
                heatmapTypePreference.setDefaultValue("my_coverage");
                heatmapTypePreference.setEntries(new String[]{getString(R.string.my_coverage), getString(R.string.global_coverage)});
                heatmapTypePreference.setEntryValues(new String[]{"my_coverage", "global_coverage"});
                // Order 0 puts the chooser first, above the preferences loaded from XML.
                heatmapTypePreference.setOrder(0);

                preferenceScreen.addPreference(heatmapTypePreference);
            }
        } else {
            // Removing it and clearing the field lets a later refresh add it again.
            if (heatmapTypePreference != null) {
                preferenceScreen.removePreference(heatmapTypePreference);
                heatmapTypePreference = null;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back arrow from the toolbar; closes the screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Change listening is limited to the time between onResume and onPause.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the heat map type key is handled; its summary becomes the label for the stored
        // value, and any value other than the two known ones leaves the summary unchanged.
        if(key.equals("HeatmapType")) {
            String value = sp.getString(key, "my_coverage");
            Preference pref = findPreference(key);

            if(value.equals("my_coverage")) {
                pref.setSummary(R.string.my_coverage);
            } else if(value.equals("global_coverage")) {
                pref.setSummary(R.string.global_coverage);
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // The delegate gets its own onDestroy after the activity's.
        getDelegate().onDestroy();

        // Remove listener
        MelteMex.sharedInstance().removeServerCommListener(serverCommListener);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    /**
     * The setContentView and addContentView overrides route through the delegate so content goes
     * into AppCompat's layout around the toolbar.
     */
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Created with a null callback on first use.
     */
    public final AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }

        return this.delegate;
    }
}
