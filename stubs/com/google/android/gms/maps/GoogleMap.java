/* Stands in for Google Maps (com.google.android.gms.maps, play-services-maps), whose maps need the Play services app that this build has not: a plain map that keeps the markers, tile overlays and camera it is given. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the markers, tile overlays, camera and listeners it is given. It draws nothing; a camera move calls the
 * camera-idle listener back, and a tap on a marker ({@link #tap}) the marker-click listener.
 */
public final class GoogleMap {

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    /** Tile loading; this map loads none. */
    public interface OnMapLoadedCallback {
    }

    private final List<Marker> mMarkers = Collections.synchronizedList(new ArrayList<Marker>());
    private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private InfoWindowAdapter mInfoWindowAdapter;
    private boolean mMyLocationEnabled;
    private OnCameraIdleListener mCameraIdleListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapLoadedCallback mMapLoadedCallback;

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(mMarkers, options);
        mMarkers.add(m);
        return m;
    }

    /** Removes every marker and overlay. */
    public void clear() {
        mMarkers.clear();
        mTileOverlays.clear();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(mTileOverlays, options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.position;
        if (mCameraIdleListener != null) {
            mCameraIdleListener.onCameraIdle();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    /** A tap at a marker's position hands that marker to the marker-click listener; false when nothing took it. */
    public boolean tap(LatLng position) {
        Marker tapped = null;
        synchronized (mMarkers) {
            for (Marker m : mMarkers) {
                if (m.getPosition().equals(position)) {
                    tapped = m;
                }
            }
        }
        return tapped != null && mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(tapped);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
    }
}
