/*
 * Runs the coverage map screen. It embeds a ReportMapFragment, or an ErrorViewFragment when the
 * Google Play services check fails, and chooses which coverage overlay the map shows. Three mini
 * floating buttons and one menu button form a picker: tapping a mini button swaps its coverage
 * level into the menu button. resolveOverlay maps the menu button's level and the stored layer
 * ("my_coverage" or "global_coverage") to an overlay, and applyOverlay draws it. Each view
 * creation and resume copies the default preferences into the settings store and reloads reports.
 * Report-loading callbacks are passed to the host activity, which shows progress or opens a detail
 * screen.
 */
package app.map.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.ButtonDialogFragment;
import app.loader.ErrorViewFragment;
import app.loader.LoadingFragment;
import app.monitor.SettingsStore;

import ch.dorlevan.meltemex.app.ui.map.MapActivity;
import ch.dorlevan.meltemex.app.ui.map.MapDetailActivity;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ServerConfiguration;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

import util.PreferenceHelper;

public class MapFragment extends Fragment implements ReportMapFragment.ReportsCallback, View.OnClickListener,
        View.OnTouchListener {

    // An instance of our Settings Storage
    public SettingsStore mapSettings;

    /**
     * Created and registered with the shared MelteMex instance in onActivityCreated. It is
     * unregistered in onDestroyView, so this same object must be kept until then.
     */
    public ServerCommListener serverListener;

    // Slide-in animation for the fab buttons
    public Animation slideInAnimation;
    /**
     * True while the three mini buttons are shown. animateFabs reads the current value to choose
     * between hiding and showing, so callers flip the flag only after calling it.
     */
    public boolean fabMenuOpen;

    /**
     * The names give fixed button positions. The level each item holds changes in swapFabs, so
     * menuFab.level is always the coverage level currently selected.
     */
    public MapFabItem menuFab,fab4g, fab3g, fab2g; // The menu fab button, fab button 4g, fab button 3g, fab button 2g
    /**
     * Filled and cleared within each swapFabs call, so it is empty between calls.
     */
    public List<MapFabItem> fabList = new ArrayList<MapFabItem>(); // Temporary list used to sort the fab levels

    /**
     * Has no members. The load callbacks cast host to MapActivity, so any host set here must be
     * that activity.
     */
    public interface MapHost {

    }

    /**
     * While this is null, onLoadStart, onLoadFinish and onReportsLoaded do nothing.
     */
    public MapHost host;

    public View rootView;

    public boolean firstResume = true;

    /**
     * Shown in place of the map when Play services are unavailable. It is created once and reused
     * if the view is recreated.
     */
    public ErrorViewFragment googleMapFragment;
    /**
     * Stays null when Play services are unavailable, which is why every use of it checks for null
     * first.
     */
    public ReportMapFragment mapFragment;


    // Map fab button coverage level
    public enum CoverageLevel {
        /**
         * The declaration order gives the ordinals _all=0, _2g=1, _3g=2, _4g=3.
         * MapFabItem.compareTo sorts by these ordinals, so reordering the constants changes which
         * mini button shows which level.
         */
        _all, _2g, _3g, _4g,
    }

    // A fab button together with the coverage level it shows
    public class MapFabItem implements Comparable {
        /**
         * Mutable; swapFabs exchanges it between items.
         */
        public CoverageLevel level;
        public FloatingActionButton button;

        /**
         * Copies the level but shares the same button object. This lets swapFabs sort snapshots of
         * the levels while still reading icons from the real buttons.
         */
        public MapFabItem(MapFabItem e) {
            this.level = e.level;
            this.button = e.button;
        }

        public MapFabItem(CoverageLevel level, FloatingActionButton button) {
            this.level = level;
            this.button = button;
        }

        /**
         * Gives each level a fixed content description, for example _3g becomes
         * "FloatingMiniButton3G". Callers use it only when getDiagnosticLogs() returns 0.
         */
        public void updateDescription() {
            String contentDescription = "";
            switch (this.level) {
                case _2g:
                    contentDescription = "FloatingMiniButton2G";
                    break;
                case _3g:
                    contentDescription = "FloatingMiniButton3G";
                    break;
                case _4g:
                    contentDescription = "FloatingMiniButton4G";
                    break;
                case _all:
                    contentDescription = "FloatingMiniButtonAll";
                    break;
                default:
                    contentDescription = "FloatingMiniButton";
                    break;
            }

            this.button.setContentDescription(contentDescription);
        }

        @Override
        public int compareTo(Object another) {
            // Convert to MapFabItem
            MapFabItem tmp = (MapFabItem) another;
            // Compares by level ordinal. For example, an item at _2g (1) compared with one at _4g
            // (3) returns -1. The argument is cast without a check, so comparing with any other
            // type throws ClassCastException.
            return (this.level.ordinal() > tmp.level.ordinal() ? 1
                    : (this.level.ordinal() == tmp.level.ordinal() ? 0 : -1));
        }
    }

    public class ServerEventListener extends ServerCommListener {

        @Override
        public void onJobListChange() {

        }

        @Override
        public void onRefreshingConfigurationStart() {

        }

        /**
         * Whether the global overlay can be chosen depends on the server configuration (see
         * resolveOverlay), so the overlay is recomputed when a configuration refresh ends.
         */
        @Override
        public void onRefreshingConfigurationEnd() {
            applyOverlay(resolveOverlay(menuFab));
        }

        @Override
        public void onPacketUploadStart() {

        }

        @Override
        public void onPacketUploadEnd() {

        }

    }

    /**
     * Turns a search text into a coordinate off the main thread, then moves the camera there. It
     * also supplies the text for a loading screen. result is written in doInBackground and read in
     * onPostExecute.
     */
    public class GeocodeTask extends AsyncTask<Void, Void, Boolean> implements LoadingFragment.LoadingCallback {

        public String query;
        public LatLng result = null;
        public Context context = null;

        public GeocodeTask(String query, Context context) {
            this.query = query;
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            result = null;
        }

        @Override
        public Boolean doInBackground(Void... arg0) {
            // Returns true only when geocodeAddress finds a coordinate. Any exception is logged
            // and reported as a failure.
            try {
                LatLng location = null;
                location = geocodeAddress(query);
                if(location != null) {
                    result = location;
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.e("", "Something went wrong while searching: ", e);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Results arriving after the fragment stops being visible are dropped, so no dialog or
            // camera move happens on a hidden fragment.
            if (isVisible()) {
                if (!success) {
                    ButtonDialogFragment dialog =
                            ButtonDialogFragment.createWithButtons(R.string.map_search_no_results,
                                    R.string.ok, null);
                    FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(dialog, null);
                    // Allowing state loss lets the dialog be added after the state is saved; a
                    // plain commit would throw IllegalStateException in that case.
                    ft.commitAllowingStateLoss();
                } else if(result != null) {
                    if(mapFragment != null) {
                        double latitude = result.latitude;
                        double longitude = result.longitude;
                        LatLng position = new LatLng(latitude, longitude);
                        GoogleMap googleMap = mapFragment.googleMap;
                        if (googleMap != null) {
                            // Uses the same zoom level of 15 as the first location fix in
                            // LocationUpdateCallback.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0F));
                        }
                    }
                }
            }
        }

        @Override
        public String getMessage() {
            // Needs the context passed to the constructor to be non-null.
            return context.getString(R.string.searching);
        }

        /**
         * Asks for at most one address per attempt and returns the first one as a coordinate. It
         * returns null after every attempt fails. It uses getActivity(), so the fragment must
         * still be attached while the task runs.
         */
        public LatLng geocodeAddress(String query) {
            // Get a Geocoder
            Geocoder geo = new Geocoder(getActivity());

            // Attempt to geocode multiple times
            int attemptsLeft = 10;
            // The post-decrement runs the body exactly 10 times, for attemptsLeft values 10 down
            // to 1. With a 200 ms pause after each empty or failed attempt, the worst case sleeps
            // about 2 seconds in total, plus the lookup time.
            while (attemptsLeft-- > 0) {
                try {
                    // Get results
                    List<Address> results = geo.getFromLocationName(query, 1);
                    if (results != null && results.size() > 0) {
                        Address bestGeocodeResult = results.get(0);
                        return new LatLng(bestGeocodeResult.getLatitude(),
                                bestGeocodeResult.getLongitude());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // An interrupt is ignored and the loop carries on with the next attempt.
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
            }

            return null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the mini buttons so the menu is not still open when the fragment comes back.
        closeFabMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        }
        // Rereads preferences on every resume, so settings changed on another screen take effect
        // here.
        applyPreferences();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        serverListener = new ServerEventListener();
        MelteMex.sharedInstance().addServerCommListener(serverListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        SettingsStore.get(getActivity());
        // get is called with the activity, its return value is ignored, and the shared store is
        // then read from the holder. resolveOverlay and applyPreferences dereference mapSettings,
        // so they must not run before this.
        mapSettings = SettingsStore.Holder.INSTANCE;

        // Inflate Root View
        rootView = inflater.inflate(R.layout.map_main_fragment, container, false);

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());

        // Which child fragment fills MapViewContainer depends on the result of the Play services
        // check.
        if (status != ConnectionResult.SUCCESS) {

            if (googleMapFragment == null) {
                googleMapFragment = new ErrorViewFragment();
            }
            // The isAdded check stops the reused child fragment from being added twice when the
            // view is recreated.
            if (!googleMapFragment.isAdded()) {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.MapViewContainer, googleMapFragment, null);
                fragmentTransaction.commit();
            }

        } else {

            if(mapFragment == null) {
                mapFragment = new ReportMapFragment();
            }

            if(!mapFragment.isAdded()) {
                // Registers for report callbacks only when the map fragment is being added;
                // onDestroy removes the registration.
                mapFragment.listeners.add(this);
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.MapViewContainer, mapFragment, null);
                fragmentTransaction.commit();
            }

        }

        // Animation
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);

        /** <<>> Button handling <<>> */
        FloatingActionButton buttonFabMiniUp = (FloatingActionButton) rootView
                .findViewById(R.id.FabMiniUp);
        buttonFabMiniUp.setOnClickListener(this);

        FloatingActionButton buttonFabMiniMiddle = (FloatingActionButton) rootView
                .findViewById(R.id.FabMiniMiddle);
        buttonFabMiniMiddle.setOnClickListener(this);

        FloatingActionButton buttonFabMiniDown = (FloatingActionButton) rootView
                .findViewById(R.id.FabMiniDown);
        buttonFabMiniDown.setOnClickListener(this);

        FloatingActionButton buttonFab = (FloatingActionButton) rootView.findViewById(R.id.FabMenu);
        buttonFab.setOnClickListener(this);
        /** <<>> End button handling <<>> */

        // Container layout to be able to detect touch
        RelativeLayout absLayout = (RelativeLayout) rootView
                .findViewById(R.id.relative_layout_container);
        absLayout.setOnTouchListener(this);

        // Initialize our swapping logic for our coverage levels
        fab4g = new MapFabItem(CoverageLevel._4g, buttonFabMiniUp);
        // Starting positions: the top button is 4G, the middle is 3G, the bottom is 2G, and the
        // menu button holds _all (aggregated coverage).
        fab3g = new MapFabItem(CoverageLevel._3g, buttonFabMiniMiddle);
        fab2g = new MapFabItem(CoverageLevel._2g, buttonFabMiniDown);
        menuFab = new MapFabItem(CoverageLevel._all, buttonFab);

        // Content descriptions are set only when getDiagnosticLogs() returns 0. animateFabs and
        // swapFabs check the same condition.
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            fab4g.updateDescription();
            fab3g.updateDescription();
            fab2g.updateDescription();
            menuFab.button.setContentDescription("FloatingActionButton");
        }

        // Apply preferences
        applyPreferences();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapFragment != null) {
            mapFragment.listeners.remove(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the registration made in onActivityCreated.
        MelteMex.sharedInstance().removeServerCommListener(serverListener);
    }

    @Override
    public void onClick(View v) {
        // A mini button moves its level into the menu button. The menu button shows or hides the
        // mini buttons.
        switch (v.getId()) {
            // 4G Fab (3)
            case R.id.FabMiniUp:
                swapFabs(fab4g, menuFab);
                break;
            // 3G Fab (2)
            case R.id.FabMiniMiddle:
                swapFabs(fab3g, menuFab);
                break;
            // 2G Fab (1)
            case R.id.FabMiniDown:
                swapFabs(fab2g, menuFab);
                break;
            // Main Fab Menu
            case R.id.FabMenu:
                animateFabs();
                // Flipped after animateFabs, because animateFabs acts on the old state.
                fabMenuOpen = !fabMenuOpen;

                break;
        }

        // Runs after every click, including menu toggles. applyOverlay skips the work when the
        // overlay has not changed.
        applyOverlay(resolveOverlay(menuFab));
    }

    /**
     * Does nothing when the menu is already closed.
     */
    public void closeFabMenu() {
        if (fabMenuOpen) {
            animateFabs();
            fabMenuOpen = false;
        }
    }


    /** This code apply the right logic to set the right overlay */
    public final Types.OverlayType resolveOverlay(MapFabItem aux) {

        // Maps the layer and the level to an overlay. For example, "global_coverage" with _3g
        // gives Global3g, but only while the server configuration reports global coverage as
        // available. If global is chosen but unavailable, or the layer is any other string, it
        // returns null, which applyOverlay treats as removing all overlays.
        MelteMex melteMex = MelteMex.sharedInstance();
        ServerConfiguration serverConfig = melteMex.getServerConfiguration();

        SharedPreferences settingsPrefs = mapSettings.prefs;
        String layer = settingsPrefs == null ? null : settingsPrefs.getString("map_selected_layer", null); // local or global
        // A missing layer (or missing prefs) falls back to "my_coverage" and is written back to
        // the store.
        if(layer == null) {
            layer = "my_coverage"; // If there are no preferences set to my coverage
            mapSettings.setMapSelectedLayer(layer);
        }
        CoverageLevel level = aux.level;
        Types.OverlayType overlay = null;

        if(layer.equals("global_coverage") && serverConfig.isGlobalCoverageAvailable()) {
            switch (level) {
                case _all:
                    overlay = Types.OverlayType.GlobalAggregated;
                    break;
                case _2g:
                    overlay = Types.OverlayType.Global2g;
                    break;
                case _3g:
                    overlay = Types.OverlayType.Global3g;
                    break;
                case _4g:
                    overlay = Types.OverlayType.Global4g;
                    break;
            }
        } else if(layer.equals("my_coverage")) {
            switch (level) {
                case _all:
                    overlay = Types.OverlayType.LocalAggregated;
                    break;
                case _2g:
                    overlay = Types.OverlayType.Local2g;
                    break;
                case _3g:
                    overlay = Types.OverlayType.Local3g;
                    break;
                case _4g:
                    overlay = Types.OverlayType.Local4g;
                    break;
            }
        }

        return overlay;
    }

    /**
     * Copies HeatmapType, ShowTestEvents and ShowFeedbackEvents from the default preferences into
     * the settings store. It then applies the overlay and reloads reports using the flags stored
     * there. A HeatmapType other than the two known values leaves the stored layer unchanged.
     */
    public final void applyPreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String layerPref = prefs.getString("HeatmapType", "my_coverage");
        boolean statsPref = prefs.getBoolean("ShowTestEvents", true);
        boolean feedbackPref = prefs.getBoolean("ShowFeedbackEvents", true);

        if (layerPref.equals("my_coverage")) {
            mapSettings.setMapSelectedLayer("my_coverage");
        } else if (layerPref.equals("global_coverage")) {
            mapSettings.setMapSelectedLayer("global_coverage");
        }

        SharedPreferences testEventsPrefs = mapSettings.prefs;
        if (testEventsPrefs != null) {
            PreferenceHelper.putBoolean(testEventsPrefs, "map_show_test_events", statsPref);
        }
        SharedPreferences feedbackEventsPrefs = mapSettings.prefs;
        if (feedbackEventsPrefs != null) {
            PreferenceHelper.putBoolean(feedbackEventsPrefs, "map_show_feedback_events", feedbackPref);
        }

        // The overlay is applied before the reports are reloaded.
        applyOverlay(resolveOverlay(menuFab));

        if(mapFragment != null) {

            SharedPreferences statsSettings = mapSettings.prefs;
            // Read back from the store rather than taken from the values above. Both flags default
            // to true when the store has no prefs.
            boolean showStats = statsSettings == null ? true : statsSettings.getBoolean("map_show_test_events", true);
            SharedPreferences feedbackSettings = mapSettings.prefs;
            boolean showFeedback = feedbackSettings != null ? feedbackSettings.getBoolean("map_show_feedback_events", true) : true;
            boolean forceUpdate = false;

            mapFragment.reloadReports(showStats, showFeedback, forceUpdate);
        }

    }

    /**
     * Draws a new overlay only when the first location has arrived (dataReady), the map exists,
     * and the type differs from the current one. For example, choosing Local4g twice calls
     * setOverlay once. A request made before dataReady is dropped, and nothing here retries it. A
     * null type removes all overlays whether or not data is ready.
     */
    public final void applyOverlay(Types.OverlayType overlayType) {

        if(mapFragment != null) {
            if (overlayType != null) {
                if (mapFragment.dataReady && mapFragment.googleMap != null && overlayType != mapFragment.overlayType) {
                    MelteMex.sharedInstance().setOverlay(mapFragment.googleMap, overlayType);
                    mapFragment.overlayType = overlayType;
                }
            } else if (mapFragment.googleMap != null) {
                MelteMex.sharedInstance().releaseMapViewOverlays(mapFragment.googleMap);
                mapFragment.overlayType = null;
            }
        }

    }

    /**
     * Acts on the current fabMenuOpen value and does not change it: open hides the mini buttons,
     * closed shows them and starts the slide-in animation on each.
     */
    public final void animateFabs() {
        if (fabMenuOpen) {

            fab4g.button.clearAnimation();
            fab3g.button.clearAnimation();
            fab2g.button.clearAnimation();
            fab4g.button.setVisibility(View.GONE);
            fab3g.button.setVisibility(View.GONE);
            fab2g.button.setVisibility(View.GONE);
        } else {

            if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
                fab4g.updateDescription();
                fab3g.updateDescription();
                fab2g.updateDescription();
            }

            fab4g.button.setVisibility(View.VISIBLE);
            fab3g.button.setVisibility(View.VISIBLE);
            fab2g.button.setVisibility(View.VISIBLE);

            fab4g.button.startAnimation(slideInAnimation);
            fab3g.button.startAnimation(slideInAnimation);
            fab2g.button.startAnimation(slideInAnimation);
        }

    }

    /**
     * Exchanges the level and icon between the chosen mini button and menuFab, then re-sorts the
     * three mini buttons by level ordinal from top to bottom. For example, starting from 4G/3G/2G
     * with menu all, tapping the middle (3G) button gives the menu 3G and the middle button all.
     * Sorting then gives top 4G, middle 2G, bottom all.
     */
    public final void swapFabs(MapFabItem oldFab, MapFabItem newFab) {
        // Swap CoverageLevel
        CoverageLevel tempLevel = oldFab.level;
        oldFab.level = newFab.level;
        newFab.level = tempLevel;
        // Swap images
        Drawable tempDrawable = oldFab.button.getDrawable();
        oldFab.button.setImageDrawable(newFab.button.getDrawable());
        newFab.button.setImageDrawable(tempDrawable);

        if(MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            // Refresh Content Description
            newFab.button.setContentDescription("FloatingActionButton");

        }

        // Sorting copies keeps the fields in place. Each copy still points at the real button that
        // currently shows that level.
        fabList.add(new MapFabItem(fab4g));
        fabList.add(new MapFabItem(fab3g));
        fabList.add(new MapFabItem(fab2g));

        Collections.sort(fabList);

        // Replace the real objects with the newly sorted ones - 4g > 3g > 2g
        fab4g.level = fabList.get(2).level;
        fab3g.level = fabList.get(1).level;
        fab2g.level = fabList.get(0).level;

        // All three icons are read before any is set. Otherwise setting one button's image could
        // overwrite an icon that a later index still needs.
        Drawable tempDrawable4g = fabList.get(2).button.getDrawable();
        Drawable tempDrawable3g = fabList.get(1).button.getDrawable();
        Drawable tempDrawable2g = fabList.get(0).button.getDrawable();

        fab4g.button.setImageDrawable(tempDrawable4g);
        fab3g.button.setImageDrawable(tempDrawable3g);
        fab2g.button.setImageDrawable(tempDrawable2g);

        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            // Set the Content Description
            fab4g.updateDescription();
            fab3g.updateDescription();
            fab2g.updateDescription();

        }


        // Cleared so the next call starts from an empty list. Without this, indices 0 to 2 would
        // hold entries from an earlier swap.
        fabList.clear();

        // fabMenuOpen is still true here when a mini button was tapped from the open menu, so
        // animateFabs hides the mini buttons. The flag is then cleared.
        animateFabs();
        fabMenuOpen = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Close floating action menu after touching
        closeFabMenu();
        // Returning false leaves the touch unconsumed, so it still reaches the views below.
        return false;
    }

    @Override
    public void onLoadStart() {
        if(host != null) {
            MapActivity activity = (MapActivity)host;
            // Posting to the activity's handler runs the counter updates in order on that
            // handler's thread.
            activity.handler.post(new ProgressShowTask(activity));
        }
    }

    @Override
    public void onLoadFinish() {
        if(host != null) {
            MapActivity activity = (MapActivity)host;
            activity.handler.post(new ProgressHideTask(activity));
        }
    }

    @Override
    public void onReportsLoaded(List<UserFeedbackReport> feedbackReports, List<CallReport> callReports, List<CycleReport> cycleReports) {

        // The report lists are cast to ArrayList for the intent extras. Any other List type would
        // throw ClassCastException here.
        if(host != null) {
            MapActivity activity = (MapActivity)host;
            Intent intent = new Intent(activity, MapDetailActivity.class);
            intent.putParcelableArrayListExtra("feedback_list", (ArrayList<? extends Parcelable>) feedbackReports);
            intent.putParcelableArrayListExtra("call_list", (ArrayList<? extends Parcelable>) callReports);
            intent.putParcelableArrayListExtra("test_list", (ArrayList<? extends Parcelable>) cycleReports);
            activity.startActivity(intent);
        }

    }
}
