package service.data;

import app.core.BaseJob;
import app.core.SdkCore;
import app.device.agent.JobScheduler;
import app.sdk.client.core.agent.writer.ActivePcapLogSender;
import app.sdk.client.core.agent.writer.ActivePcapLogWriter;
import app.persistence.cache.CachedRepository;

public class ActivePcapDataService extends BaseJob {

	public static ActivePcapDataService instance = null;

	/**
	 * Closes only requestFactory, then clears the static instance.
	 */
	@Override
	public void handleStart() {
		requestFactory.close();
		instance = null;
	}

	@Override
	public void handleStop() {
		listener = new JobScheduler(SdkCore.instance.repositories.jobStore.createSession());

		queueTask = new ActivePcapLogWriter();

		sender = new ActivePcapLogSender();
	}

	@Override
	public void handleFailure() {
		// Groups flush independently: a failure logs that group's loss and later groups still run,
		// but the rest of the failing group is skipped.
		try {
			((CachedRepository) requestFactory.statusPcapRecords).flushCache();
			((CachedRepository) requestFactory.statusSamples).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... status active data lost");
		}
		try {
			((CachedRepository) requestFactory.secondRecords).flushCache();
			((CachedRepository) requestFactory.secondSamples).flushCache();
			((CachedRepository) requestFactory.secondPcapRecords).flushCache();
			((CachedRepository) requestFactory.secondCounters).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... second-to-second active data lost");
		}
		try {
			((CachedRepository) requestFactory.locationRecords).flushCache();
			((CachedRepository) requestFactory.locationSamples).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... location active data lost");
		}
		try {
			((CachedRepository) requestFactory.eventRecords).flushCache();
			((CachedRepository) requestFactory.eventSamples).flushCache();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... events active data lost");
		}
		// tcpReports comes last and uses applyPending, so it runs only if the four pcap flushes
		// before it succeed.
		try {
			((CachedRepository) requestFactory.ipPcaps).flushCache();
			((CachedRepository) requestFactory.l3Infos).flushCache();
			((CachedRepository) requestFactory.l3Pcaps).flushCache();
			((CachedRepository) requestFactory.rwinZeros).flushCache();
			((CachedRepository) requestFactory.tcpReports).applyPending();
		} catch(Exception e) {
			SdkCore.instance.logManager.defaultTarget.log("FlushDaos failed... pcap active data lost");
		}
	}

	@Override
	public void handleDone() {
		queueTask = null;

		sender = null;
	}

}
