/*
 * Lists user feedback reports, newest first, with date, time, feedback text and category per row.
 * The reports come from newInstance or, after re-creation, from the saved bundle; onCreateView
 * sorts them and attaches the adapter, which reads the fragment's reports, inflater and enabled
 * fields directly. Rows are clickable only when Play services are available and map views are not
 * hidden, and a click passes the report to the host activity if it implements FeedbackRowListener.
 * The empty view is shown whenever the adapter has no rows.
 */
package app.feedback.summary;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackListFragment extends ListFragment {
	
	/**
	 * Stored by onCreateView for getView, so the adapter can only build rows after the view was
	 * created.
	 */
	public LayoutInflater inflater;
	
	public List<UserFeedbackReport> reports;

	public View rootView;
	public TextView emptyView;
	
	/**
	 * Set from the Play services check in onResume; until then it stays true, and rows bound
	 * earlier keep their click state until they are rebound.
	 */
	public boolean enabled = true;
	
	
	// Listener:
	public static interface FeedbackRowListener {
		public void onReportSelected(UserFeedbackReport selected);
	}

	
	// Adapter:
	public BaseAdapter adapter = new BaseAdapter() {
		
		// Predefined views (for performance):
		public final class FeedbackRowViewHolder {

			public ViewGroup rowContainer;

			public TextView dateView;
			public TextView timeView;
			public TextView feedbackView;
			public TextView typeView;
		}


		@Override
		public int getCount() {
			// A null list counts as empty, so the list asks for no rows and getItem is not
			// reached.
			if(FeedbackListFragment.this.reports == null) {
				return 0;
			}
			return FeedbackListFragment.this.reports.size();
		}


		@Override
		public Object getItem(int position) {
			return FeedbackListFragment.this.reports.get(position);
		}


		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids do not follow a report across sorting or
			// reloading.
			return position;
		}
		

		@Override
		public boolean isEnabled(int position) {
			return FeedbackListFragment.this.enabled;
		}


		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			FeedbackRowViewHolder holder;

			if (convertView == null) {

				// Note: convertView can be null, so you have to check that.
				convertView = FeedbackListFragment.this.inflater.inflate(R.layout.feedback_summary_data_row_fragment, null);
				// Rows in an activity that does not implement FeedbackRowListener get the page
				// background color.
				if (FeedbackListFragment.this.getActivity() == null || FeedbackListFragment.this.getActivity() instanceof FeedbackRowListener == false) {
					convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext().getApplicationContext(), R.color.page));
				}

				// Save performance by only looking up the views when we create a new row, and keep them in a ViewHolder
				// for re-use.
				holder = new FeedbackRowViewHolder();
				holder.rowContainer = (ViewGroup) convertView.findViewById(R.id.MainRowContainer);
				holder.dateView = (TextView) convertView.findViewById(R.id.Date);
				holder.timeView = (TextView) convertView.findViewById(R.id.Time);
				holder.feedbackView = (TextView) convertView.findViewById(R.id.Feedback);
				holder.feedbackView.setEllipsize(TextUtils.TruncateAt.END);
				holder.typeView = (TextView) convertView.findViewById(R.id.Type);
				holder.typeView.setEllipsize(TextUtils.TruncateAt.END);

				convertView.setTag(holder);
			}
			else {
				// Re-use the row.
				holder = (FeedbackRowViewHolder) convertView.getTag();
			}

			// A new formatter, with its own date and time formats, is made for each bound row.
			final FeedbackTextFormatter formatter = new FeedbackTextFormatter(FeedbackListFragment.this.reports.get(position), convertView.getContext().getApplicationContext());

			holder.dateView.setText(formatter.dateFormat.format(formatter.report.getTimestamp()));
			holder.timeView.setText(formatter.timeFormat.format(formatter.report.getTimestamp()));

			holder.feedbackView.setText(formatter.getFeedbackText());
			
			// Category:
			TextView categoryView = holder.typeView;

			// Data to display:
			String category = null;
			Resources resources = formatter.context.getResources();
			// Ordinal 0 maps to the telephony label and 1 to the data label; any other ordinal
			// leaves category null, so the type view is cleared.
			int reportCategory = formatter.report.getUserFeedbackCategory().ordinal();
			switch(reportCategory) {
			
				case 0:
					category = resources.getString(R.string.telephony);
					break;
		
				case 1:
					category = resources.getString(R.string.data);
					break;
			}
			categoryView.setText(category);

			// Recycled rows may carry a listener from an earlier binding, so the else branch
			// clears it.
			if(FeedbackListFragment.this.enabled && Settings.getHideAllMapViews() == false) {
				
				holder.rowContainer.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
		
						FragmentActivity activity = FeedbackListFragment.this.getActivity();
						if(activity != null && activity instanceof FeedbackRowListener) {
							((FeedbackRowListener) activity).onReportSelected(formatter.report);
						}
					}
				});
			}
			else {
				holder.rowContainer.setOnClickListener(null);
			}

			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if(FeedbackListFragment.this.emptyView != null) {
				
				// Covers reloads through notifyDataSetChanged, while onResume covers the first
				// display.
				if(this.getCount() == 0) {
					FeedbackListFragment.this.emptyView.setVisibility(View.VISIBLE);
				}
				else {
					FeedbackListFragment.this.emptyView.setVisibility(View.GONE);
				}
			}
		}
	};
	
	
	public static FeedbackListFragment newInstance(List<UserFeedbackReport> reports) {
		FeedbackListFragment fragment =  new FeedbackListFragment();
		fragment.reports = reports;
		return fragment;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if(savedInstanceState != null) {
			// Replaces the list given to newInstance with the saved copy.
			this.reports = savedInstanceState.getParcelableArrayList("feedback_key");
		}
		
		this.inflater = inflater;
		this.rootView = inflater.inflate(R.layout.feedback_summary_list_fragment, container, false);
		
		this.emptyView = (TextView) this.rootView.findViewById(R.id.Empty);
		
		// Sort the reports newest first (if there are any), then show the list adapter.
		if(this.reports != null) {
			// Sorting happens in place, so the list passed to newInstance is reordered too.
			Collections.sort(this.reports, new FeedbackTimestampComparator(this));
		}
		
		this.setListAdapter(this.adapter);
		
		return this.rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		
		if(this.adapter.getCount() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
		}
		else {
			this.emptyView.setVisibility(View.GONE);
		}
		
		// Any result other than SUCCESS disables row clicks through isEnabled and getView.
		this.enabled = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The cast requires reports to be an ArrayList or null.
		bundle.putParcelableArrayList("feedback_key", (ArrayList<? extends Parcelable>) this.reports);
	}
}
