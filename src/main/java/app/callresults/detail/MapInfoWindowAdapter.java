/*
 * Supplies the info window drawn when a marker on a CallMapFragment map is tapped, inflating
 * map_info_window and copying in the marker's title and snippet. Because getInfoWindow returns a
 * view, the map uses it as the whole window and does not call getInfoContents.
 */
package app.callresults.detail;

import android.view.View;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final CallMapFragment fragment;

    public MapInfoWindowAdapter(CallMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflates through the fragment's activity, so the fragment must be attached when a window
        // is shown.
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);

        final Marker click_marker = marker;

        TextView title = (TextView) view.findViewById(R.id.Title);

        title.setText(click_marker.getTitle());

        TextView snippet = (TextView) view.findViewById(R.id.Snippet);

        snippet.setText(click_marker.getSnippet());

        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {

        return null;
    }
}
