/*
 * Shows the client's job list and starts the job the user picks. A server listener copies the
 * driver's jobs into the shared, locked `jobs` list, then updates the empty-list text, the
 * one-button panel and the adapter on the handler's thread. `startJob` checks preconditions and
 * runs `PingTask`. `PingTask` pings each distinct host of the job's tasks, records the fastest
 * reply in a `PingLog`, and hands the job to the driver. A loading fragment covers the list while
 * the configuration refreshes and is removed when the refresh ends.
 */
package app.jobs.info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.dialog.ButtonDialogFragment;
import app.dialog.LoadingDialogFragment;
import app.analytics.CommonUtils;
import net.valvitec.IntLimits;
import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;
import ch.dorlevan.meltemex.lib.test.Job;
import ch.dorlevan.meltemex.lib.test.spec.HttpStreamsTask;
import ch.dorlevan.meltemex.lib.test.spec.UdpTask;
import ch.dorlevan.meltemex.lib.util.PingLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import pe.com.claro.qoe.selfcare.R;

public class JobListFragment extends ListFragment {
    /**
     * Hosts already pinged in the current `PingTask` run; it is replaced with an empty set at the
     * start of each run, so a host shared by several tasks of one job is pinged once.
     */
    public static Set<String> pingedHosts;
    public ServerEventListener serverListener;
    /**
     * Copy of the driver's client jobs; every read and write is synchronized on this list, because
     * `onJobListChange` refills it while the adapter and click handlers read it.
     */
    public final LinkedList<Job> jobs = new LinkedList<Job>();
    public LayoutInflater inflater;
    public TextView emptyText;
    public ViewGroup jobListContainer;
    public LoadingDialogFragment statusFragment;
    public Context appContext;
    public JobActionListener jobActionListener;
	public FrameLayout oneButtonPanel;
    /**
     * Rows map one-to-one to `jobs`, but the count is forced to 0 while the client is not
     * registered, so the list then shows its empty text whatever `jobs` holds.
     */
    public BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            int count;
            if (!MelteMex.sharedInstance().getServerConfiguration().isClientRegistered())
                return 0;
            synchronized (jobs) {
                count = jobs.size();
            }
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        // Uses the job's id as the row id, or -1 when the slot holds null.
        public long getItemId(int position) {
            Job job = null;
            synchronized (jobs) {
                job = jobs.get(position);
            }
            return job != null ? job.getJobId() : -1;
        }

        // Reuses the row's `ViewHolder` when a recycled view is passed in, and rebinds the title,
        // tags and click listeners to the job at this position on every call.
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.job_list_row_fragment, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.Title);
                viewHolder.rowContainer = (ViewGroup) convertView.findViewById(R.id.RowContainer);
                viewHolder.info = (ViewGroup) convertView.findViewById(R.id.Info);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The listeners capture the position and read the job again when clicked, so they act
            // on whatever job holds that slot at click time.
            View.OnClickListener rowClick = new View.OnClickListener() {
                public void onClick(View view) {
                    Job job = null;
                    synchronized (jobs) {
                        job = jobs.get(position);
                    }
                    if (job != null)
                        startJob(job);
                }
            };
            View.OnClickListener infoClick = new View.OnClickListener() {
                public void onClick(View view) {
                    Job job = null;
                    synchronized (jobs) {
                        job = jobs.get(position);
                    }
                    if (job == null)
                        return;
                    if (jobActionListener != null)
                        jobActionListener.openJobDetail(job);
                }
            };
            viewHolder.rowContainer.setOnClickListener(rowClick);
            viewHolder.info.setOnClickListener(infoClick);
            Job job = null;
            synchronized (jobs) {
                job = jobs.get(position);
            }
            if (job != null) {
                viewHolder.jobId = job.getJobId();
                viewHolder.title.setText(job.getNickname());
                viewHolder.rowContainer.setTag(viewHolder.jobId);
                viewHolder.info.setTag(viewHolder.jobId);
                // The info view's content description is set to the nickname only when the
                // driver's diagnostic log value is 0.
                if (MelteMex.sharedInstance().getDiagnosticLogs() == 0)
                    viewHolder.info.setContentDescription(job.getNickname());
            }
            return convertView;
        }

        public final class ViewHolder {
            public int jobId;
            public TextView title;
            public ViewGroup rowContainer;
            public ViewGroup info;
        }
    };

    /**
     * Does nothing but show the precondition dialog when a call is in progress and the setting to
     * cancel jobs during calls is on. Otherwise, once `NxUtils.canRunJob` passes, a job without
     * tasks gets an explanatory dialog. A job with tasks starts pinging unless the offline dialog
     * was shown. The analytics event is tracked in both of these cases.
     */
    public final void startJob(Job job) {
        if ((MelteMex.sharedInstance().isCallInCourse() && Settings.getCancelScheduledJobsDuringCallEnabled(appContext))) {
            NxUtils.showPreconditionDialog(getActivity());
        } else if (NxUtils.canRunJob(job, getActivity())) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            final int DEFAULT_TAB_INDEX = SpeedTestActivity.DEFAULT_TAB_INDEX;
			boolean jobIsEmpty = (job.getTaskList() == null ||
                    job.getTaskList().size() == 0);
            if (jobIsEmpty) {
                ButtonDialogFragment buttonDialog = ButtonDialogFragment.createWithButtons(R.string.empty_job_description, R.string.ok, null);
                buttonDialog.show(activity.getSupportFragmentManager(), null);
            }
            if (!jobIsEmpty && !SpeedTestActivity.showOfflineDialogIfNeeded(activity)) {
                PingTask asyncPingTask = new PingTask();
                asyncPingTask.execute(job);
            }
            CommonUtils.trackEvent("Speed test", "Test started");
        }
    }
    /**
     * True only when there is exactly one job and that job is a one-button test.
     */
    private boolean isSingleOneButtonJob() {
        synchronized (jobs) {
            return jobs.size() == 1 && jobs.get(0).isOneButtonTest();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MelteMex driver = MelteMex.sharedInstance();
        serverListener = new ServerEventListener(new Handler());
        driver.addServerCommListener(serverListener);
        // Fills `jobs` and the views at once instead of waiting for the first server change event.
        serverListener.onJobListChange();
        if (driver.isRefreshingConfig())
            showStatusFragment();
        synchronized (jobs) {
            Bundle args = getArguments();
            // The bundle flag asks for an automatic start. It is set back to false before
            // starting, so the same arguments cannot start the job a second time when the fragment
            // is created again.
            if ((args != null && args.getBoolean("ch.dorlevan.meltemex.app.bundle_extras"))
				) {
				args.putBoolean("ch.dorlevan.meltemex.app.bundle_extras", false);
                final int DEFAULT_TAB_INDEX = SpeedTestActivity.DEFAULT_TAB_INDEX;
				boolean singleJob = jobs.size() == 1;
                boolean singleJobIsOneButton = singleJob && jobs.get(0).isOneButtonTest();
                // Auto-start needs exactly one job, which must be a one-button test with at least
                // one task. The previous reports are cleared before it runs.
                boolean oneButtonStarted = singleJob && singleJobIsOneButton && jobs.get(0).getTaskList().size() > 0;
				if (oneButtonStarted) {
					((MelteMexApp) getActivity().getApplication()).jobExecutor.clearReports();
					startJob(jobs.get(0));
				}
			}
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.job_list_fragment, container, false);
        this.inflater = inflater;
        emptyText = (TextView) fragmentView.findViewById(android.R.id.empty);
        jobListContainer = (ViewGroup) fragmentView.findViewById(R.id.JobListContainer);
		oneButtonPanel = (FrameLayout) fragmentView.findViewById(R.id.OneButtonTestPanel);
		// Hidden until `onJobListChange` finds a single one-button job.
		oneButtonPanel.setVisibility(View.GONE);
        ImageView oneButtonImageView = (ImageView) fragmentView.findViewById(R.id.OneButtonTestRotatingImage);

        oneButtonImageView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_circle));

        FrameLayout oneButtonFrameLayout = (FrameLayout) fragmentView.findViewById(R.id.OneButtonTestButton);
        // On press the button switches to its selected background and starts the first job. The
        // touch is left unconsumed when there is no job. Release restores the normal background.
        oneButtonFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FrameLayout oneButtonFrameLayout = (FrameLayout) v;
                    oneButtonFrameLayout.setBackground(getResources().getDrawable(R.drawable.circle_button_selected));
                    Job job = null;
                    synchronized (jobs) {
                        if (jobs != null && jobs.size() > 0)
                            job = jobs.get(0);
                    }
                    if (job != null)
                        startJob(job);
                    else
                        return false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FrameLayout oneButtonFrameLayout = (FrameLayout) v;
                    oneButtonFrameLayout.setBackground(getResources().getDrawable(R.drawable.circle_button));
                    return true;
                }
                return false;
            }
        });
        // sets the list adapter
        setListAdapter(adapter);
        // The loading fragment is built once per view and kept in `statusFragment`, so the show
        // and hide paths work on the same instance. Its button cancels the running configuration
        // refresh.
        String title = getString(R.string.downloading_config);
        String buttonText = getString(R.string.cancel);
        LoadingDialogFragment loadingFragment = new LoadingDialogFragment();
        loadingFragment.title = title;
        loadingFragment.message = buttonText;
        statusFragment = loadingFragment;
        loadingFragment.listener = new View.OnClickListener() {
            public void onClick(View v) {
                MelteMex.sharedInstance().cancelRefreshConfig();
            }
        };
        appContext = getActivity().getApplicationContext();
        return fragmentView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the listener so server events stop touching views that no longer exist.
        MelteMex.sharedInstance().removeServerCommListener(serverListener);
        serverListener = null;
    }

    /**
     * Adds the loading fragment over the list container only if it is not already added and the
     * activity is alive. The child fragment manager is stored on the fragment so
     * `onRefreshingConfigurationEnd` can remove it. Allowing state loss keeps the commit from
     * failing after the state has been saved.
     */
    public final void showStatusFragment() {
        Activity activity = getActivity();
        if (!statusFragment.isAdded() && activity != null && !activity.isFinishing()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            statusFragment.dialogManager = fragmentManager;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // add the status fragment into the list container
            transaction.add(jobListContainer.getId(), statusFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Runs on a background thread between `onPreExecute`, which shows a non-cancelable wait
     * dialog, and `onPostExecute`, which runs the job and dismisses that dialog.
     */
    public class PingTask extends AsyncTask<Job, Void, PingLog> {
        public ProgressDialog progressDialog;
        public Job job;
        protected PingLog doInBackground(Job... params) {
            job = params[0];
            Job j = params[0];
            PingLog pingLog = null;
            pingedHosts = new HashSet<String>();
            pingLog = new PingLog();
            // The best ping starts at the largest int value, so the first host with a lower parsed
            // time becomes the best server.
            pingLog.setBestPing((float) Integer.MAX_VALUE);
            if (j.mustPinghostBeforeExecuting())
                for (int i = 0; i < j.getTaskList().size(); i++) {
                    List<String> hostList = new ArrayList<String>();
                    if (j.getTaskList().get(i).getType() == Types.TaskType.HttpStreams)
                        hostList = ((HttpStreamsTask) j.getTaskList().get(i)).getStreamUrls();
                    if (j.getTaskList().get(i).getType() == Types.TaskType.Udp)
                        hostList.add(((UdpTask) j.getTaskList().get(i)).getHostName());
                    for (String streamUrl : hostList) {
                        // The scheme is removed and the text before the first slash is kept as the
                        // host. A URL with no path therefore keeps its whole remainder.
                        streamUrl = streamUrl.replace("http://", "");
                        streamUrl = streamUrl.replace("https://", "");
                        String host = streamUrl.split("/")[0];
                        if (!pingedHosts.contains(host)) {
                            Process p = null;
                            BufferedReader stdInput = null;
                            String pingTime = IntLimits.maxIntText;
                            try {
                                // Sends one echo request with a 5 second deadline through the
                                // system `ping` binary and reads its whole output.
                                p = Runtime.getRuntime().exec(new String[] {"ping", "-c", "1", "-w", "5", host});
                                stdInput = new BufferedReader(new  InputStreamReader(p.getInputStream()));
                                String resp = "";
                                String s = "";
                                s = stdInput.readLine();
                                while (s != null) {
                                    resp += s+"\n";
                                    s = stdInput.readLine();
                                }
                                p.destroy();
                                // Takes the text after `time=` up to the end of its line and keeps
                                // only digits and dots. For example, a line ending "time=23.4 ms"
                                // yields "23.4". Output without `time=`, or any failure, leaves
                                // the default text.
                                if(resp.contains("time=")) {
                                    pingTime = resp.substring(resp.indexOf("time="));
                                    pingTime = pingTime.substring(0, pingTime.indexOf("\n"));
                                    pingTime = pingTime.replace("time=","").replace("\n","");
                                    pingTime=pingTime.replaceAll("[^\\d.]", "");
                                }
                            } catch (Exception e) {
                                pingTime = IntLimits.maxIntText;
                            }
                            try {
                                Float value = Float.valueOf(pingTime);
                            } catch (Exception ex) {
                            }
                            // Every distinct host is logged with its time text, whether or not it
                            // replied.
                            pingLog.addServer(host);
                            pingLog.addPing(pingTime);
                            if (Float.valueOf(pingTime) < pingLog.getBestPing()) {
                                pingLog.setBestPing(Float.valueOf(pingTime));
                                pingLog.setBestServer(host);
                            }
                            pingedHosts.add(host);
                        }
                    }
                }
            return pingLog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.WAIT_PING_DIALOG_MESSAGE));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override protected void onProgressUpdate(Void... values) { }

        @Override
        protected void onPostExecute(PingLog pingLog) {
            MelteMex nxdriver = MelteMex.sharedInstance();
            // Tasks get their host names from the ping results only when the job asked to ping
            // first, and the job is run either way.
            if (job.mustPinghostBeforeExecuting())
                job.setHostNameForAllTasks(pingLog, job.getNickname());
            nxdriver.run(job);
            progressDialog.dismiss();
        }
    }

    public class ServerEventListener extends ServerCommListener {
        public Handler handler;

        public ServerEventListener(Handler handler) {
            this.handler = handler;
        }

        /**
         * Replaces the local job list with the driver's current jobs, then on the handler's thread
         * picks the empty text and the panel visibility and refreshes the list.
         */
        public void onJobListChange() {
            final MelteMex driver = MelteMex.sharedInstance();
            List<Job> clientJobs = driver.getClientJobs();
            synchronized (jobs) {
                jobs.clear();
                for (Job job : clientJobs)
                    jobs.add(job);
            }
            handler.post(new Runnable() {
                public void run() {
                    // Read through the adapter, so an unregistered client counts as empty even
                    // when jobs exist.
                    int count = adapter.getCount();
                    if (count == 0) {
                        Types.HttpResponse responseCode = driver.getServerConfiguration().getLastServerResponseCode();
                        // An OK response means the server simply has no jobs. An unknown response
                        // means the client is not registered. For any other code, the message gets
                        // a description of the response when that setting is on, or the numeric
                        // code otherwise.
                        if (responseCode == Types.HttpResponse.ResponseOk) {
                            emptyText.setText(appContext.getString(R.string.no_jobs_found));
                        } else if (responseCode == Types.HttpResponse.ResponseUnknown)
                            emptyText.setText(appContext.getString(R.string.client_not_registered));
                        else if (Settings.getShowServerErrorDescription()) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                Context appContext = activity.getApplicationContext();
                                String message = appContext.getString(R.string.client_not_registered);
                                message += appContext.getString(NxUtils.getResponseMessageId(responseCode));
                                emptyText.setText(message);
                            }
                        } else
                            emptyText.setText(String.format(appContext.getString(R.string.client_not_registered_error), responseCode.getValue()));
						oneButtonPanel.setVisibility(View.GONE);
                    } else
						if (count == 1 && isSingleOneButtonJob()){
							oneButtonPanel.setVisibility(View.VISIBLE);
						}
						else
							oneButtonPanel.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        public void onRefreshingConfigurationStart() {
            handler.post(new Runnable() {
                public void run() {
                    showStatusFragment();
                }
            });
        }

        /**
         * Removes the loading fragment through the manager stored by `showStatusFragment`, then
         * clears that reference so a later show stores a fresh one.
         */
        public void onRefreshingConfigurationEnd() {
            handler.post(new Runnable() {
                public void run() {
                    Activity activity = getActivity();
                    if (statusFragment.isAdded() && activity != null && !activity.isFinishing()) {
                        LoadingDialogFragment fragment = statusFragment;
                        FragmentManager fragmentManager = fragment.dialogManager;
                        if (fragmentManager != null) {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            // remove the status fragment
                            transaction.remove(fragment);
                            transaction.commitAllowingStateLoss();
                        }
                        fragment.dialogManager = null;
                    }
                }
            });
        }

        public void onPacketUploadEnd() {
        }

        public void onPacketUploadStart() {
        }
    }

    /**
     * Receives requests from the row's info button to open a job's details. `JobTestFragment` sets
     * it to the hosting activity when that activity implements this interface.
     */
    public static interface JobActionListener {
        public abstract void openJobDetail(Job job);
    }
}
