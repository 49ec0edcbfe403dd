/*
 * Shows reports from the MelteMex library as clustered markers on a Google map and tracks the
 * user's location while the fragment is visible. Report changes from the library reach
 * ReportHandler, which starts a LoadReportsTask for only the kind of report that changed. The task
 * reads markers off the main thread, then stores them in the three item lists and refills the
 * cluster manager from all of them. onMapReady builds the cluster manager and routes its click
 * events through showReports to the ReportsCallback listeners. The lifecycle methods start and
 * stop location updates and remove the report listener.
 */
package app.map.fragment;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.map.overlay.item.ClusterRenderer;
import app.map.overlay.item.CycleReportMarker;
import app.map.overlay.item.FailedCallItem;
import app.map.overlay.item.MapReportLoader;
import app.map.overlay.item.ReportClusterAlgorithm;
import app.map.overlay.item.UserFeedbackItem;
import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.ReportListener;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReportMapFragment extends SupportMapFragment implements ClusterManager.OnClusterClickListener<ClusterItem>,
        ClusterManager.OnClusterInfoWindowClickListener<ClusterItem>, ClusterManager.OnClusterItemClickListener<ClusterItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<ClusterItem>, OnMapReadyCallback {

    /**
     * Reset to null in onMapReady whenever a different map instance arrives.
     */
    public Types.OverlayType overlayType;

    public View mapView;
    public GoogleMap googleMap;
    public MapReportLoader reportLoader;
    public ClusterManager<ClusterItem> clusterManager;

    /**
     * Latest markers for each report kind; null means that kind is not shown. Both the load task
     * and onMapReady add every non-null list to the cluster manager.
     */
    public List<UserFeedbackItem> feedbackItems;
    public List<FailedCallItem> failedCallItems;
    public List<CycleReportMarker> cycleItems;

    public FusedLocationProviderClient locationClient;
    public LocationCallback locationCallback;
    public LocationRequest locationRequest;

    public boolean dataReady = false;
    public boolean playServicesAvailable = false;
    /**
     * Lets setLocationUpdates ignore a request for the state it is already in, and stop only
     * updates it started.
     */
    public boolean locationUpdateRunning = false;

    /**
     * Callbacks run on the main thread: from the AsyncTask's pre- and post-execute steps, and from
     * map clicks.
     */
    public List<ReportsCallback> listeners = new ArrayList<>();
    public Location lastLocation = null;

    public ReportHandler reportHandler;

    public interface ReportsCallback {
        void onLoadStart();
        void onLoadFinish();
        void onReportsLoaded(List<UserFeedbackReport> userFeedbackReports, List<CallReport> callReports, List<CycleReport> cycleReports);
    }

    /**
     * The three flags choose which kinds are loaded. Lists for kinds not loaded keep their current
     * values and are drawn again with the new ones.
     */
    public class LoadReportsTask extends AsyncTask<Void, Void, Boolean> {
        public boolean loadCycles = false;
        public boolean loadFeedback = false;
        public boolean loadCalls = false;
        public List<CycleReportMarker> cycleResults;
        public List<FailedCallItem> callResults;
        public List<UserFeedbackItem> feedbackResults;
        public boolean failed = false;

        public LoadReportsTask(boolean loadCycles, boolean loadFeedback, boolean loadCalls) {
            this.loadCycles = loadCycles;
            this.loadFeedback = loadFeedback;
            this.loadCalls = loadCalls;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                if (loadCalls)
                    callResults = reportLoader.loadCallMarkers();
                if (loadCycles)
                    cycleResults = reportLoader.loadCycleMarkers();
                if (loadFeedback)
                    feedbackResults = reportLoader.loadFeedbackMarkers();

            } catch (Exception ex) {
                // One failed loader discards the whole run. onPostExecute then applies none of the
                // results, even those that loaded before the error.
                failed = true;
                Log.e("MelteMex", ex.toString());
            }

            // The result is always true; the outcome is carried by the failed flag instead.
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (!failed) {
                if (loadCalls)
                    ReportMapFragment.this.failedCallItems = callResults;

                if (loadCycles)
                    ReportMapFragment.this.cycleItems = cycleResults;

                if (loadFeedback)
                    ReportMapFragment.this.feedbackItems = feedbackResults;

                if (clusterManager != null) {
                    // The manager is emptied and refilled from all three lists, so kinds this task
                    // did not reload stay on the map.
                    clusterManager.clearItems();
                    if (ReportMapFragment.this.feedbackItems != null)
                        for (ClusterItem item : ReportMapFragment.this.feedbackItems)
                            clusterManager.addItem(item);

                    if (ReportMapFragment.this.cycleItems != null)
                        for (ClusterItem item : ReportMapFragment.this.cycleItems)
                            clusterManager.addItem(item);

                    if (ReportMapFragment.this.failedCallItems != null)
                        for (ClusterItem item : ReportMapFragment.this.failedCallItems)
                            clusterManager.addItem(item);

                    clusterManager.cluster();
                }
            }

            // Listeners get onLoadFinish after a failure too, so each onLoadStart is matched by
            // one finish.
            for (ReportsCallback callback : listeners) {
                callback.onLoadFinish();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            for (ReportsCallback callback : listeners) {
                callback.onLoadStart();
            }
        }
    }

    public ReportMapFragment() {
        // The options go into the fragment arguments, so the map is created without its toolbar
        // and compass.
        GoogleMapOptions options = new GoogleMapOptions();
        options.mapToolbarEnabled(false);
        options.compassEnabled(false);

        Bundle args = new Bundle();
        args.putParcelable("MapOptions", options);
        super.setArguments(args);

        reportHandler = new ReportHandler();
    }

    /**
     * Turns the my-location layer and fused location updates on or off. It does nothing until
     * onMapReady has set the map and onCreateView has found Play services.
     */
    public void setLocationUpdates(boolean state) {
        // Nothing to do without a map or Google Play services
        if (googleMap == null || !playServicesAvailable) {
            return;
        }

        if (locationUpdateRunning == state) {
            return;
        }
        // Activate or deactivate my location
        if (CommonUtils.hasLocationPermission(getActivity().getApplicationContext())) {
            googleMap.setMyLocationEnabled(state);
        } else {
            // Returns without changing locationUpdateRunning, so a later call can try again once
            // permission is granted.
            return;
        }
        // Start or stop tracking the user's location
        if (state) {
            locationClient = new FusedLocationProviderClient(getActivity().getApplicationContext());

            locationCallback = new LocationUpdateCallback(this);

            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for a fix about every 10000 ms, and accepts them as often as every 5000 ms.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            // Callbacks are delivered on the calling thread's looper, which is the main thread
            // when this is called from lifecycle methods.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

        } else {
            // Uses the client and callback saved when updates started. locationUpdateRunning being
            // true means they were set.
            locationClient.removeLocationUpdates(locationCallback);
        }
        locationUpdateRunning = state;
    }

    /**
     * Each library callback reloads only the kind of report it signals, and only while the
     * fragment is attached to an activity.
     */
    public class ReportHandler extends ReportListener {
        @Override
        public void onLogAgentJobReport() {
            if (getActivity() != null)
                new LoadReportsTask(true, false, false).execute();
        }

        @Override
        public void onLogAgentCallReport() {
            if (getActivity() != null)
                new LoadReportsTask(false, false, true).execute();
        }

        @Override
        public void onLogAgentFeedbackReport() {
            if (getActivity() != null)
                new LoadReportsTask(false, true, false).execute();
        }

        @Override
        public void onEventReport(EventReport report) {

        }

        @Override
        public void onNewTaskReport(TaskReport report) {

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onMapReady arrives later and asynchronously, after this view exists.
        getMapAsync(this);
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        reportLoader = new MapReportLoader(getActivity().getApplicationContext());

        // 0 means Google Play services are available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            playServicesAvailable = true;
        }

        return mapView;
    }

    public void reloadReports(boolean cycles, boolean feedback, boolean calls) {
        // playServicesAvailable is set in onCreateView, so calls made before the view exists do
        // nothing.
        if (!playServicesAvailable)
            return;

        if (cycles || feedback || calls) {
            // Registered once, however often the reports are reloaded; onDestroy removes it.
            MelteMex.sharedInstance().removeReportListener(reportHandler);
            MelteMex.sharedInstance().addReportListener(reportHandler);

            // For example, reloadReports(true, false, false) clears feedback and call items, so
            // the task redraws cycles only.
            if (!cycles)
                cycleItems = null;

            if (!feedback)
                feedbackItems = null;

            if (!calls)
                failedCallItems = null;

            AppCompatActivity act = (AppCompatActivity) getActivity();

            // A detached fragment starts no task, but the lists cleared above stay cleared.
            if (act != null)
                new LoadReportsTask(cycles, feedback, calls).execute();
        } else {
            // With every kind off, the map is cleared at once without a load task.
            if (clusterManager != null) {
                clusterManager.clearItems();
                clusterManager.cluster();
            }

            cycleItems = null;
            feedbackItems = null;
            failedCallItems = null;
        }
    }

    @Override
    public void onDestroy() {
        // Stops report callbacks first, so no new load task starts for a fragment being destroyed.
        MelteMex.sharedInstance().removeReportListener(reportHandler);
        if (googleMap != null)
            MelteMex.sharedInstance().releaseMapViewOverlays(googleMap);

        // Clearing the map makes any later setLocationUpdates call return early.
        googleMap = null;

        super.onDestroy();
    }

    /**
     * The cluster manager is built on the first call and rebuilt whenever a new map arrives,
     * keeping the current items. Other calls just restart location updates.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // The map can change identity, so reference equality decides whether the manager must be
        // rebuilt.
        boolean newMap = googleMap != map;
        if (newMap)
            overlayType = null;
        googleMap = map;

        // The manager is rebuilt both on first use and for a new map, since it and its renderer
        // are tied to one GoogleMap.
        if (clusterManager == null || newMap) {
            ClusterManager<ClusterItem> manager = new ClusterManager<>(getActivity(), map);
            clusterManager = manager;
            DefaultClusterRenderer<ClusterItem> renderer = new ClusterRenderer(getActivity(), map, clusterManager);

            // Detach the default renderer and install the custom one
            manager.setRenderer(renderer);

            map.setOnCameraIdleListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);

            // Route cluster events to this fragment
            // This fragment is registered as every listener, so it must keep implementing the four
            // listener interfaces.
            clusterManager.setOnClusterClickListener(this);
            clusterManager.setOnClusterInfoWindowClickListener(this);
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterItemInfoWindowClickListener(this);

            // Switch to the custom clustering algorithm, keeping the existing items
            ReportClusterAlgorithm<ClusterItem> algorithm = new ReportClusterAlgorithm<>();
            clusterManager.setAlgorithm(algorithm);

            // A new manager starts empty, so it is refilled from the lists kept on the fragment.
            if (feedbackItems != null)
                for (ClusterItem item : feedbackItems)
                    clusterManager.addItem(item);

            if (cycleItems != null)
                for (ClusterItem item : cycleItems)
                    clusterManager.addItem(item);

            if (failedCallItems != null)
                for (ClusterItem item : failedCallItems)
                    clusterManager.addItem(item);

            clusterManager.cluster();

            map.setInfoWindowAdapter(new MapInfoWindowAdapter(this));

            MapReadyListener mapListener = new MapReadyListener(this);
            map.setOnMapLoadedCallback(mapListener);
        }

        // Runs on every call; setLocationUpdates returns early if updates are already running.
        setLocationUpdates(true);
    }

    /**
     * A tap on a cluster or a pin hands the reports under it, sorted by kind, to the listeners,
     * which open their details.
     */
    public boolean showReports(Collection<ClusterItem> items) {
        ArrayList<UserFeedbackReport> feedbackReports = new ArrayList<>();
        ArrayList<CallReport> callReports = new ArrayList<>();
        ArrayList<CycleReport> cycleReports = new ArrayList<>();
        // Items of any other type are skipped, so they never reach the listeners.
        for (ClusterItem item : items) {
            if (item instanceof UserFeedbackItem)
                feedbackReports.add(((UserFeedbackItem) item).feedbackReport);
            else if (item instanceof FailedCallItem)
                callReports.add(((FailedCallItem) item).callReport);
            else if (item instanceof CycleReportMarker)
                cycleReports.add(((CycleReportMarker) item).cycleReport);
        }
        for (ReportsCallback callback : listeners) {
            callback.onReportsLoaded(feedbackReports, callReports, cycleReports);
        }
        // Returning true marks the click as handled, which stops the map's default marker
        // behaviour.
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster<ClusterItem> cluster) {
        // The whole cluster's items are sent, each sorted into its kind's list.
        return showReports(cluster.getItems());
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<ClusterItem> cluster) {
        showReports(cluster.getItems());
    }

    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        // A single pin is wrapped so it goes through the same sorting as a cluster.
        return showReports(Collections.singletonList(item));
    }

    @Override
    public void onClusterItemInfoWindowClick(ClusterItem item) {
        showReports(Collections.singletonList(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops updates while the fragment is not visible; onResume starts them again.
        setLocationUpdates(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (playServicesAvailable) {
            setLocationUpdates(true);
        }
    }
}
