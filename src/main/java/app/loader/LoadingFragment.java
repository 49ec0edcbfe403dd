package app.loader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pe.com.claro.qoe.selfcare.R;

/**
 * Instances of this {@link Fragment} are added to a container while loading
 * data asynchronously and show a loading text, which is provided by the
 * callback. The {@link Fragment} removes itself again when the loading task
 * has finished. Whenever it is tried to restart this fragment while the task
 * is still running in the background, the {@link LoadingFragment} does not add
 * itself again and will just restart the task when the background thread
 * finished before.
 * <p>
 * In order to start an asynchronous task, the {@link LoadingFragment} relies on
 * the {@link LoadingCallback} callback interface, which is to be implemented by
 * the developer whenever a {@link LoadingFragment} has to be shown. Whenever an
 * asynchronous task has to be started in a fragment/activity,
 * {@link LoadingFragment#newInstance(FragmentManager, ViewGroup, LoadingCallback)}
 * should be called with the container and the {@link #startTask()} method of
 * the retrieved fragment has to be called afterwards.
 */
public class LoadingFragment extends Fragment {

	/**
	 * These are set only by newInstance; a fragment created any other way has no manager, callback
	 * or container.
	 */
	public FragmentManager fragmentManager;
	public LoadingCallback callback;
	public int containerId;

	// the current task, or null if there is no task
	public AsyncTask<Void, Void, Boolean> task = null;

	/**
	 * Used to indicate that the task was started another time meanwhile (and
	 * will be restarted again) without directly going back to the old fragment
	 */
	public boolean pendingRestart = false;

	// set while the view is destroyed, such that the finished task does not
	// remove the fragment or restart itself anymore
	public boolean viewDestroyed = false;

	public View view;

	/**
	 * Provides the message shown while loading and the work which is done
	 * asynchronously while the fragment is shown
	 */
	public interface LoadingCallback {
		public String getMessage();

		public Boolean doInBackground(Void... params);

		public void onPostExecute(Boolean result);
	}

	/**
	 * Only doInBackground runs off the UI thread. onPreExecute reads view, so the task must not be
	 * executed before onCreateView has set it.
	 */
	public class LoadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		public void onPreExecute() {
			// set the message
			TextView text = (TextView) view.findViewById(R.id.LoadingText);
			text.setText(callback.getMessage());
		}

		@Override
		public Boolean doInBackground(Void... params) {
			return callback.doInBackground(params);
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			callback.onPostExecute(result);

			// go back to the previous container
			synchronized (LoadingFragment.this) {
				// Shares this monitor with onDestroyView. While the view is destroyed, the
				// fragment is neither removed nor restarted, and task keeps its value.
				if (!viewDestroyed) {
					if (pendingRestart) {
						// set the pending restart flag back and run the task
						// once more
						pendingRestart = false;
						// A new LoadTask is needed because an AsyncTask instance can be executed
						// only once.
						task = new LoadTask().execute();
					} else {
						// task is reset to null after the removal, so the next startTask adds the
						// fragment again instead of only flagging a restart.
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						// remove the loading fragment and revert back to the
						// former state
						transaction.remove(LoadingFragment.this);
						// commit the change
						transaction.commitAllowingStateLoss();

						// dereference the task
						task = null;
					}
				}
			}
		}
	}

	/**
	 * Create a new LoadingFragment with the given {@link FragmentManager}, the
	 * container in which the {@link LoadingFragment} is to be shown and the
	 * callback to be executed during loading
	 */
	public static LoadingFragment newInstance(FragmentManager manager, ViewGroup container,
	                                          LoadingCallback callback) {
		// create the fragment
		LoadingFragment loadingFragment = new LoadingFragment();

		// initialize the fields
		loadingFragment.fragmentManager = manager;
		loadingFragment.callback = callback;
		// The fragment is added by this id, not by the ViewGroup, so the container needs an id.
		loadingFragment.containerId = container.getId();

		return loadingFragment;
	}

	/**
	 * Starts the asynchronous task with the associated callback,
	 * asynchronously.
	 */
	public synchronized void startTask() {
		// Only a call with no task adds the fragment. Any number of calls while a task exists
		// collapse into a single extra run after the current one.
		if (task == null) {
			// only run the task if there is no other task already in progress
			task = new LoadTask();

			// there is no restart pending
			pendingRestart = false;

			// add the fragment to the container; the task is run once the
			// view is created
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// The task is created but not executed here; onCreateView executes it once the view
			// exists.
			transaction.add(containerId, this);
			transaction.commitAllowingStateLoss();
		} else {
			// remember to start the task once more
			pendingRestart = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// obtain the layout
		view = inflater.inflate(R.layout.loading_fragment, container, false);

		// run the pending task; a task that already finished while the view was
		// destroyed is restarted or removed here instead
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.PENDING) {
				task.execute();
			} else if (task.getStatus() == AsyncTask.Status.FINISHED) {
				if (pendingRestart) {
					pendingRestart = false;
					task = new LoadTask().execute();
				} else {
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.remove(this);
					transaction.commitAllowingStateLoss();
					task = null;
				}
			}
		}

		// Guarded by the same monitor that onPostExecute reads viewDestroyed under.
		synchronized (this) {
			// this is no longer destroyed (because it is created again now)
			viewDestroyed = false;
		}

		// return the new view
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Set under the lock so a task finishing now sees it before touching the fragment manager.
		synchronized (this) {
			// don't modify the layout when the asynchronous task is done
			viewDestroyed = true;
		}
	}
}
