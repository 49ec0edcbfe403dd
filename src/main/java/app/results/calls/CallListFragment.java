/*
 * Lists call reports, one row each with a date, a direction icon and a status icon. The calls
 * field can be set by newInstance, restored from saved state, or replaced directly by the parent's
 * loader. The adapter reads it live on every request, so changes appear after
 * notifyDataSetChanged. The collapsed flag and refreshVisibility decide whether the list, header
 * and empty view are shown. Tapping a row hands that row's report to the listener.
 */
package app.results.calls;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.results.ResultsFragment.ResultsListener;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CallReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class CallListFragment extends ListFragment {

    public boolean collapsed;
    public LayoutInflater inflater;
    public ResultsListener listener;
    public TextView emptyView;
    public ViewGroup header, listContainer;
    /**
     * Null means nothing has been loaded; getCount treats it as zero rows.
     */
    public List<CallReport> calls = null;
    /**
     * Two-line label of month/day over 24-hour time. For example, a call at 14:05 on 3 March shows
     * "03/03" above "14:05".
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd\nHH:mm", Locale.getDefault());
    public BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return calls == null ? 0 : calls.size();
        }

        @Override
        public Object getItem(int index) {
            // Only reached with an index below getCount, so calls is non-null whenever this runs.
            return calls.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View reusableView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A holder is built and a click listener attached only when a row is first inflated.
            // The listener reads the position from the tag at click time, so a recycled row
            // reports the index it currently shows.
            if(reusableView == null) {
                // Uses the inflater saved in onCreateView; the adapter is attached there, so
                // getView cannot run before it is set.
                view = inflater.inflate(R.layout.results_call_list_data_row_fragment, null);
                holder = new ViewHolder();
                holder.dateView      = (TextView)view.findViewById(R.id.Date);
                holder.directionView = (ImageView)view.findViewById(R.id.DirectionImage);
                holder.statusView    = (ImageView)view.findViewById(R.id.StatusImage);
                view.setTag(holder);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ViewHolder holder = (ViewHolder)v.getTag();
                        int position   = holder.position;

                        if(listener != null) {
                            CallReport call = (CallReport)adapter.getItem(position);
                            listener.onCallReport(call);
                        }
                    }
                });
            }
            else {
                view   = reusableView;
                holder = (ViewHolder)view.getTag();
            }

            // Fill Up values
            CallReport call = calls.get(index);
            Long timestamp = call.getTimestamp();
            if(timestamp != null) holder.dateView.setText(dateFormat.format(new Date(timestamp)));
            else                  holder.dateView.setText("-");
            // Any direction other than Moc, including null, shows the incoming icon.
            if(call.getCallDirection() == Types.CallDirection.Moc) holder.directionView.setImageResource(R.drawable.call_direction_outgoing);
            else                                                   holder.directionView.setImageResource(R.drawable.call_direction_incoming);
            // Shows success only when access and retainability are both Ok. For example, Ok/Drop,
            // Ok/null or Fail with anything all show the failure icon.
            if(call.getAccessStatus() == Types.CallAccessStatus.Ok) {
                if(call.getRetainabilityStatus() == Types.RetainabilityStatus.Ok) holder.statusView.setImageResource(R.drawable.call_result_success);
                else                                                              holder.statusView.setImageResource(R.drawable.call_result_failure);
            } else                                                                holder.statusView.setImageResource(R.drawable.call_result_failure);
            // Updated on every bind so the click listener above resolves the right report after
            // recycling.
            holder.position = index;
            return view;
        }

        public final class ViewHolder {
            public int position;
            public TextView dateView;
            public ImageView directionView;
            public ImageView statusView;
        }
    };

    public static CallListFragment newInstance(boolean collapsed, List<CallReport> reports, ResultsListener listener) {
        CallListFragment listFragment = new CallListFragment();
        listFragment.collapsed = collapsed;
        listFragment.calls = reports;
        listFragment.listener = listener;

        return listFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflator, container, savedInstanceState);
        // A restored list replaces whatever list newInstance supplied.
        if(savedInstanceState != null) {
            this.calls = savedInstanceState.getParcelableArrayList("call_key");
        }

        View view = inflator.inflate(R.layout.results_call_list_fragment, container, false);
        this.emptyView  = (TextView)view.findViewById(R.id.Empty);
        this.header     = (ViewGroup)view.findViewById(R.id.Header);
        this.listContainer = (ViewGroup)view.findViewById(R.id.ListContainer);
        this.inflater = inflator;
        this.setListAdapter(this.adapter);
        // A collapsed fragment hides all three views; otherwise refreshVisibility shows the list
        // and also clears collapsed.
        if(this.collapsed) {
            this.listContainer.setVisibility(View.GONE);
            this.header.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.collapsed = true;
        }
        else               refreshVisibility();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the loaded list may be a LinkedList, so it is copied into an ArrayList
        outState.putParcelableArrayList("call_key",
                this.calls == null ? null : (ArrayList<? extends Parcelable>) new ArrayList<CallReport>(this.calls));
    }


    /**
     * Shows the list and header and marks the fragment as expanded. It can turn the empty view on
     * but never turns it off; CallListRefresh hides it once calls arrive.
     */
    public void refreshVisibility() {
        this.listContainer.setVisibility(View.VISIBLE);
        this.header.setVisibility(View.VISIBLE);
        this.collapsed = false;
        if(this.calls == null || this.calls.size() == 0) this.emptyView.setVisibility(View.VISIBLE);

    }

}
