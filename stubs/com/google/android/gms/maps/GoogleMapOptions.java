/* Stands in for Google Maps (com.google.android.gms.maps, play-services-maps), whose maps need the Play services app that this build has not: a plain map that keeps the markers, tile overlays and camera it is given. */
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

/** What a map fragment shows beside the map; handed to it in its arguments under "MapOptions". */
public final class GoogleMapOptions implements Parcelable {

    private boolean mZOrderOnTop;
    private boolean mZoomControlsEnabled = true;
    private boolean mMapToolbarEnabled = true;
    private boolean mCompassEnabled = true;
    private boolean mRotateGesturesEnabled = true;
    private boolean mTiltGesturesEnabled = true;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        mZOrderOnTop = zOrderOnTop;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBooleanArray(new boolean[]{mZOrderOnTop, mZoomControlsEnabled, mMapToolbarEnabled, mCompassEnabled,
                mRotateGesturesEnabled, mTiltGesturesEnabled});
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            boolean[] b = new boolean[6];
            in.readBooleanArray(b);
            return new GoogleMapOptions().zOrderOnTop(b[0]).zoomControlsEnabled(b[1]).mapToolbarEnabled(b[2])
                    .compassEnabled(b[3]).rotateGesturesEnabled(b[4]).tiltGesturesEnabled(b[5]);
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
