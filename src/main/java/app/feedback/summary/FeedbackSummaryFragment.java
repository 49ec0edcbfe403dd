/*
 * Shows the user's feedback reports in a FeedbackListFragment, reloading them each time the page
 * resumes and whenever the shared MelteMex instance reports a new feedback entry. Each reload runs
 * a ReportLoadTask through a LoadingFragment over FeedbackSummaryContainer; its doInBackground
 * fetches all reports, and onPostExecute either creates the list fragment with them the first time
 * or swaps them into the existing one. The report listener is added in onActivityCreated and
 * removed in onDestroyView.
 */
package app.feedback.summary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.loader.LoadingFragment;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.events.listener.ReportListener;
import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import java.util.Collections;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackSummaryFragment extends Fragment {

	public SummaryReportListener reportListener;

	public FeedbackListFragment listFragment;
	public List<UserFeedbackReport> reports;
	
	public View rootView;
	
	
	// Asynchronous report load task:
	public class ReportLoadTask implements LoadingFragment.LoadingCallback {
		
		public List<UserFeedbackReport> reports;
		
		@Override
		public Boolean doInBackground(Void... args) {
			// Stored on the task, not the fragment, until onPostExecute hands the list over.
			this.reports = UserFeedbackReport.findAll();
			return true;
		}

		@Override
		public String getMessage() {
			return FeedbackSummaryFragment.this.getString(R.string.retrieving_data);
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Change the list
			FeedbackSummaryFragment.this.reports = this.reports;
			
			// With no activity the fragment is detached, so the result is only kept in the reports
			// field.
			if(FeedbackSummaryFragment.this.getActivity() != null) {
				
				// The first load creates the list fragment, which sorts the reports itself in
				// onCreateView; no list is created while the activity is finishing.
				if(FeedbackSummaryFragment.this.listFragment == null && FeedbackSummaryFragment.this.getActivity().isFinishing() == false) {
					FragmentManager fragmentManager = FeedbackSummaryFragment.this.getChildFragmentManager();
		        	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			        
			        // Create the Fragment of this page.
		        	FeedbackSummaryFragment.this.listFragment = FeedbackListFragment.newInstance(this.reports);
			        fragmentTransaction.replace(R.id.FeedbackSummaryContainer, FeedbackSummaryFragment.this.listFragment, null);
			        // A state-loss commit, as the load can finish after the host state was saved.
			        fragmentTransaction.commitAllowingStateLoss();
				}
				else if(FeedbackSummaryFragment.this.listFragment != null) {
					// Later loads reuse the list fragment, so the sort and notify must be done
					// here; notifyDataSetChanged also updates the list's empty view.
					FeedbackSummaryFragment.this.listFragment.reports = this.reports;
					if(this.reports != null) {
						Collections.sort(this.reports, new FeedbackTimestampComparator(FeedbackSummaryFragment.this.listFragment));
					}
					FeedbackSummaryFragment.this.listFragment.adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	public class SummaryReportListener extends ReportListener {
		
		@Override
		public void onEventReport(EventReport report) {}
		@Override
		public void onNewTaskReport(TaskReport report) {}
		@Override
		public void onLogAgentCallReport() {}
		@Override
		public void onLogAgentJobReport() {}

		@Override
		public void onLogAgentFeedbackReport() {
			// Each new feedback report starts a fresh load, the same way onResume does.
			LoadingFragment.newInstance(
					FeedbackSummaryFragment.this.getChildFragmentManager(),
					(ViewGroup) FeedbackSummaryFragment.this.rootView.findViewById(R.id.FeedbackSummaryContainer),
					new ReportLoadTask()).startTask();
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Listen to new reports:
		this.reportListener = new SummaryReportListener();
		MelteMex.sharedInstance().addReportListener(this.reportListener);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflate the Fragment.
		this.rootView = inflater.inflate(R.layout.feedback_summary_fragment, container, false);
		return this.rootView;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with onActivityCreated, which adds a new listener each time.
		MelteMex.sharedInstance().removeReportListener(this.reportListener);
	}


	@Override
	public void onResume() {
		super.onResume();
		
		LoadingFragment.newInstance(
				this.getChildFragmentManager(), 
				(ViewGroup) this.rootView.findViewById(R.id.FeedbackSummaryContainer), 
				new ReportLoadTask()).startTask();
	}
}
