/*
 * Owns the passive logging session. handleStop publishes itself as instance, opens its six stores,
 * builds any missing module parts and agents, and wires up the log writers. handleFailure, under
 * this object's lock, drains pending logs and flushes cached session and coverage rows, logging
 * each failed group instead of throwing. handleDone unhooks listeners and drops the modules, and
 * handleStart closes the stores. handOffSessionState moves the live session database to a new
 * object.
 */
package service.data;

import app.call.usage.TrafficHost;
import app.core.BaseService;
import app.core.SdkCore;
import app.device.agent.DeviceStatsAgent;
import app.device.agent.EventProcessor;
import app.log.writer.ActivityLogWriter;
import app.sdk.core.engine.session.writer.PassiveLogPartWriter;
import app.sdk.core.engine.session.writer.SynchronizedSessionManager;
import app.persistence.DeviceStatsDatabase;
import app.persistence.LogDatabase;
import app.service.JobService;
import app.call.LogController;
import app.sdk.client.core.tasks.logs.LogSourceCache;
import app.persistence.cache.CachedRepository;

public class PassiveDataService extends BaseService {

	public static PassiveDataService instance = null;

	/**
	 * Closes all six stores, then clears instance; synchronized on this like handleFailure and
	 * handOffSessionState, so these never interleave on one object.
	 */
	@Override
	public synchronized void handleStart() {
		sessionState.close();
		requestStore.close();
		settingsStore.close();
		eventStore.close();
		sequenceCounter.close();
		currentTask.close();

		instance = null;
	}

	@Override
	public void handleStop() {
		final SdkCore sdk = SdkCore.instance;
		// Set first, because handOffSessionState swaps the database on instance rather than on
		// this.
		instance = this;
		sessionState = new LogDatabase(SdkCore.appFlavor);

		// These four stores are opened on existing objects, not created here, so they must be
		// non-null before start; only sessionState and currentTask are built anew.
		requestStore.openUserCoverageDb();

		settingsStore.open("MelteMexCoverageGlobal.sqlite", 3002000);
		eventStore.open("MelteMexProcess.sqlite", 6003000);
		sequenceCounter.open("MelteMexUserReports.sqlite", 6004000);

		currentTask = new DeviceStatsDatabase();
		currentTask.open("MelteMexDeviceStats.sqlite", 5002000);

		analyticsSink = new LogController();

		// Each module part is created only when missing; after handleDone sets modules to null,
		// the next start rebuilds all of them. The traffic cache reaches the environment only when
		// a new TrafficHost is made.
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

		// Nothing here creates parserState, so it is registered only when already attached.
		if ( modules.parserState != null) {
			modules.parserState.register();
		}

		gpsSink = new JobService();

		if ( sdk.components.deviceStats == null ) {
			sdk.components.deviceStats = new DeviceStatsAgent();
		}
		sdk.components.deviceStats.scheduleTasks();

		if ( sdk.components.eventProcessor == null ) {
			sdk.components.eventProcessor = new EventProcessor();
		}
		
		flushTarget = new SynchronizedSessionManager();

		stateHolder = new PassiveLogPartWriter();

		pendingTask = new ActivityLogWriter();
		
	}

	@Override
	public synchronized void handleFailure() {
		final SdkCore sdk = SdkCore.instance;
		sdk.profiler.beginEvent( "flushDaos");

		flushPendingLogs();

		// Four independent groups: a throw skips only the rest of its own group and is logged,
		// never rethrown.
		if ( sessionState != null && sessionState.database != null) {
			try {
				((CachedRepository) sessionState.activities).flushCache();

				((CachedRepository) sessionState.operators).flushCache();
			} catch ( Exception e) {
				SdkCore.instance.logManager.defaultTarget.log( "FlushDaos failed... status passive data lost");
			}

			try {
				((CachedRepository) sessionState.systems).flushCache();

				((CachedRepository) sessionState.radios).flushCache();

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

		}

		// Coverage caches are committed with applyPending, and only when requestStore exists; the
		// object returned by handOffSessionState has requestStore set to null.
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

		// parserState and sendQueue must both be set, as neither is null-checked; modules ends up
		// null, so the next handleStop builds a fresh set.
		modules.parserState.sdk.context.unregisterReceiver( modules.parserState.receiver);
		modules.sendQueue.sdk.subscribers.processSubscriber.removeListener( modules.sendQueue.listener);
		modules.sendQueue.lock.release();
		modules.sendQueue.shutdown();
		modules.eventQueue = null;
		modules.timerState = null;
		modules.sendQueue = null;
		modules.parserState = null;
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
			final BaseService that = new PassiveDataService();
			// The returned object takes the live session database and null for the other four
			// stores; instance, which is this object after handleStop, then continues with a new
			// LogDatabase.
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
