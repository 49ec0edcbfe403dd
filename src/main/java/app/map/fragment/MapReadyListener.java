/*
 * Keeps a reference to the ReportMapFragment it was built with, to handle the map-loaded callback.
 */
package app.map.fragment;

import com.google.android.gms.maps.GoogleMap;

public class MapReadyListener implements GoogleMap.OnMapLoadedCallback {

    public final ReportMapFragment mapFragment;

    public MapReadyListener(ReportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

}
