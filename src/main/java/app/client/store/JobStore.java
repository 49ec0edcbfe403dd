/*
 * Reads and deletes job rows in the app database with query-by-example lookups, and turns the
 * current client's stored job document into a ResourceSpec.
 */
package app.client.store;

import app.core.SdkCore;
import app.jobs.task.spec.ResourceSpec;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Job;

import java.util.LinkedList;
import java.util.List;

public class JobStore {

	public SdkCore app = SdkCore.instance;

	public void deleteJob(Job job) {
		synchronized (app.database) {
			app.database.jobDao.deleteById(job);
		}
	}

	public Job findJob(String installId, int jobId)
	{
		List<Job> jobs = new LinkedList<Job>();
		// The probe holds only the two fields to match and is handed to remove once findMatching
		// has run.
		Job jobExample = app.database.jobDao.newEntity();
		jobExample.setInstallId(installId);
		jobExample.setJobId(jobId);
		jobs = app.database.jobDao.findMatching(jobExample);
		app.database.jobDao.remove(jobExample);

		if (jobs.size() > 0) {
			return jobs.get(0);
		}

		return null;
	}

	public List<Job> getJobsForClient(Client client)
	{
		List<Job> jobs = new LinkedList<Job>();
		// A null client gives an empty list, not null.
		if (client != null) {
			Job job = app.database.jobDao.newEntity();
			job.setInstallId(client.getInstallId());

			// The cast holds because jobs was created as a LinkedList just above.
			app.database.jobDao.populate(job, (LinkedList<Job>) jobs);
			app.database.jobDao.remove(job);
		}
		return jobs;
	}

	public ResourceSpec loadLicense(int testId) {

		ResourceSpec resource = null;
		// Null is returned when components are absent, there is no current client, no job row has
		// this id, or parsing throws. A failure while reading the license still returns the parsed
		// spec, without config.
		if (app.components != null) try {
			Client client = app.repositories.clientService.getCurrentClient();
			if (client == null) return null;

			Job job = findJob(client.getInstallId(), testId);
			if (job == null) return null;

			resource = app.components.jobSpecParser.parseSpec(job.getXmlDocument());

			try {
				resource.config = job.getLicense();
			} catch (Exception e) {
			}

		} catch (Exception e) {

		}
		return resource;
	}

}
