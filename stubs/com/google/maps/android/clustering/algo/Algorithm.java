/* Stands in for the Google Maps Android utility library 0.5 (com.google.maps.android), whose clusters show on a Google map only: a plain manager that runs the app's own algorithm and renderer on the stand-in map. */
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

/** Groups items into clusters for a zoom level. */
public interface Algorithm<T extends ClusterItem> {

    void addItem(T item);

    void addItems(Collection<T> items);

    void clearItems();

    Collection<T> getItems();

    Set<? extends Cluster<T>> getClusters(double zoom);
}
