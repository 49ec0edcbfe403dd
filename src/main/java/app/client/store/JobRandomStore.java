/*
 * Keeps one job-random row per install id and job id in the job-random cache reached through the
 * job store's response parser. updateJobRandom looks the pair up with findJobRandom, creates a row
 * when none is found, applies the non-null times and stages the row.
 */
package app.client.store;

import app.core.SdkCore;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.JobRandom;

import java.util.List;

public class JobRandomStore {

	public SdkCore app = SdkCore.instance;

	public void deleteAllJobRandoms() {
		List<JobRandom> jobRandoms = this.app.jobStore.responseParser.jobRandomCache.selectAll();
		for (JobRandom jobRandom : jobRandoms) {
			this.app.jobStore.responseParser.jobRandomCache.deleteById(jobRandom);
		}
	}

	public JobRandom findJobRandom(String installId, int jobId) {

		Selection selection = new Selection();
		selection.enabled = false;
		Condition<JobRandom> whereJobRandom = app.jobStore.responseParser.jobRandomCache.query();
		selection.andClauses.add(whereJobRandom.equalTo(JobRandom.INSTALL_ID, installId));
		selection.andClauses.add(whereJobRandom.equalTo(JobRandom.JOB_ID, jobId));
		List<JobRandom> jobRandoms = app.jobStore.responseParser.jobRandomCache.select(selection);

		// When several rows match, the first one select returns is kept; no match yields null.
		JobRandom jobRandom = jobRandoms.isEmpty() ? null : jobRandoms.get(0);

		// Every match is passed to remove before returning, including the row that is returned.
		for (JobRandom deletableJobRandom : jobRandoms) {
			app.jobStore.responseParser.jobRandomCache.remove(deletableJobRandom);
		}

		return jobRandom;
	}

	public JobRandom updateJobRandom(String installId, int jobId, Long lastExecution, Long nextExecution) {

		JobRandom jobRandom = findJobRandom(installId, jobId);
		if (jobRandom == null) {
			jobRandom = app.jobStore.responseParser.jobRandomCache.newEntity();
			jobRandom.setInstallId(installId);
			jobRandom.setJobId(jobId);
		}
		// A null argument keeps the stored time, so a caller can change just one of the two times.
		if (lastExecution != null) {
			jobRandom.setLastExecution(lastExecution);
		}
		if (nextExecution != null) {
			jobRandom.setNextExecution(nextExecution);
		}

		// Staging happens while holding the response parser's monitor.
		synchronized (app.jobStore.responseParser) {
			app.jobStore.responseParser.jobRandomCache.stage(jobRandom);
		}
		return jobRandom;
	}
}
