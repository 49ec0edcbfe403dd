package feedback.map;

import android.view.View;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;

/**
 * Popup view for a marker: the marker's two text values go into the Title and Snippet views.
 */
public class MapInfoWindowAdapter implements d.c.a.b.k.b_2.a_2
{

    public final FeedbackMapFragment fragment;

    public MapInfoWindowAdapter(FeedbackMapFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public View a(d.c.a.b.k.l.b_2 marker)
    {
        return null;
    }

    @Override
    public View d(d.c.a.b.k.l.b_2 marker)
    {
        // Needs the fragment attached to an activity when this runs.
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
        TextView date = (TextView) view.findViewById(R.id.Title);
        date.setText(marker.b());

        TextView event = (TextView)view.findViewById(R.id.Snippet);
        event.setText(marker.a());

        return view;

    }

}
