/*
 * Hosts a report map page: when Google Play services are available it embeds a ReportMapFragment
 * in MapViewContainer, otherwise an ErrorViewFragment. While its view exists it is registered as
 * the map's ReportsCallback and relays load start, load finish and loaded reports to the host
 * activity when that activity implements FeedbackCallbacks. A listener added to the shared
 * MelteMex instance reloads the map whenever a feedback report is logged, and onResume reloads it
 * too; both registrations are dropped in onDestroyView.
 */
package app.feedback.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.loader.ErrorViewFragment;
import app.map.fragment.ReportMapFragment;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.events.listener.ReportListener;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.lib.reports.TaskReport;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;

import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackMapFragment extends Fragment implements ReportMapFragment.ReportsCallback {
	
	/**
	 * Implemented by the host activity to follow map loading; if the activity does not implement
	 * it, the events are dropped.
	 */
	public static interface FeedbackCallbacks {
		public void onLoadStarted();
		public void onLoadFinished();
		public void onReportsLoaded(List<UserFeedbackReport> feedbacks, List<CallReport> callReports, List<CycleReport> flickrReports);
	}
	
	
	public ReportListener reportListener;
	public View rootView;
	
	public ReportMapFragment mapFragment;
	public ErrorViewFragment googleMapFragment;
	
	
	/**
	 * Only the feedback-report event acts; the other events are ignored. The reload is skipped
	 * when no map fragment was created, as on the Play services error path.
	 */
	public class FeedbackReportListener extends ReportListener {
		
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
			if(FeedbackMapFragment.this.mapFragment != null) {
				FeedbackMapFragment.this.mapFragment.reloadReports(false, true, false);
			}
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Listen to new reports:
		this.reportListener = new FeedbackReportListener();
		// A new listener object is created each time, so the one removed in onDestroyView is the
		// latest one added.
		MelteMex.sharedInstance().addReportListener(this.reportListener);
	}
	

	@Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, container, savedInstanceState);
		this.rootView = layoutInflater.inflate(R.layout.feedback_map_fragment, container, false);

		// Load the map view:
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(FeedbackMapFragment.this.getActivity()) != ConnectionResult.SUCCESS) {
			// Child fragments are created once and kept across view re-creation; the isAdded
			// checks skip the replace while the child manager still holds them, so the same
			// fragment is not added twice.
			if(this.googleMapFragment == null) {
				this.googleMapFragment = new ErrorViewFragment();
			}
			if(this.googleMapFragment.isAdded() == false) {
				FragmentManager fragmentManager = FeedbackMapFragment.this.getChildFragmentManager();
	        	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		        fragmentTransaction.replace(R.id.MapViewContainer, this.googleMapFragment, null);
		        fragmentTransaction.commit();
			}
		}
		else {
			if(this.mapFragment == null) {
				this.mapFragment = new ReportMapFragment();
			}
			// Registered with each view, also when the map stayed added while the view was
			// gone; onDestroyView removes it.
			this.mapFragment.listeners.add(this);
			if(mapFragment.isAdded() == false) {
				FragmentManager fragmentManager = FeedbackMapFragment.this.getChildFragmentManager();
	        	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		        fragmentTransaction.replace(R.id.MapViewContainer, this.mapFragment, null);
		        fragmentTransaction.commit();
			}
		}

		// This Fragment has an options menu.
		this.setHasOptionsMenu(true);
		return this.rootView;
	}
	
	
	@Override
	public void onLoadStart() {
		FragmentActivity activity = this.getActivity();
		// getActivity is null while detached, so callbacks arriving then are discarded.
		if(activity != null && activity instanceof FeedbackCallbacks) {
			((FeedbackCallbacks) activity).onLoadStarted();
		}
	}


	@Override
	public void onLoadFinish() {
		FragmentActivity activity = this.getActivity();
		if(activity != null && activity instanceof FeedbackCallbacks) {
			((FeedbackCallbacks) activity).onLoadFinished();
		}
	}


	@Override
	public void onReportsLoaded(List<UserFeedbackReport> userFeedbacks, List<CallReport> callReports, List<CycleReport> flickrReports) {
		FragmentActivity activity = this.getActivity();
		if(activity != null && activity instanceof FeedbackCallbacks) {
			((FeedbackCallbacks) activity).onReportsLoaded(userFeedbacks, callReports, flickrReports);
		}
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(this.mapFragment != null) {
			// Stops the map from calling into this fragment once its view is gone; onCreateView
			// adds it back.
			this.mapFragment.listeners.remove(this);
		}
		
		// Pairs with the registration in onActivityCreated, so the shared MelteMex instance stops
		// calling into this fragment.
		MelteMex.sharedInstance().removeReportListener(this.reportListener);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(this.mapFragment != null) {
			// Reloads on each resume so reports logged while paused appear, with the same flags
			// the listener uses.
			this.mapFragment.reloadReports(false, true, false);
		}
	}
}
