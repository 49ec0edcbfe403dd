package app.callresults.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CallReport;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class CallMapFragment extends d.c.a.b.k.i implements d.c.a.b.k.d_2 {
    //region Variables
    public List<CallReport> reports = null;
    public DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

    public d.c.a.b.k.b_2 map;
    //endregion Variables

    //region constructor
    public CallMapFragment() {
        super();

        GoogleMapOptions mOptions = new GoogleMapOptions();
        mOptions.Y(false);
        mOptions.b0(false);
        mOptions.a0(false);

        // The options go into the fragment arguments under "MapOptions" from the constructor, so
        // they are in place before the map view is created.
        Bundle bundle = new Bundle();
        bundle.putParcelable("MapOptions", mOptions);
        super.setArguments(bundle);

    }
    //endregion constructor

    //region overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        k(this);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
    //endregion overrides

    @Override
    public void f(d.c.a.b.k.b_2 googleMap) {
        this.map = googleMap;

        map.d().a(true);

        map.b();
        map.g(true);
        // The adapter is installed before any marker is added.
        map.f(new MapInfoWindowAdapter(this));

        if (reports != null && map != null) {
            map.b();
            if (reports.size() > 0) {
                // The camera moves to zoom 15 on the first report only, and only when it has both
                // coordinates.
                CallReport row = reports.get(0);
                if (row.getLocation().getLatitude() != null && row.getLocation().getLongitude() != null) {
                    LatLng firstPos = new LatLng(row.getLocation().getLatitude(), row.getLocation().getLongitude());
                    map.e(d.c.a.b.f.l.n.a_2.n(firstPos, 15));// move the camera to the first position
                }
            }

            for (CallReport row : reports) {
                MarkerOptions marker = new MarkerOptions();
                marker.Y(new LatLng(row.getLocation().getLatitude(), row.getLocation().getLongitude()));
                marker.d_4 = d.c.a.b.f.l.n.a_2.i(R.drawable.map_event);
                // Marker text is the formatted call time. The outcome reads as successful only for
                // RetainabilityStatus.Ok; null or any other status counts as failed.
                marker.b = dateFormat.format(new Date(row.getTimestamp()));
                if (row.getRetainabilityStatus() != null && row.getRetainabilityStatus() == Types.RetainabilityStatus.Ok) {
                    marker.c = getString(R.string.successful_call);
                } else {
                    marker.c = getString(R.string.failed_call);
                }

                map.a(marker);
            }
        }
    }
}
