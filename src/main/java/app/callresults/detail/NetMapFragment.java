/*
 * Plots measurement cycles as markers on a Google map, one marker per cycle report that has a
 * location, with a tooltip of averaged task results. The constructor fixes the map options,
 * onCreateView requests the map and keeps the container, onMapReady stores the map, and each
 * onResume starts a LoadingFragment that runs MapDataTask. The task's doInBackground sums counters
 * from cycleReports into the shared results list, and its onPostExecute turns those sums into
 * averages and draws them. cycleReports must be set before onResume for markers to appear, and
 * nothing is drawn if the map is not ready when loading ends.
 */
package app.callresults.detail;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.loader.LoadingFragment;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;


import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class NetMapFragment extends SupportMapFragment implements OnMapReadyCallback
{
	public GoogleMap map;
	public ViewGroup container;

	/**
	 * Input for MapDataTask; while null, doInBackground leaves results as it was and still reports
	 * success.
	 */
	public List<CycleReport> cycleReports = null;
	/**
	 * Rebuilt on each doInBackground pass that has reports; onPostExecute divides its sums in
	 * place, so after drawing it holds averages.
	 */
	public List<TaskStats> results;
	/**
	 * Short date and time in the locale current when the fragment is built; used for marker
	 * titles.
	 */
	public DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

	@Override
	public void onMapReady(GoogleMap map)
	{
		this.map = map;
		// Clearing here drops any markers from an earlier map before the loading task draws new
		// ones.
		map.getUiSettings().setMyLocationButtonEnabled(true);
		this.map.clear();
		this.map.setMyLocationEnabled(true);
		this.map.setInfoWindowAdapter(new NetMapInfoWindowAdapter(this));
		this.map.setMyLocationEnabled(true);
	}

	/**
	 * Inner class, so both callbacks read and write the fragment's cycleReports, results and map
	 * directly.
	 */
	public class MapDataTask implements LoadingFragment.LoadingCallback
	{
		@Override
		public String getMessage()
		{
			return getString(R.string.retrieving_data);
		}

		@Override
		public Boolean doInBackground(Void... v)
		{
			if (cycleReports != null)
			{
				results = new ArrayList<TaskStats>();

				for (CycleReport report : cycleReports)
				{
					// A location without coordinates is skipped, so results can be shorter than
					// cycleReports.
					Double dLat = report.getLocation().getLatitude();
					Double dLong = report.getLocation().getLongitude();

					if (dLat != null && dLong != null)
					{
						TaskStats stats = new TaskStats();

						// Coordinates are stored as ints scaled by 1,000,000 and truncated:
						// 47.3769123 becomes 47376912 and is read back as 47.376912. Valid
						// latitudes and longitudes stay below 180,000,000 and fit in an int.
						stats.pingMin = (int) (dLat * 1000000d);
						stats.bytesIn = (int) (dLong * 1000000d);
						stats.startTime = report.getTimestamp();

						// The task type is only set if the cycle report holds a single task report.
						List<TaskReport> tasks = report.getTaskReportList();

						// With zero or several task reports, taskType keeps whatever TaskStats
						// starts with; a null type later gives the all-tasks-failed subtitle.
						int n = tasks.size();
						if (n == 1)
						{
							stats.taskType = tasks.get(0).getType();
						}

						// Walks the task list from last to first; the order does not change any
						// sum.
						while (--n >= 0)
						{
							TaskReport task = tasks.get(n);

							try
							{
								// Cases are ordinals of Types.TaskType.
								switch (task.getType().ordinal())
								{
									case 4:
									{
										accumulatePing(task, stats);
										break;
									}

									case 1:
									{
										accumulateThroughput(task, stats);
										break;
									}

									case 2:
									case 3:
									{
										accumulateHttp(task, stats);
										break;
									}

									case 5:
									{
										// Transfer durations are summed for averaging; mnc counts
										// every task of this type, bandwidth only those with a
										// positive duration. Durations 1200 and 1800 give 3000/2 =
										// 1500, shown as 1.5.
										Integer i = task.getTransferDuration();

										if (i != null && i > 0)
										{
											stats.throughput += i;
											stats.bandwidth++;
										}

										stats.mnc++;
										break;
									}

									case 6:
									case 7:
									{
										// Failed access and failed retain counts are summed, and
										// executed repetitions go into drops as the denominator
										// shown after each slash.
										if (task.getFailedAccessibility() != null)
										{
											stats.successes += task.getFailedAccessibility();
										}

										if (task.getFailedRetainability() != null)
										{
											stats.attempts += task.getFailedRetainability();
										}

										stats.drops += task.getExecutedRepetitions();
										break;
									}

									case 8:
									{
										Integer i = task.getAverage();

										if (i != null && i >= 0)
										{
											stats.level += i;

											// ratio, the divisor for level, counts only tasks with
											// a successful repetition; failures counts every task
											// of this type and decides whether a video line is
											// shown.
											if (task.getSuccessfulRepetitions() > 0)
											{
												stats.ratio++;
											}
										}

										stats.failures++;
										break;
									}

									case 9:
									{
										Integer i = task.getAverage();

										if (i != null && i >= 0)
										{
											stats.index += i;

											if (task.getSuccessfulRepetitions() > 0)
											{
												stats.samples++;
											}
										}

										stats.quality++;
										break;
									}

									case 10:
									{
										accumulateSecondaryPing(task, stats);
										break;
									}

									default:
										break;
								}

								// Runs only when the switch completed, so a task that throws adds
								// nothing here.
								stats.errors += task.getExecutedRepetitions();
								stats.retries += task.getFailedRepetitions();
							}
							catch (NullPointerException e)
							{
								Log.e("MelteMex", e.toString());
							}
						}

						results.add(stats);
					}
				}
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean result)
		{
			// The Boolean result is not read; without a map or results nothing is drawn.
			if (map != null && results != null)
			{
				map.clear();
	
				int n = results.size();
	
				if (n > 0)
				{
					// The camera centers on the first result at street-level zoom 15.
					TaskStats stats = results.get(0);
					LatLng home = new LatLng(stats.pingMin / 1000000d, stats.bytesIn / 1000000d);
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(home, 15.0f));
				}
	
				for (TaskStats stats : results)
				{
					LatLng pos = new LatLng(stats.pingMin / 1000000d, stats.bytesIn / 1000000d);
					MarkerOptions mo = new MarkerOptions();
					mo.position(pos);
					mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_event));
					mo.title(dateFormatter.format(new Date(stats.startTime)));
	
					String subtitle = null;
	
					// Ping subtitles append the failed repetition count; the subtitle is replaced
					// whenever the tooltip below is non-empty.
					if (stats.taskType != null)
					{
						// Cases are ordinals of Types.TaskType.
						switch (stats.taskType.ordinal())
						{
							case 4:
								subtitle = getString(R.string.ping_subtitle) + stats.sinr;
								break;
							case 10:
								subtitle = getString(R.string.ping_subtitle) + stats.sequence;
								break;
							case 1:
								subtitle = getString(R.string.ftp_subtitle);
								break;
							case 2:
							case 3:
								subtitle = getString(R.string.http_subtitle);
								break;
							case 6:
							case 7:
								subtitle = getString(R.string.call_subtitle);
								break;
							case 5:
								subtitle = getString(R.string.webbrowsing_subtitle);
								break;
							case 8:
								subtitle = getString(R.string.video_streaming_subtitle);
								break;
							case 9:
								subtitle = getString(R.string.sms_subtitle);
								break;
							default:
								break;
						}
					}
					else
					{
						subtitle = getString(R.string.all_tasks_failed);
					}
	
					// Turn the accumulated sums into averages.
					if (stats.pingMax > 0)
					{
						// Each division runs only when its count is positive, avoiding division by
						// zero. Download averages 2000 and 4000 give downloadKbps 6000, jitter 2,
						// and 3000 after this step.
						stats.packetLoss /= stats.pingMax;
					}
	
					if (stats.jitter > 0)
					{
						stats.downloadKbps /= stats.jitter;
					}
	
					if (stats.latency > 0)
					{
						stats.rsrp /= stats.latency;
					}
	
					if (stats.signal > 0)
					{
						stats.rsrq /= stats.signal;
					}
	
					if (stats.lac > 0)
					{
						stats.mcc /= stats.lac;
					}
	
					if (stats.bandwidth > 0)
					{
						stats.throughput /= stats.bandwidth;
					}
	
					if (stats.ratio > 0)
					{
						stats.level /= stats.ratio;
					}
	
					if (stats.samples > 0)
					{
						stats.index /= stats.samples;
					}
	
					if (stats.channel > 0)
					{
						stats.carrier /= stats.channel;
					}
	
					StringBuilder sbTooltip = new StringBuilder();
	
					// Add FTP statistics, if any.
					if (stats.pingAvg > 0 && (stats.jitter > 0 || stats.pingMax > 0))
					{
						// Shown only when at least one direction had a positive average; both
						// values are divided by 1000 for display, with download first and upload
						// second.
						sbTooltip.append(String.format(getString(R.string.ftp_avg), stats.downloadKbps / 1000, stats.packetLoss / 1000));
					}
	
					// Add HTTP statistics, if any.
					if (stats.uploadKbps > 0)
					{
						if (sbTooltip.length() > 0)
						{
							sbTooltip.append("\n");
						}
	
						// Same order as the FTP line: rsrq holds the download average, rsrp the
						// upload one.
						if (stats.signal > 0 || stats.latency > 0)
						{
							sbTooltip.append(String.format(getString(R.string.http_avg), stats.rsrq / 1000, stats.rsrp / 1000));
						}
					}
	
					// Add ping statistics.
					if (stats.cellId > 0)
					{
						if (sbTooltip.length() > 0)
						{
							sbTooltip.append("\n");
						}
	
						// Average ping time, then the number of failed ping repetitions.
						sbTooltip.append(String.format(getString(R.string.ping_avg), stats.mcc, stats.sinr));
					}
	
					// Add webbrowsing statistics, if any.
					if (stats.mnc > 0)
					{
						if (sbTooltip.length() > 0)
						{
							sbTooltip.append("\n");
						}
	
						if (stats.bandwidth > 0)
						{
							sbTooltip.append(String.format(getString(R.string.webbrowsing_avg), stats.throughput / 1000f));
						}
					}
	
					// Add call access info.
					if (stats.drops > 0)
					{
						if (sbTooltip.length() > 0)
						{
							sbTooltip.append("\n");
						}
	
						// Renders as failed-access/executed and failed-retain/executed, both over
						// the same drops count.
						sbTooltip.append(getString(R.string.failed_calls_access));
						sbTooltip.append(stats.successes);
						sbTooltip.append("/");
						sbTooltip.append(stats.drops);
						sbTooltip.append("\n");
						sbTooltip.append(getString(R.string.failed_calls_retainable));
						sbTooltip.append(stats.attempts);
						sbTooltip.append("/");
						sbTooltip.append(stats.drops);
					}
	
					// Add video streaming statistics, if any.
					if (stats.failures > 0)
					{
						if (sbTooltip.length() > 0)
						{
							sbTooltip.append("\n");
						}
	
						if (stats.ratio > 0)
						{
							sbTooltip.append(String.format(getString(R.string.video_streaming_avg), stats.level / 1000d));
						}
					}
	
					// Add messaging statistics, if any.
					if (stats.quality > 0)
					{
						if (sbTooltip.length() > 0)
						{
							sbTooltip.append("\n");
						}
	
						if (stats.samples > 0)
						{
							sbTooltip.append(String.format(getString(R.string.sms_avg), stats.index));
						}
					}
	
					// Add the second ping statistics.
					if (stats.region > 0)
					{
						if (sbTooltip.length() > 0)
						{
							sbTooltip.append("\n");
						}
	
						sbTooltip.append(String.format(getString(R.string.ping_avg), stats.carrier, stats.sequence));
					}
	
					// Any tooltip text overrides the task-type subtitle.
					if (sbTooltip.length() > 0)
					{
						subtitle = sbTooltip.toString();
					}
	
					mo.snippet(subtitle);
					map.addMarker(mo);
				}
			}
		}
	}

	/**
	 * Averages of upload tasks go to packetLoss with count pingMax, others to downloadKbps with
	 * count jitter; pingAvg counts every call, including tasks without a positive average.
	 */
	public final void accumulateThroughput(TaskReport task, TaskStats stats)
	{
		Integer kbps = task.getAverage();
		if (kbps != null && kbps > 0)
		{
			if (task.getNetDirection() == Types.NetDirection.Upload)
			{
				stats.packetLoss += kbps;
				stats.pingMax++;
			}
			else
			{
				stats.downloadKbps += kbps;
				stats.jitter++;
			}
		}

		stats.pingAvg++;
	}

	/**
	 * Same split as accumulateThroughput: upload into rsrp and latency, other directions into rsrq
	 * and signal, with uploadKbps counting every call.
	 */
	public final void accumulateHttp(TaskReport task, TaskStats stats)
	{
		Integer kbps = task.getAverage();
		if (kbps != null && kbps > 0)
		{
			if (task.getNetDirection() == Types.NetDirection.Upload)
			{
				stats.rsrp += kbps;
				stats.latency++;
			}
			else
			{
				stats.rsrq += kbps;
				stats.signal++;
			}
		}

		stats.uploadKbps++;
	}

	/**
	 * Sums positive averages into mcc with count lac, and totals executed and failed repetitions
	 * into cellId and sinr.
	 */
	public final void accumulatePing(TaskReport task, TaskStats stats)
	{
		Integer i = task.getAverage();
		if (i != null && i > 0)
		{
			stats.mcc += i;
			stats.lac++;
		}

		stats.cellId += task.getExecutedRepetitions();
		stats.sinr += task.getFailedRepetitions();
	}

	/**
	 * Mirrors accumulatePing into a separate set of fields, so the two ping types are averaged and
	 * shown apart.
	 */
	public final void accumulateSecondaryPing(TaskReport task, TaskStats stats)
	{
		Integer i = task.getAverage();
		if (i != null && i > 0)
		{
			stats.carrier += i;
			stats.channel++;
		}

		stats.region += task.getExecutedRepetitions();
		stats.sequence += task.getFailedRepetitions();
	}

	public NetMapFragment()
	{
		super();

		// Compass, tilt and rotate are turned off, and the options are passed to the base map
		// fragment through its arguments.
		GoogleMapOptions mapOptions = new GoogleMapOptions();
		mapOptions.compassEnabled(false);
		mapOptions.tiltGesturesEnabled(false);
		mapOptions.rotateGesturesEnabled(false);

		Bundle arguments = new Bundle();
		arguments.putParcelable("MapOptions", mapOptions);
		super.setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Requested before the view exists; onMapReady arrives later and may come after the
		// loading task ends.
		getMapAsync(this);

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Kept so onResume can hand it to LoadingFragment.
		this.container = container;
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Every resume starts a fresh task, so results are rebuilt from the current cycleReports
		// each time the fragment returns.
		LoadingFragment.newInstance(getActivity().getSupportFragmentManager(), container, new MapDataTask()).startTask();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
	}
}
