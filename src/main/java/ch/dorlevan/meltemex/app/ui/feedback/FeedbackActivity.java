/*
 * Hosts the feedback section: a tabbed pager holding a submit list, a history summary and, unless
 * maps are hidden, a map. It is also the callback target for those fragments, opening the send
 * form for a clicked event, a position dialog for a report with coordinates, and the pin-detail
 * list when the map hands over loaded reports. If the app is not initialized, onCreate drops any
 * restored fragments and returns before building the UI. Otherwise it asks for fine location when
 * missing, and a grant is passed to MelteMex only once the app is initialized.
 */
package ch.dorlevan.meltemex.app.ui.feedback;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.analytics.CommonUtils;
import feedback.list.SendFormFragment;
import app.feedback.map.FeedbackMapFragment;
import feedback.map.PositionDialog;
import app.dialog.ButtonDialogFragment;
import app.notification.NotificationHelper;
import app.feedback.summary.FeedbackSummaryFragment;
import app.feedback.summary.FeedbackListFragment;

import ch.dorlevan.meltemex.app.MelteMexApp;
import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.app.ui.feedback.fragments.submit.FeedbackEventItem;
import ch.dorlevan.meltemex.lib.Location;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.reports.CallReport;
import ch.dorlevan.meltemex.lib.reports.CycleReport;
import ch.dorlevan.meltemex.lib.reports.UserFeedbackReport;
import ch.dorlevan.meltemex.views.tabs.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackActivity extends SectionActivity implements feedback.list.FeedbackListFragment.FeedbackClickListener, SendFormFragment.SendFormListener, FeedbackMapFragment.FeedbackCallbacks, FeedbackListFragment.FeedbackRowListener {

	public FeedbackPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public SlidingTabLayout tabLayout;
	public Handler handler = new Handler();
	/**
	 * Counts loads in progress; it is changed only inside runnables posted to the handler above.
	 */
	public AtomicInteger pendingCount = new AtomicInteger(0);

	private static final int PERMISSION_REQUEST_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning here skips setContentView, so viewPager, pagerAdapter and tabLayout stay null
		// for this instance.
		if (!((MelteMexApp)getApplication()).initialized.get()) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null && fm.getFragments()!= null) {
				fm.getFragments().clear();
			}
			return;
		}

		setContentView(R.layout.feedback_view);

		setupToolbar(R.string.feedback, false);

		viewPager = (ViewPager)findViewById(R.id.viewpager);

		pagerAdapter = new FeedbackPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// A limit of 2 on each side keeps all three pages alive at once, so switching tabs does
		// not recreate the fragments.
		viewPager.setOffscreenPageLimit(2);

		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setDistributeEvenly(true);
		// Each tab view is inflated from tab_view, with its title placed in the TabTitle text
		// view.
		tabLayout.tabViewLayoutId = R.layout.tab_view;
		tabLayout.tabViewTextViewId = R.id.TabTitle;
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return ContextCompat.getColor(getApplicationContext(), R.color.text_inverse);
			}

			@Override
			public int getDividerColor(int position) {
				return Color.TRANSPARENT;
			}

		});
		tabLayout.setViewPager(viewPager);

		if (!CommonUtils.hasFineLocationPermission(getApplicationContext())) {
			// The answer arrives in onRequestPermissionsResult under the same request code 1.
			ActivityCompat.requestPermissions(FeedbackActivity.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		new AlertDialog.Builder(this).setTitle("Permission denied");
		// A null or empty result array, as when the request is interrupted, is treated as denied.
		int grantResult = grantResults != null && grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				// The grant is passed to MelteMex only once the app is initialized.
				if(grantResult == PackageManager.PERMISSION_GRANTED && ((MelteMexApp)getApplication()).initialized.get()) {
					// The granted permissions are handed to MelteMex, and the provider
					// notification is then cancelled.
					MelteMex.sharedInstance().setGrantedPermissions(permissions);
					NotificationHelper.getInstance(this).cancelProviderNotification();
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 9000) {
			// For request 9000, location permission is checked again: if present, the provider
			// notification is cancelled; if not, the activity closes.
			if (CommonUtils.hasFineLocationPermission(getApplicationContext())) NotificationHelper.getInstance(this).cancelProviderNotification();
			else finish();
			return;
		}
	}

	@Override
	public void onFeedbackSubmitted() {
		ButtonDialogFragment dialogFragment = ButtonDialogFragment.createWithTitle(
				R.string.thank_feedback,
				R.string.ok
				);
		dialogFragment.show(getSupportFragmentManager(), null);
	}

	@Override
	public void onEventClick(FeedbackEventItem feedbackItem) {
        Bundle bundle = new Bundle();
        // The item is wrapped in a Bundle under "feedback_item", and that bundle is added under
        // the same key; FeedbackSendFormActivity unwraps it in the same two steps.
        bundle.putParcelable("feedback_item", feedbackItem);
        Intent i = new Intent(this, FeedbackSendFormActivity.class);
        i.putExtra("feedback_item", bundle);
        startActivity(i);
	}
	
    @Override
    public void onReportSelected(UserFeedbackReport report) {
        Location location = report.getLocation();
        // The position dialog opens only when the report has a location with both latitude and
        // longitude set; otherwise the tap does nothing.
        if(location != null && location.getLatitude() != null && location.getLongitude() != null) {
            PositionDialog dialog = new PositionDialog();
            dialog.report = report;
            dialog.show(getSupportFragmentManager(), "feedback_map_position_fragment");
        }
    }


	@Override
	public void onLoadFinished() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (pendingCount.decrementAndGet() == 0) {
				}
			}
		});
	}

	@Override
	public void onLoadStarted() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Increments until the count is positive; for example, from -2 it steps to -1, 0,
				// 1 and stops.
				while (pendingCount.incrementAndGet() <= 0) { }
			}});
	}

	public class FeedbackPagerAdapter extends FragmentPagerAdapter {

		public FeedbackPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// With maps hidden, only two pages exist, so position 2 (the map) is never asked for.
			return Settings.getHideAllMapViews() ? 2 : 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Generate title based on item position
			switch (position) {
			case 0:
				return getString(R.string.submit_feedback).toUpperCase(Locale.getDefault());

			case 1:
				return getString(R.string.feedback_history).toUpperCase(Locale.getDefault());

			case 2:
				return getString(R.string.map).toUpperCase(Locale.getDefault());
				
			case 3:
				break;
			}

			// Positions past 2 get a null title.
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new feedback.list.FeedbackListFragment();
			case 1:
				return new FeedbackSummaryFragment();

			case 2:
				return new FeedbackMapFragment();

			case 3:
				break;
			}
			// Any position not matched above falls back to a map fragment.
			return new FeedbackMapFragment();

		}
	}

	@Override
	public void onReportsLoaded(List<UserFeedbackReport> feedbackReports, List<CallReport> callReports,List<CycleReport> cycleReports) {
        Intent i = new Intent(this, FeedbackMapPinDetailActivity.class);
		// The cast needs the list to be an ArrayList; any other List implementation throws
		// ClassCastException here.
		i.putParcelableArrayListExtra("feedback_item", (ArrayList<UserFeedbackReport>) feedbackReports);
		startActivity(i);
	}

}
