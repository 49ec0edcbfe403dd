/*
 * Supplies a custom info window for markers on a FeedbackMapFragment, filling the map_info_window
 * layout with the marker's title and snippet.
 */
package feedback.map;

import android.view.View;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{

    public final FeedbackMapFragment fragment;

    public MapInfoWindowAdapter(FeedbackMapFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        // Not used for these markers, because getInfoWindow always returns a view.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        // Needs the fragment to be attached to an activity to get its inflater; no parent is given
        // because the map draws the returned view itself.
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
        TextView date = (TextView) view.findViewById(R.id.Title);
        date.setText(marker.getTitle());

        TextView event = (TextView)view.findViewById(R.id.Snippet);
        event.setText(marker.getSnippet());

        return view;

    }

}
