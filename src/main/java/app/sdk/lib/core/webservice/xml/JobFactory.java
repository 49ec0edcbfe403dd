/*
 * Turns a job listing entry and its detail XML into a staged Job entity. The detail XML is parsed
 * into a ResourceSpec, and the spec's config is replaced by the listing's license. The job is
 * flagged call-only when every technology in the spec is MOCall or MTCall. Staging runs while
 * holding the database monitor, and the staged entity is returned.
 */
package app.sdk.lib.core.webservice.xml;

import app.core.SdkCore;
import app.client.store.JobStore;
import app.jobs.task.spec.ResourceSpec;
import app.call.model.ReportTaskType;
import app.sdk.lib.core.webservice.JobResource;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Job;

public class JobFactory {

	public SdkCore app = SdkCore.instance;

	public Job createJob(Client client, JobResource jobResource, String jobDetailsXml) {
		ResourceSpec resourceSpec = this.app.components.jobSpecParser.parseSpec(jobDetailsXml);
		resourceSpec.config = jobResource.license;
		// Starts true, so a spec that lists no technologies also counts as call-only.
		boolean onlyCallTask = true;
		for (ReportTaskType t : resourceSpec.getTechnologies()) {
			if (t != ReportTaskType.MOCall && t != ReportTaskType.MTCall) {
				onlyCallTask = false;
			}
		}
		JobStore jobStore = this.app.repositories.jobStore;
		Job job = jobStore.app.database.jobDao.newEntity();
		job.setInstallId(client.getInstallId());
		job.setJobId(jobResource.jobId);
		job.setName(resourceSpec.name);
		job.setTrigger(resourceSpec.triggerConditions);
		job.setTimestamp(jobResource.lastUpdate);
		job.setXmlDocument(jobDetailsXml);
		job.setLicense(resourceSpec.config);
		job.setOnlyCallTask(onlyCallTask);
		job.setPermissionToUpload(resourceSpec.startPassiveSession);
		synchronized (jobStore.app.database) {
			jobStore.app.database.jobDao.stage(job);
			return job;
		}
	}

}
