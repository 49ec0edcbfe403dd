package app.job.state;

import app.call.model.JobResult;
import app.call.state.CallState;
import app.call.state.NoOpCallState;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.UdpSpec;
import ch.dorlevan.meltemex.core.jobs.tasks.impl.udp.UdpClientConfiguration;
import ch.dorlevan.meltemex.core.jobs.tasks.impl.udp.UdpJniBridge;
import ch.dorlevan.meltemex.core.jobs.tasks.impl.udp.UdpStatistics;
import sms.geometry.FloatValue;

public class UdpJobTask extends JobTask {

	public UdpWorker worker;
	public NoOpCallState statistics;
	public boolean finished;

	public UdpJobTask(JobExecutorAgent context) {
		super(context);
	}

	@Override
	public void onStart() {
	}
	@Override
	public void onStartMessage() {

	}
	@Override
	public void onChildDone() {

	}
	@Override
	public void onChildFinished() {

	}
	@Override
	public void onStop() {
		stopConnection(JobResult.Timeout);
	}
	@Override
	public void onCancel(boolean user) {
		// A user cancel is reported as CancelledUser. Any other cancel becomes UnknownError.
		stopConnection(user ? JobResult.CancelledUser : JobResult.UnknownError);
	}
	@Override
	public void onFailed() {
		JobResult result = JobResult.Timeout;
		stopConnection(result);
	}

	@Override
	public void onMessageFromChild(Message msg) {

	}

	@Override
	public void onChildMessage(Message msg) {

	}
	/**
	 * Synchronized and guarded by finished, so the first caller wins: stopConnection and the
	 * worker's final event can both arrive, but the result is sent to the parent and sendStop runs
	 * only once.
	 */
	public final synchronized void finish(JobResult accessStatus) {
		if (!finished) {
			CallState stats = new CallState(statistics);
			// A zero score is treated as no measurement. The value is dropped, and an Ok result is
			// downgraded to UnknownError.
			if (stats.score != null && stats.score == 0.0) {
				stats.score = null;
			    if(accessStatus == JobResult.Ok)
				    accessStatus = JobResult.UnknownError;
			}
            if(stats.peak != null && stats.peak == 0.0){
                stats.peak = null;
            }
			stats.coverage = spec;
			if(stats.timestamp == null) {
				stats.timestamp = System.currentTimeMillis();
			}
			if(stats.duration == null) {
				stats.duration = System.currentTimeMillis();
			}
			stats.cause = accessStatus;
			statistics = new NoOpCallState(stats);
			finished = true;

			sendToParent(statistics);

			log("--- UDP END ---");
			log("--- mInitTimestamp: " + statistics.timestamp);
			log("--- mCurrentTimestamp: " + statistics.duration);
			log("--- duration: " + (statistics.duration - statistics.timestamp));
			log("--- Time: [" + statistics.ceiling + "; " + statistics.floor + "]");
			log("--- AvgTime: " + statistics.score);
			log("--- Packets sent:" + statistics.mode + ", lost: " + statistics.zone + ", correct: " + statistics.level + ", discarded: " + statistics.group);
			log("--- Client  read:" + statistics.slot + ", lost: " + statistics.tier + ", duplicate: " + statistics.rank + ", total: " + statistics.index);
			log("--- Server  read:" + statistics.pair + ", lost: " + statistics.channel + ", duplicate: " + statistics.band + ", total: " + statistics.spot);
			log("--- Jitter: " + statistics.peak);
			log("--- mAccessStatus: " + statistics.cause);

            sendStop();
		}
	}

	public class UdpStateEvent extends Message {

		public boolean ended = false;
		public NoOpCallState snapshot = null;

		public UdpStateEvent(NoOpCallState snapshot, boolean ended){
			this.snapshot = snapshot;
			this.ended = ended;
		}

	}

	@Override
	public void onSelfMessage(Message msg) {
		if(msg instanceof UdpStateEvent){
			UdpStateEvent state = (UdpStateEvent) msg;
			// Each worker event replaces the whole statistics snapshot. Only the final one
			// finishes the task, using the cause it carries.
			statistics = new NoOpCallState(state.snapshot);
			if(state.ended){
				finish(statistics.cause);
			}
		}
	}

	@Override
	public void onProgress(int progress) {
		// The first progress tick starts the worker. Later ticks only report progress.
		if (worker == null) {
			log("--- UDP START ---");

			statistics = new NoOpCallState();
			finished = false;
			worker = new UdpWorker();
			worker.start();
		}else {
			synchronized (worker.lock) {
				if(worker.cancelled) return;
			}
			float progress_value = 0.0f;
			// A negative id means no native connection exists yet, so progress stays 0.
			if(worker.connectionId >= 0){
				progress_value = UdpJniBridge.GetProgress(worker.connectionId);
			}
			sendToParent(new FloatValue(progress_value));
		}
	}

	public class UdpWorker extends Thread {
        public int connectionId;
        public CallState statsBuilder;
		public boolean cancelled = false;
		public final Object lock = new Object();

        public UdpWorker(){
            // unboxes the packet count; the result is not used
            ((UdpSpec) spec).minPort.intValue();
            setName("UdpWork Thread");
        }

		@Override
		public void run() {
			statsBuilder = new CallState(statistics);
			statsBuilder.timestamp = System.currentTimeMillis();
            statsBuilder.setCause(JobResult.UnknownError);

			// An early snapshot marked UnknownError gives a stop before the run ends a start
			// timestamp to report.
			dispatch(new UdpStateEvent(new NoOpCallState(statsBuilder), false));

            log("Starting udp");

            UdpSpec udpSpec = (UdpSpec) spec;

            statsBuilder.setCause(JobResult.UnknownError);

					int return_value = -1;

					try {

                        // The native library is loaded at most once per process, guarded by the
                        // shared enabled flag.
                        if(!UdpJniBridge.enabled) {
                            UdpJniBridge.enabled = true;
                            System.loadLibrary("UdpClient");
                        }

                        UdpClientConfiguration config = new UdpClientConfiguration();
                        config.pHostName = udpSpec.label;
                        // shortValue keeps only the low 16 bits, so a port of 40000 becomes
                        // -25536.
                        config.port = udpSpec.port.shortValue();
                        config.numPackets = udpSpec.minPort;
                        config.packetInterval = udpSpec.maxRate;
                        config.packetSize = udpSpec.maxPort;
                        config.packetTimeout = udpSpec.minRate;
						connectionId = UdpJniBridge.Init(config);

						if(connectionId >= 0){

							UdpStatistics udpStatistics = new UdpStatistics();
							return_value = UdpJniBridge.ManageConnections(connectionId, udpStatistics);
							statsBuilder.setMode((Integer) udpStatistics.packetsSent);
							statsBuilder.setLevel(udpStatistics.packetsCorrect);
							statsBuilder.setGroup(udpStatistics.packetsDiscarded);
							statsBuilder.setZone(udpStatistics.packetsLost);
							statsBuilder.setPair(udpStatistics.serverReadPackets);
							statsBuilder.setBand(udpStatistics.serverDuplicatedPackets);
							statsBuilder.setChannel(udpStatistics.serverLostPackets);
							statsBuilder.setSpot(udpStatistics.serverTotalReadPackets);
							statsBuilder.setRank(udpStatistics.clientDuplicatedPackets);
							statsBuilder.setTier(udpStatistics.clientLostPackets);
							statsBuilder.setSlot(udpStatistics.clientReadPackets);
							statsBuilder.setIndex(udpStatistics.clientTotalReadPackets);
							statsBuilder.setScore(udpStatistics.avgTime);
							statsBuilder.setCeiling(udpStatistics.minTime);
							statsBuilder.setFloor(udpStatistics.maxTime);
							statsBuilder.setPeak(udpStatistics.jitter);
							statsBuilder.setAverage(udpStatistics.packetLoss);

                            // Success needs both a zero return code and a non-zero average time.
                            // Anything else stays UnknownError.
                            if ((return_value != 0) || (udpStatistics.avgTime == 0.0 )) {
								log("Unknown Error " + return_value);
								statsBuilder.setCause(JobResult.UnknownError);
							} else {
								statsBuilder.setCause(JobResult.Ok);

							}

						}
						else
						{
							log("Error retrieving stats: " + connectionId);

						}
                        // Resetting to -1 makes later progress polls report 0 instead of querying
                        // a released connection.
                        connectionId = -1;
					} catch (Exception e) {
						context.logException("[#UdpJobTask]: Unknown Error", e);

					}
				log("udp ended");

            statsBuilder.setDuration(System.currentTimeMillis());

			// Holding the lock keeps the cancelled check and the final event in step with
			// stopConnection. After a cancel, the 1.0 progress is not sent, but the end event is
			// still dispatched and finish ignores it.
			synchronized (lock) {
                if(!cancelled) {
                    sendToParent(new FloatValue(1.0f));
                }
				dispatch(new UdpStateEvent(new NoOpCallState(statsBuilder), true));
            }
        }
	}

	public final void log(String msg) {
		context.logMessage("[#UdpJobTask]: " + msg);
	}

	public final void stopConnection(JobResult reason) {
		if(worker != null) {
			float progress_value = UdpJniBridge.GetProgress(worker.connectionId);
			// A run that has already reached full progress is not torn down here. Its own end
			// event decides the result.
			if(progress_value < 1.0f){
				UdpJniBridge.TerminateConnection(worker.connectionId);
				synchronized (worker.lock) {
					worker.cancelled = true;
				}
				finish(reason);
			}
		}
	}

}
