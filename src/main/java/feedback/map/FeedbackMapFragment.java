/*
 * Displays a single feedback report as a marker on a Google map. The constructor fixes short date
 * and time formats for the default locale. It also stores map options in the fragment's arguments
 * that turn off the compass and the tilt and rotate gestures. onCreateView requests the map
 * asynchronously. onMapReady then places the marker, centres the camera on it and installs
 * MapInfoWindowAdapter, so the marker's info window shows its title and snippet in a custom
 * layout.
 */
package feedback.map;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;


import java.text.DateFormat;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

/**
 * Shows one feedback report as a marker. report is read only inside onMapReady, so it must be set
 * before onMapReady runs.
 */
public class FeedbackMapFragment extends SupportMapFragment
        implements OnMapReadyCallback
{

    /**
     * When null, the map is shown with no marker.
     */
    public UserFeedbackReport report = null;
    /**
     * Set only once onMapReady has been called.
     */
    public GoogleMap map;
    public DateFormat dateFormat;
    public DateFormat timeFormat;

    public FeedbackMapFragment()
    {
        super();

        // Used for the marker title; both follow the device locale as it is at construction time.
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        GoogleMapOptions mOptions = new GoogleMapOptions();
        mOptions.compassEnabled(false);
        mOptions.tiltGesturesEnabled(false);
        mOptions.rotateGesturesEnabled(false);

        Bundle mapBundle = new Bundle();
        mapBundle.putParcelable("MapOptions", mOptions);
        // Done in the constructor so the options are in place before the fragment is added
        // anywhere.
        super.setArguments(mapBundle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Registers this fragment as the callback; onMapReady is called once the map is available,
        // possibly after this method returns.
        getMapAsync(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        this.map = map;
        this.map.clear();
        // Markers then use MapInfoWindowAdapter for their info window, which reads the title and
        // snippet set below.
        this.map.setInfoWindowAdapter(new MapInfoWindowAdapter(this));

        // Show the point if already set
        if (this.map != null)
        {
            this.map.clear();
            if (report != null)
            {
                // Add report marker
                final Context context = this.getActivity().getApplicationContext();
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

                // Latitude and longitude are boxed values that may be null; a report missing
                // either gets no marker, and the camera is not moved.
                if (report.getLocation().getLatitude() != null && report.getLocation().getLongitude() != null)
                {
                    MarkerOptions markerOptions = new MarkerOptions();
                    LatLng latLng = new LatLng(report.getLocation().getLatitude(), report.getLocation().getLongitude());
                    markerOptions.position(latLng);
                    // Zoom level 15 gives a close view centred on the report's position.
                    this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_feedback));
                    // The title is the short date, a space, then the short time, both in the
                    // device locale.
                    markerOptions.title(dateFormat.format(report.getTimestamp()) + " " + timeFormat.format(report.getTimestamp()));
                    String event = null;
                    Resources r = context.getResources();
                    // The snippet text is picked by the type's position in its enum, so positions
                    // 0 to 7 must stay in the order of these strings; any other position leaves
                    // the snippet null.
                    switch (report.getUserFeedbackType().ordinal())
                    {
                        case 0:
                            event = r.getString(R.string.drop_call);
                            break;
                        case 1:
                            event = r.getString(R.string.echo_in_call);
                            break;
                        case 2:
                            event = r.getString(R.string.impossible_to_hear_call);
                            break;
                        case 3:
                            event = r.getString(R.string.impossible_to_call);
                            break;
                        case 4:
                            event = r.getString(R.string.slow_connection);
                            break;
                        case 5:
                            event = r.getString(R.string.impossible_to_connect);
                            break;
                        case 6:
                            event = r.getString(R.string.data_connection_dropped);
                            break;
                        case 7:
                            event = r.getString(R.string.bad_video_quality);
                            break;
                        default:
                            break;
                    }
                    markerOptions.snippet(event);
                    this.map.addMarker(markerOptions);
                }
            }
        }
    }

    /**
     * Overridden to ignore show and hide changes; the marker is set up only in onMapReady.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {

    }


}
