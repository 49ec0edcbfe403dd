/*
 * Shows one call report as a header, with the report time and a direction icon, above a fixed
 * three-row list of call direction, duration and result. The report is put in the public field by
 * whoever creates the fragment, or read back from the saved state under the key "call", which
 * onSaveInstanceState writes. onCreateView must run before the list draws rows, because it sets
 * the inflater and column width that the adapter reads. A locate button swaps the main container
 * for a CallMapFragment holding just this report, and it is visible only when a host is set, both
 * coordinates exist and the map services are available.
 */
package app.callresults.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import ch.dorlevan.meltemex.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CallReport;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

/**
 * List fragment to display call detail data.
 */
public class CallDetailFragment extends ListFragment {
    //region Variables
    public LayoutInflater inflater;
    /**
     * The map button's click handler casts this to SpeedTestActivity, so any host assigned here
     * has to be that activity for the button to work.
     */
    public CallDetailHost host;
    public TextView emptyView;
    public TextView titleView;
    public ImageView netTypeView;

    /**
     * Expected to be assigned before the view is built; when it is still null in onCreateView it
     * is taken from the saved state.
     */
    public CallReport callReport;

    /**
     * One sixth of the screen width in pixels, so each row's three columns (1, 2 and 3 widths)
     * fill the screen; for a 1080 px screen that is 180, 360 and 540.
     */
    public int columnWidth;

    public DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    /**
     * Only ever cleared, in onCreateView, when the map services check does not succeed; nothing
     * here sets it back to true.
     */
    public boolean mapEnabled = true;
    //endregion Variables

    public interface CallDetailHost {
    }

    //region onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater_, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater_, container, savedInstanceState);

        View view = inflater_.inflate(R.layout.results_job_detail_fragment, container, false);
        emptyView = (TextView) view.findViewById(R.id.Empty);
        emptyView.setVisibility(View.GONE);

        // Restores the report written by onSaveInstanceState when the fragment is recreated
        // without the field being set again.
        if (callReport == null) {
            callReport = savedInstanceState.getParcelable("call");
        }
        titleView = (TextView) view.findViewById(R.id.Title);
        Long toBeSetDate;
        // The timestamp is a nullable Long, read as epoch milliseconds by Date; a null timestamp
        // shows "-" as the title.
        toBeSetDate = callReport.getTimestamp();
        if (toBeSetDate != null) {
            titleView.setText(dateFormat.format(new Date(toBeSetDate)));
        } else {
            titleView.setText("-");
        }
        netTypeView = (ImageView) view.findViewById(R.id.NetType);
        netTypeView.setImageResource(R.drawable.call_direction_white);

        columnWidth = getResources().getDisplayMetrics().widthPixels / 6;

        // Stored for the adapter, which inflates rows with this field, so it must be set before
        // the list adapter is attached below.
        inflater = inflater_;

        setListAdapter(rowAdapter);

        view.findViewById(R.id.LocateInMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    CallReport report = callReport;
                    // The host is treated as the activity whose fragment manager hosts the main
                    // container.
                    FragmentActivity activity = (SpeedTestActivity) host;
                    if (report != null) {
                        // show the call on a map in the main container
                        ArrayList<CallReport> list = new ArrayList<>();
                        list.add(report);
                        FragmentManager manager = activity.getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        CallMapFragment mapFragment = new CallMapFragment();
                        // The map fragment receives a one-element list, assigned directly to its
                        // field before the transaction commits, so its onMapReady draws a single
                        // marker.
                        mapFragment.reports = list;
                        transaction.replace(R.id.MainContainer, mapFragment, null);
                        // Adding to the back stack lets Back return from the map to this detail
                        // view.
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            }
        });

        // 0 means the map services are available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            mapEnabled = false;
        }
        // The button is shown only if all four conditions hold; a missing latitude or longitude
        // hides it even when a host and the map services are present.
        if (host != null &&
                callReport.getLocation().getLatitude() != null &&
                callReport.getLocation().getLongitude() != null &&
                mapEnabled) {
            view.findViewById(R.id.LocateInMap).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.LocateInMap).setVisibility(View.GONE);
        }
        return view;
    }//onCreateView
    //endregion onCreateView

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same key that onCreateView reads when the field is null.
        outState.putParcelable("call", callReport);
    }

    //region
    public BaseAdapter rowAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // The list always has three rows; with positions 0 to 2 the default branch in getView
            // is not reached.
            return 3;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.results_job_detail_row_fragment, null);
                holder = new RowHolder();
                holder.title = (TextView) convertView.findViewById(R.id.Title);
                holder.image = (ImageView) convertView.findViewById(R.id.Image);
                holder.value = (TextView) convertView.findViewById(R.id.Value);

                // Row widths are set once, when a row is first inflated; recycled rows keep them.
                convertView.findViewById(R.id.ColumnBlank).setLayoutParams(new LinearLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                convertView.findViewById(R.id.ColumnType).setLayoutParams(new LinearLayout.LayoutParams(2 * columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                convertView.findViewById(R.id.Value).setLayoutParams(new LinearLayout.LayoutParams(3 * columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));

                // The holder is kept on the row view so recycled rows skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            switch (position) {
                case 0:
                    holder.title.setText(getString(R.string.call_direction));
                    holder.image.setImageResource(R.drawable.call_direction_grey);
                    // Only Moc counts as outgoing; every other direction, null included, is shown
                    // as incoming.
                    if (callReport.getCallDirection() == Types.CallDirection.Moc) {
                        holder.value.setText(getString(R.string.outgoing));
                    } else {
                        holder.value.setText(getString(R.string.incoming));
                    }
                    break;
                case 1:
                    holder.title.setText(getString(R.string.duration));
                    holder.image.setImageResource(R.drawable.results_time);
                    String durString;
                    int duration;
                    // The value is treated as milliseconds and truncated to whole seconds, then
                    // split into hours, minutes and seconds; 3725000 gives s=3725, then m=62 s=5,
                    // then h=1 m=2, shown as "1h 2m 5s", while 59999 shows "59s".
                    Integer durationObj = callReport.getRetainatibilityDuration();
                    if (durationObj != null) {
                        duration = durationObj.intValue();
                        StringBuilder bld = new StringBuilder();
                        double ms = duration;
                        int s = (int) (ms / 1000);
                        int m = 0;
                        int h = 0;

                        if (s >= 60) {
                            m = s / 60;
                            s = s % 60;
                        }

                        if (m >= 60) {
                            h = m / 60;
                            m = m % 60;
                        }

                        if (h > 0) {
                            bld.append(h);
                            bld.append("h ");
                            bld.append(m);
                            bld.append("m ");
                            bld.append(s);
                            bld.append("s");

                        } else if (m > 0) {
                            bld.append(m);
                            bld.append("m ");
                            bld.append(s);
                            bld.append("s");
                        } else {
                            bld.append(s);
                            bld.append("s");
                        }
                        durString = bld.toString();
                        holder.value.setText(durString);
                    } else {
                        holder.value.setText("-");
                    }

                    break;
                case 2:
                    holder.title.setText(getString(R.string.call_result));
                    holder.image.setImageResource(R.drawable.call_result_grey);
                    // A failed access shows as a failed call regardless of retainability; a good
                    // access then shows success only when retainability is Ok, and a drop
                    // otherwise.
                    if (callReport.getAccessStatus() == Types.CallAccessStatus.Ok) {
                        if (callReport.getRetainabilityStatus() == Types.RetainabilityStatus.Ok) {
                            holder.value.setText(getString(R.string.call_success));
                        } else {
                            holder.value.setText(getString(R.string.call_drop));
                        }
                    } else {
                        holder.value.setText(getString(R.string.call_fail));
                    }
                    break;
                default:
                    holder.title.setText("-");
                    holder.image.setImageDrawable(null);
                    holder.value.setText("-");
            }
            return convertView;
        }

        public final class RowHolder {
            public TextView title;
            public ImageView image;
            public TextView value;
        }

    };
    //endregion

}
