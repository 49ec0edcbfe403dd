/*
 * Shows the results of one test cycle report as a list with one row per task report. Above the
 * list sits a header with a title, a date, network-type icons and a button that asks the host
 * activity to show the report on a map. onCreateView builds the header, sets the adapter and
 * starts a DetailLoadTask through a loading fragment. The task fills the shared TaskReportList
 * model in the background, then refreshes the list and header. The report must already be in the
 * public field, or come back from saved state, before the view is created, because the task is
 * built from it at that point.
 */
package app.callresults.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types.DataTechnology;
import ch.dorlevan.meltemex.lib.Types.NetDirection;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;

import app.loader.LoadingFragment;
import app.loader.LoadingFragment.LoadingCallback;

import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class JobDetailFragment extends ListFragment {

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public final class ViewHolder {
		public TextView titleView;
		public ImageView iconView;
		public TextView valueView;
		public TextView statusView;
	}

	/**
	 * Implemented by the host activity to receive map requests; onAttach takes it only when the
	 * activity implements it.
	 */
	public interface ResultJobDetailListener {
		void showReportOnMap(CycleReport info);
	}

	public class DetailLoadTask implements LoadingCallback {

		public CycleReport report = null;

		public DetailLoadTask(CycleReport report) {
			this.report = report;
		}

		/**
		 * Fills the model from the report in the background. Any exception is only logged and true
		 * is still returned, so onPostExecute gets to run with whatever the model holds at that
		 * point.
		 */
		@Override
		public Boolean doInBackground(Void... params) {
			try {
				model.loadReport(report);
			} catch (Exception e) {
				Log.e("MelteMex", e.toString());
			}

			return true;
		}

		@Override
		public String getMessage() {
			return getString(R.string.retrieving_data);
		}

		/**
		 * Pushes the loaded model into the views: the adapter re-reads taskReports, then the
		 * header text, network icons and map button are updated.
		 */
		@Override
		public void onPostExecute(Boolean result) {

			adapter.notifyDataSetChanged();
			titleView.setText(model.nickName);
			dateView.setText(model.timeText);

			// Wifi alone shows one wifi icon. Wifi with any other technology adds the cellular
			// icon in the aux slot; for example, a list of Wifi and one other entry (size 2) takes
			// that branch. No Wifi but a non-empty list shows the cellular icon, and an empty list
			// clears the main icon.
			List<DataTechnology> dataTechnologies = report.getDataTechnologyList();
			if (dataTechnologies.contains(DataTechnology.Wifi)) {
				if (dataTechnologies.size() == 1) {
					netTypeView.setImageResource(R.drawable.net_wifi);
					netTypeAuxView.setVisibility(View.GONE);
				} else {
					netTypeView.setImageResource(R.drawable.net_wifi);
					netTypeAuxView.setImageResource(R.drawable.net_celular);
					netTypeAuxView.setVisibility(View.VISIBLE);
				}
			} else {
				if (dataTechnologies.size() > 0) {
					netTypeView.setImageResource(R.drawable.net_celular);
					netTypeAuxView.setVisibility(View.GONE);
				} else {
					netTypeView.setImageDrawable(null);
					netTypeAuxView.setVisibility(View.GONE);
				}
			}

			// The map button shows only when all of these hold: a listener exists, a report is
			// present, Play services were found in onCreateView, settings do not hide all map
			// views, and the location has both latitude and longitude. Any one failing condition
			// hides it.
			boolean hide = listener == null
					|| report == null
					|| !mapEnabled
					|| Settings.getHideAllMapViews()
					|| report.getLocation().getLatitude() == null
					|| report.getLocation().getLongitude() == null;
			if (hide) {
				rootView.findViewById(R.id.LocateInMap).setVisibility(View.GONE);
			}
			else {
				rootView.findViewById(R.id.LocateInMap).setVisibility(View.VISIBLE);
			}

		}
	}

	public CycleReport report;
	public LayoutInflater inflater;
	/**
	 * Shared by the background task, which loads into it, and the adapter, which reads taskReports
	 * from it on the main thread.
	 */
	public TaskReportList model = new TaskReportList();
	public TextView titleView;
	public TextView dateView;
	public ImageView netTypeView;
	public ImageView netTypeAuxView;
	public View rootView;
	/**
	 * Pixel width of one of the six column units used to size each row, computed in onCreateView.
	 */
	public int columnWidth;
	public ResultJobDetailListener listener = null;
	/**
	 * Cleared in onCreateView when Play services are unavailable.
	 */
	public boolean mapEnabled = true;
	/**
	 * Placeholder for failed tasks until onActivityCreated swaps in the localized text.
	 */
	public String errorText = "---";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		errorText = getString(R.string.result_job_problem);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The listener is set only when the activity implements the interface. Otherwise it
			// stays null, which keeps the map button hidden and makes clicks do nothing.
			if (activity instanceof ResultJobDetailListener)
				listener = (ResultJobDetailListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(e.getMessage() + ". Listener must be a ResultJobDetailListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.results_job_detail_fragment, container, false);

		dateView = (TextView) rootView.findViewById(R.id.JobDate);
		dateView.setText("");

		titleView = (TextView) rootView.findViewById(R.id.Title);
		titleView.setText("");

		netTypeView = (ImageView) rootView.findViewById(R.id.NetType);
		netTypeView.setImageDrawable(null);

		netTypeAuxView = (ImageView) rootView.findViewById(R.id.NetTypeAux);
		netTypeAuxView.setImageDrawable(null);

		// On recreation the report comes back from the bundle written in onSaveInstanceState,
		// replacing any value set before.
		if (savedInstanceState != null)
			report = savedInstanceState.getParcelable("report_key");

		// each column unit is one sixth of the screen width
		DisplayMetrics size = getResources().getDisplayMetrics();
		// A 1080-pixel-wide screen gives 180, so rows get columns of 180, 360 and 540 pixels,
		// adding up to the full width.
		columnWidth = size.widthPixels / 6;

		// Kept for the adapter, which inflates new rows with it.
		this.inflater = inflater;
		setListAdapter(adapter);

		rootView.findViewById(R.id.LocateInMap).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				if (JobDetailFragment.this.listener != null)
					JobDetailFragment.this.listener.showReportOnMap(report);
			}

		});
		// Starts hidden; onPostExecute decides the final visibility once the report is loaded.
		rootView.findViewById(R.id.LocateInMap).setVisibility(View.GONE);
		if (MelteMex.sharedInstance().getDiagnosticLogs() == 0)
			rootView.findViewById(R.id.LocateInMap).setContentDescription("LocateInMap");

		// Without Play services no map can be shown, so mapEnabled keeps the button hidden in
		// onPostExecute.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
			mapEnabled = false;
		}

		DetailLoadTask task = new DetailLoadTask(report);

		ViewGroup detailListContainer = (ViewGroup) rootView.findViewById(R.id.DetailListContainer);

		// Hands the task to a loading fragment tied to the list container; the list and header
		// change only when the task's onPostExecute runs.
		LoadingFragment lFrag = LoadingFragment.newInstance(getChildFragmentManager(), detailListContainer, task);
		lFrag.startTask();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Pairs with the read in onCreateView under the same key.
		savedInstanceState.putParcelable("report_key", report);
	}

	/**
	 * Reads rows straight from model.taskReports, so it shows whatever the model holds and must be
	 * told with notifyDataSetChanged once loading ends.
	 */
	public BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return model.taskReports.size();
		}

		@Override
		public Object getItem(int position) {
			return model.taskReports.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// New rows get columns one, two and three units wide, so the six units span the
			// screen. Recycled rows keep those widths and their holder.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.results_job_detail_row_fragment, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.Title);
				holder.iconView = (ImageView) convertView.findViewById(R.id.Image);
				holder.valueView = (TextView) convertView.findViewById(R.id.Value);
				holder.statusView = (TextView) convertView.findViewById(R.id.Status);

				View blankColumn = convertView.findViewById(R.id.ColumnBlank);
				blankColumn.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));

				View typeColumn = convertView.findViewById(R.id.ColumnType);
				typeColumn.setLayoutParams(new LinearLayout.LayoutParams(columnWidth * 2, LinearLayout.LayoutParams.MATCH_PARENT));

				View valueColumn = convertView.findViewById(R.id.ColumnValue);
				valueColumn.setLayoutParams(new LinearLayout.LayoutParams(columnWidth * 3, LinearLayout.LayoutParams.WRAP_CONTENT));

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			TaskReport tr = model.taskReports.get(position);

			// Styles and status text are reset on every bind. The call cases restyle the value
			// view and several cases leave the status unset, so a recycled row would otherwise
			// keep the previous row's look.
			holder.titleView.setTextAppearance(getActivity(), R.style.Heading_4);
			holder.valueView.setTextAppearance(getActivity(), R.style.Heading_3up);
			holder.statusView.setTextAppearance(getActivity(), R.style.Heading_5down);
			holder.statusView.setText("");

			// Branches on the position of the task type in its enum, so reordering that enum's
			// constants changes which branch a row takes. Each branch shows a value only when
			// executed repetitions exceed failed ones; for example, 3 executed with 3 failed shows
			// errorText.
			switch (tr.getType().ordinal()) {
				case 1:
					if (tr.getTransferStatus() != null) {
						String statusText = String.format("con: %d - trans: %s", tr.getConnectionStatus().toInt(), tr.getTransferStatus().toInt());
						holder.statusView.setText(statusText);
					} else {
						String statusText = String.format("con: %d", tr.getConnectionStatus().toInt());
						holder.statusView.setText(statusText);
					}
					if (tr.getNetDirection() == NetDirection.Download) {
						holder.titleView.setText(getString(R.string.ftp_download));
						holder.iconView.setImageResource(R.drawable.results_ftp_download);
					} else {
						holder.titleView.setText(getString(R.string.ftp_upload));
						holder.iconView.setImageResource(R.drawable.results_ftp_upload);
					}
					// The average is divided by 1000 before formatting, so 2500 becomes 2.5 in the
					// kbps format.
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) holder.valueView.setText(String.format(getString(R.string.kbps_format), tr.getAverage().intValue() / 1000f));
					else holder.valueView.setText(errorText);
					break;

				case 2:
				case 3:
					if (tr.getTransferStatus() != null) {
						String statusText = String.format("con: %d - trans: %s", tr.getConnectionStatus().toInt(), tr.getTransferStatus().toInt());
						holder.statusView.setText(statusText);
					} else {
						String statusText = String.format("con: %d", tr.getConnectionStatus().toInt());
						holder.statusView.setText(statusText);
					}
					if (tr.getNetDirection() == NetDirection.Download) {
						holder.titleView.setText(getString(R.string.download));
						holder.iconView.setImageResource(R.drawable.results_download);
					} else {
						holder.titleView.setText(getString(R.string.upload));
						holder.iconView.setImageResource(R.drawable.results_upload);
					}
					// A non-negative sustained throughput wins over the average. A null or
					// negative one falls back to the average, then to errorText.
					if (tr.getSustainedThroughput() != null && tr.getSustainedThroughput().intValue() >= 0) {
						holder.valueView.setText(String.format(getString(R.string.kbps_format), tr.getSustainedThroughput().intValue() / 1000f));
					} else if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) holder.valueView.setText(String.format(getString(R.string.kbps_format), tr.getAverage().intValue() / 1000f));
					else holder.valueView.setText(errorText);
					break;

				case 4:
					holder.statusView.setText(String.format("access: %d", tr.getConnectionStatus().toInt()));
					holder.titleView.setText(getString(R.string.latency));
					holder.iconView.setImageResource(R.drawable.results_latency);
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) holder.valueView.setText(tr.getAverage() + " " + getString(R.string.ms));
					else holder.valueView.setText(errorText);
					break;

				case 5:
					if (tr.getTransferStatus() != null) {
						String statusText = String.format("con: %d - trans: %s", tr.getConnectionStatus().toInt(), tr.getTransferStatus().toInt());
						holder.statusView.setText(statusText);
					} else {
						String statusText = String.format("con: %d", tr.getConnectionStatus().toInt());
						holder.statusView.setText(statusText);
					}
					holder.titleView.setText(getString(R.string.web));
					holder.iconView.setImageResource(R.drawable.results_web);
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) holder.valueView.setText(String.format(getString(R.string.sec_format), tr.getTransferDuration().intValue() / 1000f));
					else holder.valueView.setText(errorText);
					break;

				case 6:
					holder.titleView.setText(getString(R.string.call_task_moc));
					holder.iconView.setImageDrawable(null);
					holder.titleView.setTextSize(13);
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) {
						// Shows failed accessibility and failed retainability counts out of the
						// configured repetitions on two lines, for example 1/5 and 0/5.
						holder.valueView.setText(getString(R.string.failed_calls_access) + tr.getFailedAccessibility() + "/" + tr.getNumberOfRepetitions() + "\n"
								+ getString(R.string.failed_calls_retainable) + tr.getFailedRetainability() + "/" + tr.getNumberOfRepetitions());
						holder.valueView.setTextAppearance(getActivity(), R.style.Heading_5);
					}
					else holder.valueView.setText(errorText);
					break;

				case 7:
					holder.titleView.setText(getString(R.string.call_task_mtc));
					holder.iconView.setImageDrawable(null);
					holder.titleView.setTextSize(13);
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) {
						holder.valueView.setText(getString(R.string.failed_calls_access) + tr.getFailedAccessibility() + "/" + tr.getNumberOfRepetitions() + "\n"
								+ getString(R.string.failed_calls_retainable) + tr.getFailedRetainability() + "/" + tr.getNumberOfRepetitions());
						holder.valueView.setTextAppearance(getActivity(), R.style.Heading_5);
					}
					else holder.valueView.setText(errorText);
					break;

				case 8:
					if (tr.getTransferStatus() != null) {
						String statusText = String.format("con: %d - trans: %s", tr.getConnectionStatus().toInt(), tr.getTransferStatus().toInt());
						holder.statusView.setText(statusText);
					} else {
						String statusText = String.format("con: %d", tr.getConnectionStatus().toInt());
						holder.statusView.setText(statusText);
					}
					holder.titleView.setText(getString(R.string.video_buffering_time));
					holder.iconView.setImageResource(R.drawable.results_video_startup);
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) holder.valueView.setText(String.format(getString(R.string.sec_format), tr.getAverage().intValue() / 1000f));
					else holder.valueView.setText(errorText);
					break;

				case 9:
					holder.titleView.setText(getString(R.string.sms_task));
					holder.iconView.setImageResource(R.drawable.results_web);
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) holder.valueView.setText(String.format(getString(R.string.msec_format), tr.getAverage()));
					else holder.valueView.setText(errorText);
					break;

				case 10:
					holder.statusView.setText(String.format("access: %d", tr.getConnectionStatus().toInt()));
					holder.titleView.setText(getString(R.string.latency));
					holder.iconView.setImageResource(R.drawable.results_latency);
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) holder.valueView.setText(tr.getAverage() + " " + getString(R.string.ms));
					else holder.valueView.setText(errorText);
					break;

				default:
					holder.titleView.setText(getString(R.string.other));
					holder.iconView.setImageResource(R.drawable.results_web);
					// Unmatched types show the scaled average with two decimals in the default
					// locale, so 1234 gives 1.23.
					if (tr.getExecutedRepetitions() > tr.getFailedRepetitions()) holder.valueView.setText(String.format("%.2f", tr.getAverage().intValue() / 1000f));
					else holder.valueView.setText(errorText);
					break;
			}

			return convertView;

		}
	};

}
