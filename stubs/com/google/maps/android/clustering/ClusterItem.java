/* Stands in for the Google Maps Android utility library 0.5 (com.google.maps.android), whose clusters show on a Google map only: a plain manager that runs the app's own algorithm and renderer on the stand-in map. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
