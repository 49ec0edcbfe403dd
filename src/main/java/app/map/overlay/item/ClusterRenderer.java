/*
 * Draws map markers for three report item types with the clustering library's renderer. A single
 * item gets a fixed icon for its type plus its own title and snippet. A group becomes one icon
 * whose background shows which types it holds and whose text is the item count.
 * onBeforeClusterRendered sorts the group's items by type, builds a snippet of per-type counts,
 * then picks a background and draws the count through the one IconGenerator the instance keeps.
 */
package app.map.overlay.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;

import ch.dorlevan.meltemex.app.SectionActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;

import pe.com.claro.qoe.selfcare.R;

public class ClusterRenderer extends DefaultClusterRenderer<ClusterItem> {

	public IconGenerator iconGenerator;
	public Context context;

	/**
	 * The context must be a SectionActivity, or the cast below throws ClassCastException; the
	 * inflated layout becomes the content view of every cluster icon this renderer draws.
	 */
	public ClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager) {
		super(context, map, clusterManager);

		this.context = context;

		iconGenerator = new IconGenerator(context);
		View multiProfile = ((SectionActivity) this.context).getLayoutInflater().inflate(R.layout.cluster_layout, null);
		iconGenerator.setContentView(multiProfile);
	}

	/**
	 * Items of any other type leave markerOptions unchanged.
	 */
	@Override
	public void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
		if (item instanceof FailedCallItem) {
			FailedCallItem callMarker = (FailedCallItem) item;
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dropcall));
			markerOptions.snippet(callMarker.getSnippet());
			markerOptions.title(callMarker.getTitle());
		} else if (item instanceof UserFeedbackItem) {
			UserFeedbackItem feedbackmarker = (UserFeedbackItem) item;
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_feedback));

			markerOptions.snippet(feedbackmarker.text);
			markerOptions.title(feedbackmarker.getTitle());
		} else if (item instanceof CycleReportMarker) {
			CycleReportMarker reportmarker = (CycleReportMarker) item;
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_event));

			markerOptions.snippet(reportmarker.getSnippet());
			markerOptions.title(reportmarker.getTitle());
		}
	}

	@Override
	public void onBeforeClusterRendered(Cluster<ClusterItem> cluster, MarkerOptions markerOptions) {
		ArrayList<UserFeedbackItem> feedbackMarkers = new ArrayList<UserFeedbackItem>();
		ArrayList<FailedCallItem> failedcallMarkers = new ArrayList<FailedCallItem>();
		ArrayList<CycleReportMarker> testeventMarkers = new ArrayList<CycleReportMarker>();

		String title = context.getString(R.string.multiple_events);
		StringBuilder sb = new StringBuilder();

		// Each item lands in at most one list; an item of another type is counted nowhere, neither
		// in the snippet nor in the number on the icon.
		for(ClusterItem marker : cluster.getItems()) {
			if(marker instanceof FailedCallItem) {
				failedcallMarkers.add((FailedCallItem)marker);
			} else if(marker instanceof UserFeedbackItem) {
				feedbackMarkers.add((UserFeedbackItem)marker);
			} else if(marker instanceof CycleReportMarker) {
				testeventMarkers.add((CycleReportMarker)marker);
			}
		}

		boolean swfailed = false, swfeedback = false, swqoe = false;

		int clustersFailedCalls = failedcallMarkers.size(); 
		if (clustersFailedCalls > 0) {
			Resources res = context.getResources();
			// getQuantityString picks the plural form by the count and also formats the count into
			// the text, so 1 and 3 failed calls can read differently.
			sb.append(res.getQuantityString(R.plurals.failed_calls_format, clustersFailedCalls, clustersFailedCalls));

			swfailed = true;
		}

		int clustersFeedbacks = feedbackMarkers.size();
		if (clustersFeedbacks > 0) {
			// A newline is added only after an earlier line, so the snippet never starts with a
			// blank line.
			if (sb.length() > 0)
				sb.append("\n");
			Resources res = context.getResources();
			sb.append(res.getQuantityString(R.plurals.feedback_events_format, clustersFeedbacks, clustersFeedbacks));

			swfeedback = true;
		}

		int clustersTestEvents = testeventMarkers.size();
		if (clustersTestEvents > 0) {
			if (sb.length() > 0)
				sb.append("\n");
			Resources res = context.getResources();
			sb.append(res.getQuantityString(R.plurals.test_events_format, clustersTestEvents, clustersTestEvents));

			swqoe = true;
		}
		
		// The seven branches cover every non-empty mix of the three flags, from all three down to
		// single types. The chosen drawable stays set on the shared generator, so when no flag is
		// set the previous cluster's background is reused.
		if (swqoe && swfeedback && swfailed) {
			iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_3));
		} else if (swqoe && swfeedback) {
			iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_2_tf));
		} else if (swqoe && swfailed) {
			iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_2_tc));
		} else if (swfeedback && swfailed) {
			iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_2_fc));
		} else if (swfeedback) {
			iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_1_f));
		} else if (swfailed) {
			iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_1_c));
		} else if (swqoe) {
			iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_1_t));
		}
		
		// The count sums only the three lists, not cluster.getSize(); for example 42 items give
		// "42" and 150 items give "99+".
		int clusterSize = clustersFeedbacks + clustersFailedCalls + clustersTestEvents;
		String text = clusterSize <= 99 ? String.valueOf(clusterSize) : "99+";
		Bitmap bitmap = iconGenerator.makeIcon(text);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		markerOptions.snippet(sb.toString());
		markerOptions.title(title);
	}

	/**
	 * A group of one item is drawn as a plain item marker through onBeforeClusterItemRendered; two
	 * or more are drawn as a cluster.
	 */
	@Override
	public boolean shouldRenderAsCluster(Cluster cluster) {
		return cluster.getSize() > 1;
	}

}
