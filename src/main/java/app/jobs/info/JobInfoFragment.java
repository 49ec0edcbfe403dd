/*
 * Shows the details of one job picked by numeric id: its name, optional header rows, and one
 * collapsible section per task. JobInfoFragment finds the job in
 * MelteMex.sharedInstance().getClientJobs() once its activity is created. It then uses a single
 * child transaction to add InfoRowFragment label/value rows to the header panel and one
 * TaskInfoFragment per task to the info container. Each TaskInfoFragment picks a title and a set
 * of rows based on the task's TaskType, and builds them into a container that starts hidden. The
 * Settings.getShowExtraJobInfo() flag gates both the extra header rows and whether a tap on a task
 * header can reveal its rows.
 */
package app.jobs.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types.NetDirection;
import ch.dorlevan.meltemex.lib.Types.TaskType;
import ch.dorlevan.meltemex.lib.test.Job;
import ch.dorlevan.meltemex.lib.test.spec.BrowsingTask;
import ch.dorlevan.meltemex.lib.test.spec.FtpTask;
import ch.dorlevan.meltemex.lib.test.spec.HttpStreamsTask;
import ch.dorlevan.meltemex.lib.test.spec.HttpTask;
import ch.dorlevan.meltemex.lib.test.spec.MOCallTask;
import ch.dorlevan.meltemex.lib.test.spec.MTCallTask;
import ch.dorlevan.meltemex.lib.test.spec.PingTask;
import ch.dorlevan.meltemex.lib.test.spec.SmsTask;
import ch.dorlevan.meltemex.lib.test.spec.Task;
import ch.dorlevan.meltemex.lib.test.spec.UdpTask;
import ch.dorlevan.meltemex.lib.test.spec.VideoStreamingTask;

import java.util.List;

import pe.com.claro.qoe.selfcare.R;

/**
 * The host must assign jobId before the fragment reaches onActivityCreated. The job lookup unboxes
 * it, and onSaveInstanceState writes it as a primitive int.
 */
public class JobInfoFragment extends Fragment{
	/**
	 * On recreation this is restored from the "JOB_ID" key in onCreateView. That runs before
	 * onActivityCreated, so the lookup uses the restored id.
	 */
	public Integer jobId;
	/**
	 * Stays null when no client job has the id. In that case only the inflated layout is shown.
	 */
	public Job job;
	
	/**
	 * Each row field, and taskList below, also marks its rows as already added. A repeated
	 * onActivityCreated on the same instance therefore adds no duplicates.
	 */
	public InfoRowFragment timeoutRow;
	public InfoRowFragment cyclesRow;
	public InfoRowFragment cyclesBetweenRow;
	public InfoRowFragment triggerRow;
	public List<Task> taskList;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Linear scan that keeps the first job with a matching id. Later duplicates are ignored.
		for (Job tmpJob : MelteMex.sharedInstance().getClientJobs()){
			// Compares intValue() on both sides, because == on two Integer objects would compare
			// references rather than numbers.
			if (tmpJob.getJobId().intValue() == jobId.intValue()){
				job = tmpJob;
				break;
			}
		}
		
		// An unknown id leaves the header title and every row unset, and no transaction is begun.
		if (job == null){
			return;
		}
		
		String jobTitle = job.getNickname();
		((TextView) getView().findViewById(R.id.JobHeaderTitle)).setText(jobTitle);
		
		// All header rows and task sections below are queued on one child transaction and shown
		// together by the single commit at the end.
		FragmentManager childFragmentManager = getChildFragmentManager();
		FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
		
		// With the setting off, none of the four header rows are created. The task sections are
		// still added.
		if (Settings.getShowExtraJobInfo()){
			if (timeoutRow == null){
				// The timeout is shown with the short-seconds label. For example, a timeout of 30
				// renders as "30" followed by that label.
				timeoutRow = InfoRowFragment.createRow(getString(R.string.job_timeout), job.getJobTimeout() + " " + getString(R.string.seconds_short));
				childFragmentTransaction.add(R.id.JobHeaderPanel, timeoutRow);
			}
			if (cyclesRow == null){
				// A null cycle count or gap between cycles renders as "-" instead of the text
				// "null".
				cyclesRow = InfoRowFragment.createRow(getString(R.string.test_cycles), (job.getNumberOfCycles() != null) ? String.valueOf(job.getNumberOfCycles()) : "-");
				childFragmentTransaction.add(R.id.JobHeaderPanel, cyclesRow);
			}
			if (cyclesBetweenRow == null){
				cyclesBetweenRow = InfoRowFragment.createRow(getString(R.string.time_between_cycles), (job.getTimeBetweenCycles() != null) ? job.getTimeBetweenCycles() + " " + getString(R.string.seconds_short) : "-");
				childFragmentTransaction.add(R.id.JobHeaderPanel, cyclesBetweenRow);
			}
			if (triggerRow == null){
				triggerRow = InfoRowFragment.createRow(getString(R.string.trigger), job.getTrigger());
				childFragmentTransaction.add(R.id.JobHeaderPanel, triggerRow);
			}
		}
		
		// Tasks are added in list order, so the on-screen sections follow getTaskList() order. An
		// empty list adds no sections.
		if (taskList == null){
			taskList = job.getTaskList();
			for (Task task : taskList){
				// The task is handed over through a public field rather than arguments, so it must
				// be set before the transaction commits.
				TaskInfoFragment taskFragment = new TaskInfoFragment();
				taskFragment.task = task;
				childFragmentTransaction.add(R.id.InfoContainer, taskFragment);
			}
		}
		
		// Commits even when the setting is off and taskList was already set, so the transaction
		// may hold nothing.
		childFragmentTransaction.commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    
	    // Only a recreated fragment has a bundle. On first creation jobId keeps whatever the host
	    // assigned.
	    if (savedInstanceState != null){
	    	jobId = savedInstanceState.getInt("JOB_ID");
	    }
	    
		View rootView = inflater.inflate(R.layout.job_info_fragment, container, false);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Unboxing requires jobId to be non-null at save time.
	    savedInstanceState.putInt("JOB_ID", jobId);
	}
	
      /**
       * One collapsible task section: a header with a title and expand arrow, above a container of
       * label/value rows built from the task.
       */
      public static class TaskInfoFragment extends Fragment{

      /**
       * Read only in onCreateView, so it must be assigned before the view is created. When null,
       * no rows are added and the title is left as inflated.
       */
      public Task task;

      /**
       * Kept as fields so the click listener can toggle the container and arrow after onCreateView
       * returns.
       */
      public View rootView;
      public ViewGroup taskContainer;
      public ImageView expandButton;

      // true while the task rows are hidden
      public boolean expanded = true;

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

         // Reinflated on every onCreateView call, so rows are rebuilt from task each time the view
         // is created.
         rootView = inflater.inflate(R.layout.job_info_header_fragment, container, false);

         taskContainer = (ViewGroup) rootView.findViewById(R.id.TaskContainer);
         // Starts hidden to match the initial value of expanded.
         taskContainer.setVisibility(View.GONE);

         FragmentManager childFragmentManager = getChildFragmentManager();
         FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();

         // Every non-null task gets the three common rows first. The type-specific rows then
         // follow in the order they are added below.
         if (task != null) {
            childFragmentTransaction.add(R.id.TaskContainer,
                    InfoRowFragment.createRow(getString(R.string.repetitions),
                            String.valueOf(task.getNumberOfRepetitions())));

            childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment.createRow(
                    getString(R.string.time_between_repetitions), task.getTimeBetweenRepetitions() + " "
                            + getString(R.string.seconds_short)));

            childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment
                    .createRow(getString(R.string.timeout), task.getTimeout() + " " + getString(R.string.seconds_short)));

            // Each branch casts task to the class that matches its TaskType. The type value is
            // relied on to agree with the runtime class, or the cast throws ClassCastException.
            if (task.getType() == TaskType.Ping) {

               // A non-null HS GET URL switches the title to the HS ping variant. The same URL is
               // also shown as its own row further down.
               if (((PingTask) task).getHSGetUrl() != null) {
                  ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.hs_ping_task));
               } else {
                  ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.ping_task));
               }

               PingTask pingTask = (PingTask) task;

               if (pingTask.getHostName() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.hostname), pingTask.getHostName()));
               }

               if (pingTask.getPacketSize() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment.createRow(
                          getString(R.string.packet_size), pingTask.getPacketSize() + " " + getString(R.string.bytes)));
               }

               if (pingTask.getHSGetUrl() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment
                          .createRow(getString(R.string.hs_ping_http_get_url), pingTask.getHSGetUrl()));
               }

            } else if (task.getType() == TaskType.Http || task.getType() == TaskType.HttpStreams) {

               // The HttpStreamsTask check comes before HttpTask, so an object matching both gets
               // the streams title. Any non-Download direction, including Upload, picks the PUT
               // title.
               if (task instanceof HttpStreamsTask) {
                  if (((HttpStreamsTask) task).getNetDirection() == NetDirection.Download) {
                     ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.http_streams_get_task));
                  } else {
                     ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.http_streams_put_task));
                  }
               } else if (task instanceof HttpTask) {
                  if (((HttpTask) task).getNetDirection() == NetDirection.Download) {
                     ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.http_get_task));
                  } else {
                     ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.http_put_task));
                  }
               }

               // The same precedence decides which rows are built. Any Http or HttpStreams task
               // that is not an HttpStreamsTask is cast to HttpTask.
               if (task instanceof HttpStreamsTask) {

                  HttpStreamsTask httpStreamsTask = (HttpStreamsTask) task;

                  StringBuilder streamsString = new StringBuilder();
                  // Joins the stream URLs with a trailing space after each one. For example, "a"
                  // and "b" become "a b ". The list must be non-null.
                  for (String url : httpStreamsTask.getStreamUrls()) {
                     streamsString.append(url).append(" ");
                  }

                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.hostname), streamsString.toString()));

                  // Left out when the minimum connection count is null.
                  if (httpStreamsTask.getMinimumConnections() != null) {
                     childFragmentTransaction.add(R.id.TaskContainer,
                             InfoRowFragment.createRow(getString(R.string.http_streams_minimum_connections),
                                     String.valueOf(httpStreamsTask.getMinimumConnections())));
                  }
               } else {

                  HttpTask httpTask = (HttpTask) task;

                  if (httpTask.getUrl() != null) {
                     childFragmentTransaction.add(R.id.TaskContainer,
                             InfoRowFragment.createRow(getString(R.string.http_streams_alias), httpTask.getUrl()));
                  }

                  // The file size row appears only for a non-positive time limit with a positive
                  // size. For example, limit 0 and size 1000 gives "1000 bytes", while limit 10
                  // gives the transfer time row instead. A null limit shows neither row.
                  if (httpTask.getTimeLimit() != null && httpTask.getTimeLimit() <= 0 && httpTask.getFileSize() != null
                          && httpTask.getFileSize() > 0) {
                     childFragmentTransaction.add(R.id.TaskContainer,
                             InfoRowFragment.createRow(getString(R.string.file_size), httpTask.getFileSize() + " bytes"));
                  }

                  StringBuilder direction = new StringBuilder();
                  // Upload maps to "PUT" and Download to "GET". Any other direction leaves the
                  // builder empty, so the Direction row shows blank text.
                  switch (httpTask.getNetDirection()) {
                     case Upload:
                        direction.append("PUT");
                        break;
                     case Download:
                        direction.append("GET");
                        break;
                  }
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.direction), direction.toString()));

                  if (httpTask.getTimeLimit() != null && httpTask.getTimeLimit() > 0) {
                     childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment.createRow(
                             getString(R.string.transfer_time), httpTask.getTimeLimit() + " " + getString(R.string.seconds_short)));
                  }

                  // The window size uses the seconds label and appears only when it is positive.
                  if (httpTask.getWindowSize() != null && httpTask.getWindowSize() > 0) {
                     childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment.createRow(
                             getString(R.string.sustained_window), httpTask.getWindowSize() + " " + getString(R.string.seconds_short)));
                  }

               }

            } else if (task.getType() == TaskType.Ftp) {
               // Any direction other than Download gets the upload title.
               if (((FtpTask) task).getNetDirection() == NetDirection.Download) {
                  ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.ftp_down_task));
               } else {
                  ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.ftp_up_task));
               }

               FtpTask ftpTask = (FtpTask) task;

               // Hostname, path and file name rows are always added, even when a value is null.
               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.hostname), ftpTask.getHostName()));

               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.path), ftpTask.getFilePath()));

               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.file_name), ftpTask.getFileName()));

               // A null or non-positive size hides the row. A size of 2048 shows as "2048 bytes".
               if (ftpTask.getFileSize() != null && ftpTask.getFileSize() > 0) {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.file_size), ftpTask.getFileSize() + " bytes"));
               }

               if (ftpTask.getLoginName() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.login), ftpTask.getLoginName()));
               }

               // Always shows the fixed mask "****". The task's password is never read here.
               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.password), "****"));

               StringBuilder direction = new StringBuilder();
               // This maps to the lowercase words "download" and "upload", unlike the PUT/GET
               // wording used for HTTP. Any other value gives an empty row.
               switch (ftpTask.getNetDirection()) {
                  case Download:
                     direction.append("download");
                     break;
                  case Upload:
                     direction.append("upload");
                     break;
               }
               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.direction), direction.toString()));

               // Always adds exactly one passive row, with the yes or no string.
               if (ftpTask.isPassive()) {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.passive_ftp), getString(R.string.yes)));
               } else {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.passive_ftp), getString(R.string.no)));
               }

            } else if (task.getType() == TaskType.Browsing) {

               ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.web_browsing));

               // Browsing adds a single URL row, with no null check.
               BrowsingTask browsingTask = (BrowsingTask) task;

               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.url), browsingTask.getUrl()));

            } else if (task.getType() == TaskType.VideoStreaming) {

               ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.video_streaming));

               VideoStreamingTask videoTask = (VideoStreamingTask) task;

               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.video_id), videoTask.getVideoID()));

               // Calls toString() directly, so the length must be non-null. It is shown with the
               // seconds label.
               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.video_length),
                               videoTask.getLength().toString() + " " + getString(R.string.seconds_short)));

            } else if (task.getType() == TaskType.MocCall) {

               ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.call_task_moc));

               MOCallTask callTask = (MOCallTask) task;

               // Each call field gets a row only when it is non-null. If all three are null, only
               // the common rows remain.
               if (callTask.getPhoneNumber() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment
                          .createRow(getString(R.string.called_number), callTask.getPhoneNumber()));
               }

               if (callTask.getCallTimeSeconds() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment
                          .createRow(getString(R.string.call_duration), callTask.getCallTimeSeconds() + " " + getString(R.string.seconds_short)));
               }

               if (callTask.getMaxAccessibilityTimeout() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment.createRow(getString(R.string.max_access_timeout),
                          callTask.getMaxAccessibilityTimeout() + " " + getString(R.string.seconds_short)));
               }

            } else if (task.getType() == TaskType.MtcCall) {

               ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.call_task_mtc));

               MTCallTask callTask = (MTCallTask) task;

               StringBuilder numberList = new StringBuilder();
               // Same trailing-space join as the stream URLs. The incoming number list must be
               // non-null.
               for (String number : callTask.getIncomingPhoneNumbers()) {
                  numberList.append(number).append(" ");
               }

               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.calling_number_list), numberList.toString()));

               if (callTask.getCallTimeSeconds() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment
                          .createRow(getString(R.string.call_duration), callTask.getCallTimeSeconds() + " " + getString(R.string.seconds_short)));
               }

               if (callTask.getMaxAccessibilityTimeout() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment.createRow(getString(R.string.max_access_timeout),
                          callTask.getMaxAccessibilityTimeout() + " " + getString(R.string.seconds_short)));
               }

            } else if (task.getType() == TaskType.Udp) {

               ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.udp_task));

               // Every UDP field is optional and gets a row only when present.
               UdpTask udpTask = (UdpTask) task;

               if (udpTask.getHostName() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.hostname), udpTask.getHostName()));
               }

               if (udpTask.getPort() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.port), udpTask.getPort().toString()));
               }

               if (udpTask.getmNumPackets() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.num_packets), udpTask.getmNumPackets().toString()));
               }

               if (udpTask.getPacketSize() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment.createRow(
                          getString(R.string.packet_size), udpTask.getPacketSize() + " " + getString(R.string.bytes)));
               }

               if (udpTask.getPacketTimeout() != null) {
                  // Packet timeout and interval use the milliseconds label, unlike the seconds
                  // label used by the other durations.
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment
                          .createRow(getString(R.string.packet_timeout), udpTask.getPacketTimeout().toString() + " " + getString(R.string.ms)));
               }

               if (udpTask.getPacketInterval() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer, InfoRowFragment
                          .createRow(getString(R.string.packet_interval), udpTask.getPacketInterval().toString() + " " + getString(R.string.ms)));
               }

            } else if (task.getType() == TaskType.SmsA) {

               ((TextView) rootView.findViewById(R.id.Title)).setText(getString(R.string.sms_task));

               SmsTask smsTask = (SmsTask) task;

               // Destination and body rows are always added, while the SMSC row needs a non-null
               // number. Task types matched by no branch keep only the common rows and the
               // layout's default title.
               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.sms_destination_number), smsTask.getDestinationNumber()));

               if (smsTask.getSmscNumber() != null) {
                  childFragmentTransaction.add(R.id.TaskContainer,
                          InfoRowFragment.createRow(getString(R.string.sms_smsc_number), smsTask.getSmscNumber()));
               }

               childFragmentTransaction.add(R.id.TaskContainer,
                       InfoRowFragment.createRow(getString(R.string.sms_body), smsTask.getBodyText()));

            }

         }

         // Commits the row fragments into TaskContainer. They stay hidden until the container is
         // made visible.
         childFragmentTransaction.commit();

         expandButton = (ImageView)rootView.findViewById(R.id.ExpandButton);
         // Without the setting, no click listener is attached, so the container stays GONE and the
         // rows are never seen.
         if(Settings.getShowExtraJobInfo()){
            rootView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Each tap flips the flag and the container together. While the rows are shown
                  // the arrow points down, and while they are hidden it points left.
                  if (expanded) {
                     expanded = false;
                     taskContainer.setVisibility(View.VISIBLE);
                     expandButton.setImageResource(R.drawable.arrow_down_grey);
                  } else {
                     expanded = true;
                     taskContainer.setVisibility(View.GONE);
                     expandButton.setImageResource(R.drawable.arrow_left_grey);
                  }
               }
            });
         }
         else{
            // Clearing the arrow removes the only hint that the section could be expanded.
            expandButton.setImageDrawable(null);
         }


         return rootView;
      }
   }

	
	
	/**
	 * A single label/value line inflated from the row layout and used by both the job header and
	 * the task sections.
	 */
	public static class InfoRowFragment extends Fragment{
		public String title;
		public String text;
		
		/**
		 * The values live in public fields rather than in fragment arguments, so only instances
		 * built through this factory have them filled.
		 */
		public static InfoRowFragment createRow(String title, String text){
			InfoRowFragment fragment = new InfoRowFragment();
			fragment.title = title;
			fragment.text = text;
			return fragment;
		}
		
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	
	        // The Title and Text views receive the stored strings directly. A null value is passed
	        // straight to setText.
	        View view = inflater.inflate(R.layout.job_info_row_fragment, container, false);
	        
	        ((TextView) view.findViewById(R.id.Title)).setText(title);
	        ((TextView) view.findViewById(R.id.Text)).setText(text);
	        
	        return view;
	    }
	}

}
