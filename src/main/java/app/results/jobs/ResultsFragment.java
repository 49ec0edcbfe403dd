/*
 * Shows cycle results as a list with one row per cycle. newInstance stores the reports, the lock
 * flag and the listener; onCreateView restores reports from saved state, sets the adapter and,
 * when reports exist, hands a LoadJobsTask to a LoadingFragment. Its doInBackground builds
 * CycleData rows and its onPostExecute publishes them into the jobs field that the adapter reads.
 * While hidden is set, the list, header and empty view stay gone until showContent reveals them,
 * and tapping a row passes that cycle's report to the listener.
 */
package app.results.jobs;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.ListFragment;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CycleReport;

import java.util.ArrayList;
import java.util.List;

import app.loader.LoadingFragment;
import app.results.ResultsFragment.ResultsListener;

import pe.com.claro.qoe.selfcare.R;

public class ResultsFragment extends ListFragment {

	/**
	 * Loading callback that converts reports to rows in doInBackground and hands the result to the
	 * enclosing fragment in onPostExecute.
	 */
	public class LoadJobsTask implements LoadingFragment.LoadingCallback {

		public List<CycleData> jobs;
		public List<CycleReport> jobReports;
		public Context context;
		
		public LoadJobsTask(List<CycleReport> jobReports, Context context) {
			this.jobReports = jobReports;
			this.context = context;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// buildCycles already contains per-cycle failures, so this catch only guards
				// unexpected errors; jobs then stays null and the fragment shows an empty list.
				jobs = CycleData.buildCycles(jobReports, this.context);
			} catch (Exception ex) {
				Log.e("MelteMex", ex.toString());
			}
			// true is returned even after a failure; onPostExecute ignores the flag and goes by
			// the jobs list instead.
			return true;
		}

		@Override
		public void onPostExecute(Boolean success) {
			ResultsFragment.this.jobs = jobs;
			ResultsFragment.this.adapter.notifyDataSetChanged();
			// The task drops its own reference once the fragment holds the list.
			jobs = null;
			// A locked fragment keeps the empty view hidden even when there are no rows;
			// showContent decides later.
			if(ResultsFragment.this.hidden){
				ResultsFragment.this.emptyView.setVisibility(View.GONE);
			}else{
				if (ResultsFragment.this.jobs == null || ResultsFragment.this.jobs.size() == 0) {
					ResultsFragment.this.emptyView.setVisibility(View.VISIBLE);
				} else {
					ResultsFragment.this.emptyView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public String getMessage() {
			// getString needs the fragment to be attached, otherwise it throws.
			return getString(R.string.retrieving_data);
		}
	}

	public LayoutInflater inflater;
	/**
	 * Raw reports to display; they are saved and restored under "job_key" so that a recreated
	 * fragment can rebuild its rows.
	 */
	public List<CycleReport> reports;
	public ResultsListener listener;
	/**
	 * True while the results are locked; the views stay gone until showContent clears it.
	 */
	public boolean hidden;

	/**
	 * Rows built by LoadJobsTask; null until loading ends, and the adapter counts null as zero
	 * rows.
	 */
	public List<CycleData> jobs = null;
	/**
	 * Text shown when a measurement has no usable value; onActivityCreated replaces it with a
	 * resource string.
	 */
	public String placeholder = "---";

	public View rootView;
	public TextView emptyView;
	public ViewGroup header, listContainer;

	public BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			if (jobs == null) {
				return 0;
			}
			return jobs.size();
		}

		@Override
		public Object getItem(int position) {
			return jobs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Caches row views so findViewById runs once per inflated row; position is overwritten on
		// every bind.
		final class ViewHolder {
			public int position;
			public TextView dateView;
			public TextView timeView;
			public ImageView netTypeView;
			public ImageView netTypeAuxView;
			public TextView latencyView;
			public TextView downView;
			public TextView upView;
			public TextView statusView;
			public ImageView otherView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.results_job_list_data_row_fragment, null);

				holder = new ViewHolder();
				holder.dateView = (TextView) convertView.findViewById(R.id.Date);
				holder.timeView = (TextView) convertView.findViewById(R.id.Time);
				holder.netTypeView = (ImageView) convertView.findViewById(R.id.NetType);
				holder.netTypeAuxView = (ImageView) convertView.findViewById(R.id.NetTypeAux);
				holder.latencyView = (TextView) convertView.findViewById(R.id.Latency);
				holder.downView = (TextView) convertView.findViewById(R.id.Down);
				holder.upView = (TextView) convertView.findViewById(R.id.Up);
				holder.statusView = (TextView) convertView.findViewById(R.id.Status);
				holder.otherView = (ImageView) convertView.findViewById(R.id.Other);
				if (MelteMex.sharedInstance().getDiagnosticLogs()==0) {
					holder.otherView.setContentDescription("AdditionalInfo");
				}
				convertView.setTag(holder);

				// The listener is attached once per inflated view, so it reads the row from the
				// holder's position, which each bind updates, rather than capturing this call's
				// position.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						int row = holder.position;
						if (listener != null) {
							CycleData item = (CycleData) ResultsFragment.this.adapter.getItem(row);
							listener.onJobReport(item.report);
						}
					}

				});

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CycleData data = jobs.get(position);


			holder.dateView.setText(data.date);
			holder.timeView.setText(data.time);

			// With both networks the main icon shows Wi-Fi and the auxiliary icon cellular; with
			// one network the auxiliary icon is hidden; with none, both icons are hidden.
			if (data.hasCellular && data.hasWifi) {
				holder.netTypeView.setImageResource(R.drawable.net_wifi);
				holder.netTypeView.setVisibility(View.VISIBLE);

				holder.netTypeAuxView.setImageResource(R.drawable.net_celular);
				holder.netTypeAuxView.setVisibility(View.VISIBLE);
			} else if (data.hasCellular) {
				holder.netTypeView.setImageResource(R.drawable.net_celular);
				holder.netTypeView.setVisibility(View.VISIBLE);
				holder.netTypeAuxView.setVisibility(View.GONE);
			} else if (data.hasWifi) {
				holder.netTypeView.setImageResource(R.drawable.net_wifi);
				holder.netTypeView.setVisibility(View.VISIBLE);
				holder.netTypeAuxView.setVisibility(View.GONE);
			}else{
				holder.netTypeView.setVisibility(View.GONE);
				holder.netTypeAuxView.setVisibility(View.GONE);
			}

			// Recycled rows still hold the previous cycle's text and icon, so every measurement
			// cell is cleared before the task loop fills it.
			holder.latencyView.setText("");
			holder.downView.setText("");
			holder.upView.setText("");
			holder.otherView.setVisibility(View.INVISIBLE);

			// ok starts true, so a cycle with no tasks shows "Ok"; any task whose connection
			// failed, or whose transfer failed when it is not Ping or Udp, turns the status to
			// "No".
			boolean ok = true;
			for (CycleData.TaskData taskData : data.tasks) {
				// The transfer status does not count for Ping and Udp tasks.
				ok = ok && taskData.connectionStatus == Types.StatusTask.Ok
						&& (taskData.transferStatus == Types.StatusTask.Ok
						|| taskData.type == Types.TaskType.Ping 
						|| taskData.type == Types.TaskType.Udp);
				// Latency shows the average only when at least one repetition succeeded, so 3
				// executed and 3 failed gives the placeholder; with several Ping or Udp tasks, the
				// last one wins.
				if (taskData.type == Types.TaskType.Ping ) {
					if (taskData.executedRepetitions >taskData.failedRepetitions ) {
						holder.latencyView.setText(String.valueOf(taskData.average));
					} else{
						holder.latencyView.setText(placeholder);
					}
				}else if(taskData.type == Types.TaskType.Udp){
					if (taskData.executedRepetitions > taskData.failedRepetitions) {
						holder.latencyView.setText(String.valueOf(taskData.average));
					}else{
						holder.latencyView.setText(placeholder);
					}
				} else if (taskData.type == Types.TaskType.Http || taskData.type == Types.TaskType.HttpStreams) {
					if (taskData.direction == Types.NetDirection.Download) {
						// Sustained throughput is used whenever it was reported; values are
						// divided by 1000 and rounded to whole numbers, so 12345 prints as "12"
						// and 12600 as "13".
						if (taskData.sustainedThroughput >= 0) {
							holder.downView.setText(String.format("%.0f", (float)taskData.sustainedThroughput/ 1000));
						} else if (taskData.executedRepetitions > taskData.failedRepetitions) {
							holder.downView.setText(String.format("%.0f", (float)taskData.average / 1000));
						} else {
							holder.downView.setText(placeholder);
						}
					} else if (taskData.direction == Types.NetDirection.Upload) {
						if (taskData.sustainedThroughput >= 0) {
							holder.upView.setText(String.format("%.0f", (float)taskData.sustainedThroughput/ 1000));
						} else if (taskData.executedRepetitions > taskData.failedRepetitions) {
							holder.upView.setText(String.format("%.0f", (float)taskData.average / 1000));
						} else {
							holder.upView.setText(placeholder);
						}
					}
				}else {
					holder.otherView.setVisibility(View.VISIBLE);
				}
			}
			holder.statusView.setText(ok ? "Ok" : "No");

			// Stored last so that the click listener sees the position this view now shows.
			holder.position = position;
			return convertView;
		}
	};

	public static ResultsFragment newInstance(boolean isLocked, List<CycleReport> jobs, ResultsListener listener) {
		ResultsFragment results = new ResultsFragment();
		results.reports = jobs;
		results.hidden = isLocked;
		results.listener = listener;
		return results;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		placeholder = getString(R.string.result_job_problem);
		// A listener passed to newInstance takes precedence; otherwise the activity is used when
		// it implements ResultsListener.
		if (listener == null && getActivity() instanceof ResultsListener) {
			listener = (ResultsListener) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A recreated fragment loses the fields that newInstance set, so the saved reports take
		// their place.
		if (savedInstanceState != null) {
			reports = savedInstanceState.getParcelableArrayList("job_key");
		}

		rootView = inflater.inflate(R.layout.results_job_list_fragment, container, false);

		emptyView = (TextView) rootView.findViewById(R.id.Empty);

		header = (ViewGroup) rootView.findViewById(R.id.Header);

		listContainer = (ViewGroup) rootView.findViewById(R.id.ListContainer);
		this.inflater = inflater;
		setListAdapter(adapter);

		// Loading starts only for a non-empty list; otherwise jobs stays null and the adapter
		// shows no rows.
		if (reports != null && reports.size() > 0) {
			LoadingFragment.newInstance(getChildFragmentManager(), listContainer, new LoadJobsTask(reports, getActivity())).startTask();
		}
		if (hidden) {
			this.listContainer.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			hidden = true;
		} else {
			this.showContent();
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast requires reports to be an ArrayList of Parcelable objects, or null; any other
		// List type throws ClassCastException here.
		outState.putParcelableArrayList("job_key", (ArrayList<? extends Parcelable>) reports);
	}

	public void showContent() {
		this.listContainer.setVisibility(View.VISIBLE);
		this.header.setVisibility(View.VISIBLE);

		hidden = false;
		// This only shows the empty view; when no rows have loaded yet, it stays visible until
		// onPostExecute hides it once rows arrive.
		if (jobs == null || jobs.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}
}
