/*
 * Shows the map screen: it places a MapFragment in the main container, wires the toolbar and a
 * search box to it, and uses an action bar spinner as a loading indicator. Fine location
 * permission must be held before a MapHeatMapListener is registered with the shared MelteMex
 * instance. Permission can be granted through the system prompt in onCreate or on return from
 * another activity (onActivityResult). Once registered, the listener's load callbacks post tasks
 * on the handler that show and hide the spinner. If the application has not finished initializing,
 * onCreate stops early and none of this setup happens.
 */
package ch.dorlevan.meltemex.app.ui.map;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.CommonUtils;
import app.dialog.ButtonDialogFragment;
import app.map.fragment.MapFragment;
import app.map.fragment.ProgressHideTask;
import app.map.fragment.ProgressShowTask;
import app.notification.NotificationHelper;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.events.listener.HeatMapListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import pe.com.claro.qoe.selfcare.R;

public class MapActivity extends SectionActivity
        implements MapFragment.MapHost, SearchView.OnQueryTextListener, View.OnTouchListener  {

    public MapFragment mapFragment;
    public MapHeatMapListener heatMapListener;
    /**
     * Created while the activity is constructed, normally on the main thread, so tasks posted here
     * run on that thread's looper even when heat map callbacks arrive from elsewhere.
     */
    public Handler handler = new Handler();
    public ActionBar actionBar;
    public SearchView searchView;
    public AtomicInteger loadCounter = new AtomicInteger(0);
    /**
     * Gets the settings and help items appended each time onCreateOptionsMenu runs.
     */
    public List<MenuItem> menuItems = new ArrayList<>();

    /**
     * Builds a new listener and adds it to the shared MelteMex instance. It is reached only after
     * fine location permission is confirmed, from onCreate, onActivityResult or
     * onRequestPermissionsResult. The field keeps the instance that onDestroy removes.
     */
    public final void registerHeatMapListener() {
        // Listener used to show progress
        heatMapListener = new MapHeatMapListener();
        MelteMex.sharedInstance().addHeatMapListener(heatMapListener);
    }

    // Shows or hides the progress bar placed in the action bar
    public void setProgressVisible(boolean visible) {
        // The custom view is the ProgressBar set up in onCreate; the null check covers the case
        // where no support action bar was obtained.
        if (actionBar != null)
            actionBar.getCustomView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns heat map load start and end into show and hide tasks posted on handler, so the spinner
     * changes on the handler's thread rather than the thread making the callback.
     */
    public class MapHeatMapListener extends HeatMapListener {
        @Override
        public void onLoadStart() {
            handler.post(new ProgressShowTask(MapActivity.this));
        }

        @Override
        public void onLoadEnd() {
            handler.post(new ProgressHideTask(MapActivity.this));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9000 marks a result returning from another activity. If fine location is now held, the
        // provider notification is cleared and load tracking starts; otherwise the map screen
        // closes.
        if (requestCode == 9000) {
            if(CommonUtils.hasFineLocationPermission(getApplicationContext())) {
                // Cancel notification
                NotificationHelper.getInstance(this).cancelProviderNotification();
                registerHeatMapListener();
            } else {
                this.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drop restored fragments and stop here if the app is not initialized
        if (!((MelteMexApp)this.getApplication()).initialized.get()) {
            FragmentManager fm = getSupportFragmentManager();
            if(fm!=null && fm.getFragments()!=null) {
                fm.getFragments().clear();
            }
            // Returning here leaves mapFragment, actionBar and heatMapListener unset and no layout
            // inflated.
            return;
        }

        setContentView(R.layout.map_view);

        // Add Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        // Any touch on the toolbar reaches onTouch, which closes the fab menu.
        toolbar.setOnTouchListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        // Create a new Fragment
        mapFragment = new MapFragment();
        // Lets the fragment call back into this activity through the MapHost interface.
        mapFragment.host = this;

        // Add the fragment to the main container
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ta = fm.beginTransaction();
        ta.replace(R.id.MainContainer, mapFragment, null);
        ta.commit();


        // An indeterminate spinner becomes the action bar's custom view, which setProgressVisible
        // toggles; it starts hidden until a load begins.
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(progressBar);
        }

        setProgressVisible(false);

        //check android permission
        if(!CommonUtils.hasFineLocationPermission(getApplicationContext())) {
            // Request code 1 is the one onRequestPermissionsResult checks; after a grant the
            // listener is registered there instead of here.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        } else {
            registerHeatMapListener();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);

        // Submitted queries arrive in onQueryTextSubmit.
        searchView = (SearchView) menu.findItem(R.id.map_toolbar_search).getActionView();
        searchView.setOnQueryTextListener(this);

        // Add extra menu items
        menuItems.add(menu.findItem(R.id.map_toolbar_settings));
        menuItems.add(menu.findItem(R.id.help_toolbar_settings));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MelteMex.sharedInstance().removeHeatMapListener(heatMapListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        switch (item.getItemId()) {
            case R.id.map_toolbar_settings:
                startActivity(new Intent(this, MapLayerControlActivity.class));
                return true;
            // The help item adds a one-button dialog and then falls through to super, while the
            // settings item returns true directly. commitAllowingStateLoss lets the dialog be
            // added even after instance state was saved.
            case R.id.help_toolbar_settings:
                ButtonDialogFragment dialog = ButtonDialogFragment.createWithButtons(R.string.help_description, R.string.ok, null);
                FragmentTransaction ta = getSupportFragmentManager().beginTransaction();
                ta.add(dialog, null);
                ta.commitAllowingStateLoss();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // -1 means no result, for example an empty grantResults after an interrupted request, and
        // never equals PERMISSION_GRANTED.
        int grantResult = -1;
        if(grantResults != null && grantResults.length > 0) {
            grantResult = grantResults[0];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Permission denied");

        if (requestCode == 1) {
            if(grantResult == PackageManager.PERMISSION_GRANTED) {
                // Registers only when the app has finished initializing, the same condition
                // onCreate checks before doing any setup.
                if(((MelteMexApp)this.getApplication()).initialized.get()) {
                    MelteMex.sharedInstance().setGrantedPermissions(permissions);

                    // Cancel notification
                    NotificationHelper.getInstance(this).cancelProviderNotification();
                    registerHeatMapListener();
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent me) {
            // Returning false leaves the touch unconsumed, so the toolbar still handles it, for
            // example taps on the navigation icon.
            mapFragment.closeFabMenu();
            return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Focus is cleared before geocoding starts. GeocodeTask is an inner class of the fragment,
        // so it must be created through mapFragment. Returning true marks the submit as handled.
        searchView.clearFocus();
        mapFragment.new GeocodeTask(query, getApplicationContext()).execute();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returns false, so SearchView keeps its default handling and typing alone does not
        // search.
        return false;
    }
}
