/*
 * Runs one active job's storage and writer lifecycle over fields inherited from BaseJob.
 * handleStop builds the DatabaseHelper, opens the job database, creates a JobScheduler for the
 * current client, and creates the session writer and log-part writer. handleFailure flushes cached
 * table rows. handleDone drops the writers, and handleStart closes the two stores and clears
 * instance.
 */
package service.data;

import app.core.BaseJob;
import app.core.SdkCore;
import app.persistence.JobDatabase;
import app.sdk.core.persistence.DatabaseHelper;
import app.device.agent.JobScheduler;
import app.sdk.core.engine.session.writer.ExtendedLogPartWriter;
import app.sdk.core.engine.session.writer.JobSessionWriter;
import app.persistence.cache.CachedRepository;

public class ActiveDataService extends BaseJob {

	public static ActiveDataService instance = null;

	@Override
	public void handleStart() {
		// Expects requestFactory and responseParser to have been created, as handleStop does,
		// since neither is null-checked here.
		requestFactory.close();
		responseParser.close();
		instance = null;
	}

	@Override
	public void handleStop() {
		requestFactory = new DatabaseHelper(SdkCore.appFlavor);
		responseParser = new JobDatabase();
		responseParser.open("MelteMexJobs.sqlite", 6004000);

		listener = new JobScheduler(SdkCore.instance.repositories.clientService.getCurrentClient());

		queueTask = new JobSessionWriter();

		sender = new ExtendedLogPartWriter();
	}

	@Override
	public void handleFailure() {
		// Tables flush in four independent groups: an exception stops only the rest of its own
		// group and logs which data was lost, and the next group still runs.
		try {
			((CachedRepository) requestFactory.activityTable).flushCache();
			((CachedRepository) requestFactory.operatorTable).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... status active data lost");
		}
		try {
			((CachedRepository) requestFactory.systemTable).flushCache();
			((CachedRepository) requestFactory.radioTable).flushCache();
			((CachedRepository) requestFactory.ipTable).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... second-to-second active data lost");
		}
		try {
			((CachedRepository) requestFactory.locationTable).flushCache();
			((CachedRepository) requestFactory.locationSummaryTable).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... location active data lost");
		}
		try {
			((CachedRepository) requestFactory.eventsTable).flushCache();
			((CachedRepository) requestFactory.locatedEventsTable).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... events active data lost");
		}
	}

	@Override
	public void handleDone() {
		// Drops only the writers; the stores stay open until handleStart closes them.
		queueTask = null;

		sender = null;
	}

}
