package app.map.fragment;

import android.view.View;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;

/**
 * Inflates map_info_window on every call of d. The activity comes from the fragment, so the
 * fragment must be attached.
 */
public class MapInfoWindowAdapter implements d.c.a.b.k.b_2.a_2 {

    public final ReportMapFragment mapFragment;

    public MapInfoWindowAdapter(ReportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public View a(d.c.a.b.k.l.b_2 marker) {
        return null;
    }

    @Override
    public View d(d.c.a.b.k.l.b_2 marker) {
        View view = mapFragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
        ((TextView)view.findViewById(R.id.Snippet)).setText(marker.a());
        ((TextView)view.findViewById(R.id.Title)).setText(marker.b());
        return view;
    }
}
