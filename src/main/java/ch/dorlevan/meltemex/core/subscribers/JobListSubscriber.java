package ch.dorlevan.meltemex.core.subscribers;

import app.client.store.JobStore;

import ch.dorlevan.meltemex.core.persistence.entities.Job;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JobListSubscriber extends Subscriber<JobListSubscriber.Listener> {

    public static final int defaultValue = 0;

    public static interface Listener {
        void onJobsLoaded(List<Job> jobs);
    }

    /**
     * Loads the client's jobs and hands them to the listeners
     */
    public synchronized void dispatchJobList() {
        // Runs on the executor. Any exception, whether from loading or from a listener, ends the
        // task with its stack trace printed and skips the releases that follow.
        final LinkedList listeners = new LinkedList(this.listeners);
        this.executor.execute(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    JobStore jobStore = status.repositories.jobStore;
                    // Jobs are read through status.repositories.jobStore but released through
                    // status.database.jobDao.
                    List<Job> jobs = jobStore.getJobsForClient(jobStore.app.repositories.clientService.getCurrentClient());
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        Listener listener = (Listener) it.next();
                        listener.onJobsLoaded(jobs);
                    }
                    // Each loaded job goes back to the pool only after every listener has received
                    // the list; the stored jobs stay.
                    for (Job job : jobs) {
                        status.database.jobDao.remove(job);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
