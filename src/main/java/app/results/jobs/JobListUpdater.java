/*
 * A Runnable that replaces a ResultsFragment's job list, refreshes its adapter and shows the empty
 * view only for a null or empty list; because it touches views, it must run on the main thread.
 */
package app.results.jobs;

import android.view.View;

import java.util.List;

public class JobListUpdater implements Runnable {
	public final List jobs;
	public final ResultsFragment owner;

	public JobListUpdater(ResultsFragment owner, List jobs) {
		this.owner = owner;
		this.jobs = jobs;
	}

	@Override
	public void run() {
		this.owner.jobs = this.jobs;
		this.owner.adapter.notifyDataSetChanged();
		if (this.owner.jobs == null || this.owner.jobs.size() == 0) {
			this.owner.emptyView.setVisibility(View.VISIBLE);
		} else {
			this.owner.emptyView.setVisibility(View.GONE);
		}
	}
}
