package app.callresults.detail;

import android.view.View;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;

public class MapInfoWindowAdapter implements d.c.a.b.k.b_2.a_2 {
    public final CallMapFragment fragment;

    public MapInfoWindowAdapter(CallMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View d(d.c.a.b.k.l.b_2 marker) {
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);

        final d.c.a.b.k.l.b_2 click_marker = marker;

        TextView title = (TextView) view.findViewById(R.id.Title);

        title.setText(click_marker.b());

        TextView snippet = (TextView) view.findViewById(R.id.Snippet);

        snippet.setText(click_marker.a());

        return view;
    }

    @Override
    public View a(d.c.a.b.k.l.b_2 marker) {

        return null;
    }
}
