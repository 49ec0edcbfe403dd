/*
 * Runs the pcap variant of one active job's storage and writer lifecycle over fields inherited
 * from BaseJob. handleStop builds the DatabaseHelper, opens the job database and creates a
 * JobScheduler for the current client, along with a JobPcapSessionWriter and a RadioLogPartWriter.
 * handleFailure flushes cached rows, including the pcap tables. handleDone drops the writers, and
 * handleStart closes the two stores and clears instance.
 */
package service.data;

import app.core.BaseJob;
import app.core.SdkCore;
import app.persistence.JobDatabase;
import app.sdk.core.persistence.DatabaseHelper;
import app.device.agent.JobScheduler;
import app.sdk.core.engine.session.writer.JobPcapSessionWriter;
import app.sdk.core.engine.session.writer.RadioLogPartWriter;
import app.persistence.cache.CachedRepository;

public class ActivePcapDataService extends BaseJob {

	public static ActivePcapDataService instance = null;

	/**
	 * Closes requestFactory and responseParser, then clears the static instance.
	 */
	@Override
	public void handleStart() {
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

		queueTask = new JobPcapSessionWriter();

		sender = new RadioLogPartWriter();
	}

	@Override
	public void handleFailure() {
		// Five independent flush groups: a failure in one skips only the rest of that group and
		// logs which category of data was lost, and the next group still runs.
		try {
			((CachedRepository) requestFactory.activityPlusTable).flushCache();
			((CachedRepository) requestFactory.operatorTable).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... status active data lost");
		}
		try {
			((CachedRepository) requestFactory.systemTable).flushCache();
			((CachedRepository) requestFactory.radioTable).flushCache();
			((CachedRepository) requestFactory.radioExtendedTable).flushCache();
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
		// tcpReportTable is committed with applyPending rather than flushCache, and because it is
		// last in the group it is skipped whenever any earlier pcap table throws.
		try {
			((CachedRepository) requestFactory.ipPcapTable).flushCache();
			((CachedRepository) requestFactory.l3InfoTable).flushCache();
			((CachedRepository) requestFactory.l3PcapTable).flushCache();
			((CachedRepository) requestFactory.rwinZeroTable).flushCache();
			((CachedRepository) requestFactory.tcpReportTable).applyPending();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... pcap active data lost");
		}
	}

	@Override
	public void handleDone() {
		// Releases only the writers; requestFactory and responseParser stay open until handleStart
		// closes them.
		queueTask = null;

		sender = null;
	}

}
