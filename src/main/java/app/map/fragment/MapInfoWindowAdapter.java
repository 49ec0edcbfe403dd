package app.map.fragment;

import android.view.View;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Inflates map_info_window on every call of getInfoWindow. The activity comes from the fragment, so the
 * fragment must be attached.
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    public final ReportMapFragment mapFragment;

    public MapInfoWindowAdapter(ReportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View view = mapFragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
        ((TextView)view.findViewById(R.id.Snippet)).setText(marker.getSnippet());
        ((TextView)view.findViewById(R.id.Title)).setText(marker.getTitle());
        return view;
    }
}
