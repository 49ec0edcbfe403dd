/*
 * Displays call reports as map markers, one per entry in the public reports list, which must be
 * assigned before the map becomes ready. The constructor stores map options disabling compass,
 * tilt and rotate gestures in the arguments under "MapOptions". onCreateView requests the map
 * asynchronously, and onMapReady then enables the my-location layer, installs a
 * MapInfoWindowAdapter and, when reports is set, centers on the first report at zoom 15 and adds
 * the markers. Each marker's title is the report time and its snippet says whether the call
 * succeeded, which the adapter shows in the info window.
 */
package app.callresults.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CallReport;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class CallMapFragment extends SupportMapFragment implements OnMapReadyCallback {
    //region Variables
    public List<CallReport> reports = null;
    public DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

    public GoogleMap map;
    //endregion Variables

    //region constructor
    public CallMapFragment() {
        super();

        GoogleMapOptions mOptions = new GoogleMapOptions();
        mOptions.compassEnabled(false);
        mOptions.tiltGesturesEnabled(false);
        mOptions.rotateGesturesEnabled(false);

        Bundle bundle = new Bundle();
        bundle.putParcelable("MapOptions", mOptions);
        // Arguments are set in the constructor, so they exist before the fragment is added to a
        // transaction.
        super.setArguments(bundle);

    }
    //endregion constructor

    //region overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map is requested before the superclass builds its view; onMapReady runs later, after
        // reports has been assigned by the creator.
        getMapAsync(this);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
    //endregion overrides

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        map.getUiSettings().setMyLocationButtonEnabled(true);

        map.clear();
        map.setMyLocationEnabled(true);
        map.setInfoWindowAdapter(new MapInfoWindowAdapter(this));

        // With reports null the map stays empty apart from the my-location layer.
        if (reports != null && map != null) {
            map.clear();
            if (reports.size() > 0) {
                CallReport row = reports.get(0);
                // The camera moves only when the first report has both coordinates; otherwise
                // markers are added without moving it.
                if (row.getLocation().getLatitude() != null && row.getLocation().getLongitude() != null) {
                    LatLng firstPos = new LatLng(row.getLocation().getLatitude(), row.getLocation().getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(firstPos, 15));// move the camera to the first position
                }
            }

            for (CallReport row : reports) {
                MarkerOptions marker = new MarkerOptions();
                marker.position(new LatLng(row.getLocation().getLatitude(), row.getLocation().getLongitude()));
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_event));
                marker.title(dateFormat.format(new Date(row.getTimestamp())));
                // Only a retainability status of Ok counts as successful here; null or any other
                // status gives the failed label, and the access status is not consulted.
                if (row.getRetainabilityStatus() != null && row.getRetainabilityStatus() == Types.RetainabilityStatus.Ok) {
                    marker.snippet(getString(R.string.successful_call));
                } else {
                    marker.snippet(getString(R.string.failed_call));
                }

                map.addMarker(marker);
            }
        }
    }
}
