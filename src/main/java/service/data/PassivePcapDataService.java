/*
 * Runs the pcap variant of the passive logging session. handleStop publishes itself as instance,
 * opens the stores, builds any missing module parts and agents, loads the two KPI tasks by
 * reflection and wires up the pcap log writers. handleFailure, under this object's lock, drains
 * pending logs and flushes cached session, pcap and coverage rows, logging each group that fails.
 * handleDone unhooks listeners and drops the modules, while handleStart closes only the session
 * database. handOffSessionState moves the live session database to a new object and gives the
 * current instance a fresh one.
 */
package service.data;

import app.call.usage.TrafficHost;
import app.core.BaseService;
import app.core.SdkCore;
import app.device.agent.DeviceStatsAgent;
import app.device.agent.EventProcessor;
import app.sdk.client.core.agent.writer.PassivePcapLogWriter;
import app.sdk.core.engine.session.writer.BackgroundSessionManager;
import app.log.writer.PcapLogWriter;
import app.sdk.client.core.diag.KpiTask;
import app.scheduling.Poller;
import app.persistence.DeviceStatsDatabase;
import app.persistence.LogDatabase;
import app.service.JobService;
import app.call.LogController;
import app.sdk.client.core.tasks.logs.LogSourceCache;
import app.persistence.cache.CachedRepository;

public class PassivePcapDataService extends BaseService {

	public static PassivePcapDataService instance = null;

	@Override
	public synchronized void handleStart() {
		// Only sessionState is closed; the other stores opened by handleStop are left open.
		sessionState.close();

		instance = null;
	}

	@Override
	public void handleStop() {
		final SdkCore sdk = SdkCore.instance;
		instance = this;
		sessionState = new LogDatabase(SdkCore.appFlavor);
		
		// These four stores are opened on existing objects and must be non-null; sessionState and
		// currentTask are created anew.
		requestStore.openUserCoverageDb();
		
		settingsStore.open("MelteMexCoverageGlobal.sqlite", 3002000);
		eventStore.open("MelteMexProcess.sqlite", 6003000);
		sequenceCounter.open("MelteMexUserReports.sqlite", 6004000);
		
		currentTask = new DeviceStatsDatabase();
		currentTask.open("MelteMexDeviceStats.sqlite", 5002000);
		
		analyticsSink = new LogController();

		// Module parts are built only when missing. Because handleDone nulls modules, the next
		// start rebuilds them, and the traffic cache reaches the environment only for a newly made
		// TrafficHost.
		if ( modules == null) {
			modules = new Modules();
		}

		if ( modules.sourceCache == null) {
			modules.sourceCache = new LogSourceCache();
		}

		if ( modules.trafficSource == null) {
			modules.trafficSource = new TrafficHost();
			sdk.environment.trafficMonitor = modules.trafficSource.cache;
		}

		// parserState is registered only if already attached, as nothing here creates it.
		if ( modules.parserState != null) {
			modules.parserState.register();
		}

		// KPI tasks are loaded by name
		try {
			// Both tasks share one try: if the first class cannot be loaded, instantiated or cast,
			// the second is not attempted. The error is logged, and startup continues with both
			// fields as they were.
			sdk.components.kpiTasks.pcapKpiPoller = (Poller) Class.forName("ch.dorlevan.meltemex.pcap.kpi.ObtainPcapKpisTask").newInstance();

			sdk.components.kpiTasks.diagKpiTask = (KpiTask) Class.forName("ch.dorlevan.meltemex.diag.kpi.ObtainDiagKpisTask").newInstance();
		} catch ( Exception e) {
			sdk.logManager.defaultTarget.logError( e);
		}

		gpsSink = new JobService();

		if ( sdk.components.deviceStats == null ) {
			sdk.components.deviceStats = new DeviceStatsAgent();
		}
		sdk.components.deviceStats.scheduleTasks();

		if ( sdk.components.eventProcessor == null ) {
			sdk.components.eventProcessor = new EventProcessor();
		}

		flushTarget = new BackgroundSessionManager();

		stateHolder = new PassivePcapLogWriter();

		pendingTask = new PcapLogWriter();
	}

	@Override
	public synchronized void handleFailure() {
		final SdkCore sdk = SdkCore.instance;
		sdk.profiler.beginEvent( "flushDaos");

		flushPendingLogs();

		if ( sessionState != null && sessionState.database != null) {
			try {
				((CachedRepository) sessionState.activityPlus).flushCache();

				((CachedRepository) sessionState.operators).flushCache();
			} catch ( Exception e) {
				SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... status passive data lost");
			}
	
			try {
				((CachedRepository) sessionState.systems).flushCache();
	
				((CachedRepository) sessionState.radios).flushCache();
	
				((CachedRepository) sessionState.radioExtended).flushCache();
	
				((CachedRepository) sessionState.ips).flushCache();
			} catch ( Exception e) {
				SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... second-to-second passive data lost");
			}
			
			try {
				((CachedRepository) sessionState.locations).flushCache();
	
				((CachedRepository) sessionState.locationSummaries).flushCache();
			} catch ( Exception e) {
				SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... location passive data lost");
			}
			
			try {
				((CachedRepository) sessionState.events).flushCache();
	
				((CachedRepository) sessionState.locatedEvents).flushCache();
			} catch ( Exception e) {
				SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... events passive data lost");
			}

			// Pcap group: tcpReports is committed with applyPending, and it is skipped if any
			// earlier table in the group throws.
			try {
				((CachedRepository) sessionState.ipPcaps).flushCache();
	
				((CachedRepository) sessionState.l3Infos).flushCache();
				((CachedRepository) sessionState.l3Pcaps).flushCache();
	
				((CachedRepository) sessionState.rwinZeros).flushCache();
				
				((CachedRepository) sessionState.tcpReports).applyPending();
			} catch ( Exception e) {
				SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... pcap passive data lost");
			}
		}

		// Coverage caches are committed only when requestStore and its database exist; the object
		// from handOffSessionState has requestStore null, so it skips this block.
		if ( requestStore != null && requestStore.database != null) {
			try {
				((CachedRepository) requestStore.coverage2gCache).applyPending();
			
				((CachedRepository) requestStore.coverage3gCache).applyPending();
	
				((CachedRepository) requestStore.coverage4gCache).applyPending();
	
				((CachedRepository) requestStore.levelIndexCache).applyPending();
			} catch ( Exception e) {
				SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... local coverage map data lost");
			}
		}

		sdk.profiler.endEvent( "flushDaos");
	}

	@Override
	public void handleDone() {
		SdkCore.instance.components.deviceStats.cancelTasks();
		if ( analyticsSink.source != null) {
			analyticsSink.source.stop();
			analyticsSink.source = null;
		}
		analyticsSink.unregister();
		analyticsSink = null;

		// parserState and sendQueue must both be set, as neither is null-checked; dropping modules
		// means the next handleStop builds a fresh Modules.
		modules.parserState.sdk.context.unregisterReceiver( modules.parserState.receiver);
		modules.sendQueue.sdk.subscribers.processSubscriber.removeListener( modules.sendQueue.listener);
		modules.sendQueue.lock.release();
		modules.sendQueue.shutdown();
		modules.parserState = null;
		modules.sendQueue = null;
		modules = null;

		SdkCore.instance.subscribers.serverCommSubscriber.removeListener( flushTarget.listener);
		flushTarget = null;

		stateHolder = null;

		SdkCore.instance.subscribers.serverCommSubscriber.removeListener( pendingTask.listener);
		pendingTask = null;
		
		gpsSink.app.subscribers.jobList.removeListener( gpsSink.jobListHandler);
	}

	@Override
	public BaseService handOffSessionState() {
		synchronized(this){
			// The returned object holds the live session database and nulls for the other four
			// stores. The static instance, which is this object after handleStop, is given a new
			// LogDatabase.
			final BaseService that = new PassivePcapDataService();
			that.sessionState = this.sessionState;
			that.requestStore = null;
			that.settingsStore = null;
			that.eventStore = null;
			that.sequenceCounter = null;
			instance.sessionState = new LogDatabase(SdkCore.appFlavor);
			return that;
		}
	}

}
