package app.callresults.detail;

import android.view.View;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;

/**
 * Renders the map marker popup from the map_info_window layout, showing the marker's two text
 * values.
 */
public class MapInfoWindowAdapter2 implements d.c.a.b.k.b_2.a_2 {

	public final NetMapFragment fragment;

	public MapInfoWindowAdapter2(NetMapFragment f) {
		fragment = f;
	}

	@Override
	public View d(d.c.a.b.k.l.b_2 marker) {
		View v = fragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);

		TextView tt = (TextView) v.findViewById(R.id.Title);
		tt.setText(marker.b());

		TextView nt = (TextView) v.findViewById(R.id.Snippet);
		nt.setText(marker.a());

		return v;
	}

	@Override
	public View a(d.c.a.b.k.l.b_2 marker) {
		return null;
	}

}
