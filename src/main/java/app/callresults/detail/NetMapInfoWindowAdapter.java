/*
 * Supplies the whole window for map markers by inflating a layout and filling its title and
 * snippet from the marker. Because getInfoWindow always returns a view, getInfoContents just
 * returns null.
 */
package app.callresults.detail;

import android.view.View;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class NetMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	public final NetMapFragment fragment;

	public NetMapInfoWindowAdapter(NetMapFragment f) {
		fragment = f;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Needs the fragment to be attached, since the inflater comes from its activity.
		View v = fragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);

		TextView tt = (TextView) v.findViewById(R.id.Title);
		tt.setText(marker.getTitle());

		TextView nt = (TextView) v.findViewById(R.id.Snippet);
		nt.setText(marker.getSnippet());

		return v;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

}
