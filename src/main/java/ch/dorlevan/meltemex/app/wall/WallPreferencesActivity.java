/*
 * Shows the settings_wall preference screen in a PreferenceActivity and adds an AppCompat toolbar
 * with an up arrow through an AppCompatDelegate. onCreate first sends the user to MainActivity and
 * finishes when the application reports it is not initialized; otherwise it loads the preferences
 * and inserts the toolbar above the preference list. Lifecycle, title, menu and content-view calls
 * are forwarded to the one lazily created delegate, and the shared-preference listener is
 * registered in onResume and removed in onPause.
 */
package ch.dorlevan.meltemex.app.wall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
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

import pe.com.claro.qoe.selfcare.R;

/**
 * Settings activity for the wall preference category.
 */
public class WallPreferencesActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The preferences object.
     */
    public SharedPreferences preferences;

    /**
     * Null until getAppCompatDelegate first runs; every forwarding method reaches it only through
     * that getter.
     */
    public AppCompatDelegate m_appCompatDelegate;

    /**
     * Creates the delegate on first use with no callback, so all callers share one instance.
     */
    public final AppCompatDelegate getAppCompatDelegate() {
        if (m_appCompatDelegate == null)
            m_appCompatDelegate = AppCompatDelegate.create(this, null);
        return m_appCompatDelegate;
    }

    /**
     * {@inheritDoc}
     *
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate inflates anything, so AppCompat
        // can supply its widget versions.
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        MelteMexApp myApplication = (MelteMexApp) getApplication();
        // An uninitialized application restarts at MainActivity, clearing activities above it, and
        // this screen finishes and returns before any preference setup.
        if (!myApplication.initialized.get()) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        setTheme(R.style.Theme_AppCompat_Light);

        // The preference XML is loaded before the layout lookups below, which expect the list to
        // exist.
        addPreferencesFromResource(R.xml.settings_wall);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        View listView = findViewById(android.R.id.list);
        // The cast assumes the preference list sits directly inside a LinearLayout; another parent
        // type would throw ClassCastException.
        LinearLayout linearLayout = (LinearLayout) listView.getParent();

        // The parent is passed only for layout params; the toolbar is added explicitly at index 0
        // so it appears above the list.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, linearLayout, false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(R.string.settings);
        linearLayout.addView(toolbar, 0);
        // The delegate owns the action bar; the up button it shows arrives as android.R.id.home in
        // onOptionsItemSelected.
        getAppCompatDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getAppCompatDelegate().getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        PreferenceCategory wallTypesCategory = (PreferenceCategory) findPreference("wall_types_preferences");
        getApplicationContext();
        throw null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen and the event is reported as handled.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();

        // Listen for preference changes while the activity is in the foreground.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener added in onResume, so it is only registered while the activity is
        // in the foreground.
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        throw null;
    }

    /** {@inheritDoc} */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate is told after the platform has finished its own post-create step.
        getAppCompatDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().onPostResume();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getAppCompatDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation goes to the delegate, since the menu is shown on the delegate's
        // toolbar.
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    // Methods used for hooking into AppCompat

    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content is set through the delegate so AppCompat can wrap it in its own decor.
        getAppCompatDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }
}
