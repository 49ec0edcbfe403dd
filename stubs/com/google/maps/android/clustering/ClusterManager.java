/* Stands in for the Google Maps Android utility library 0.5 (com.google.maps.android), whose clusters show on a Google map only: a plain manager that runs the app's own algorithm and renderer on the stand-in map. */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the items; {@link #cluster()} groups them with the algorithm at the map's zoom and hands the clusters to
 * the renderer. It clusters again when the map's camera comes to rest, and hands a tap on a marker to the cluster
 * or item click listener.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {

        boolean onClusterClick(Cluster<T> cluster);
    }

    /** Info-window taps; the stand-in map shows no info windows. */
    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {

        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {

        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {

        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap mMap;
    private final ReadWriteLock mAlgorithmLock = new ReentrantReadWriteLock();
    private Algorithm<T> mAlgorithm;
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterInfoWindowClickListener<T> mOnClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> mOnClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
    }

    /** Takes the items of the algorithm in use, then clusters with the new one. */
    public void setAlgorithm(Algorithm<T> algorithm) {
        mAlgorithmLock.writeLock().lock();
        try {
            if (mAlgorithm != null) {
                algorithm.addItems(mAlgorithm.getItems());
            }
            mAlgorithm = algorithm;
        } finally {
            mAlgorithmLock.writeLock().unlock();
        }
        cluster();
    }

    /** Takes the markers of the renderer in use off the map. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        if (mRenderer != null) {
            mRenderer.onClustersChanged(null);
        }
        mRenderer = renderer;
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        mOnClusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        mOnClusterItemInfoWindowClickListener = listener;
    }

    public void addItem(T item) {
        mAlgorithmLock.writeLock().lock();
        try {
            mAlgorithm.addItem(item);
        } finally {
            mAlgorithmLock.writeLock().unlock();
        }
    }

    public void clearItems() {
        mAlgorithmLock.writeLock().lock();
        try {
            mAlgorithm.clearItems();
        } finally {
            mAlgorithmLock.writeLock().unlock();
        }
    }

    public void cluster() {
        if (mAlgorithm == null || mRenderer == null) {
            return;
        }
        Set<? extends Cluster<T>> clusters;
        mAlgorithmLock.readLock().lock();
        try {
            clusters = mAlgorithm.getClusters(mMap.getCameraPosition().zoom);
        } finally {
            mAlgorithmLock.readLock().unlock();
        }
        mRenderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mRenderer == null) {
            return false;
        }
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        T item = mRenderer.getClusterItem(marker);
        return item != null && mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
    }
}
