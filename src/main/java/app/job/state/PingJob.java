/*
 * Measures one ping round trip on a worker thread and reports a single result record to the
 * parent. The first onProgress call starts PingWorker. The worker may warm up a 3G data connection
 * with an HTTP GET, then pings the host from the PingSpec, dispatching PingEvent snapshots of its
 * record along the way. onSelfMessage keeps the latest snapshot in lastPing and, on the worker's
 * last event, completes the job with that snapshot's origin. complete is also reached from the
 * cancel, child-finished and failure hooks; its finished flag lets only the first call report.
 */
package app.job.state;

import app.call.model.BearerType;
import app.call.model.JobResult;
import app.call.state.MiniRecord;
import app.call.state.ReadOnlyMiniRecord;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.PingSpec;
import app.call.model.RadioTech;
import ping.Pinger;
import sms.geometry.FloatValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

public class PingJob extends JobTask {

    // PING Settings
    public PingSpec network;

    // Execution Thread Members
    public Thread workerThread = null;

    /**
     * Latest snapshot from the worker; complete builds the reported record from it.
     */
    public ReadOnlyMiniRecord lastPing = new ReadOnlyMiniRecord();

    /**
     * Set by the first complete call; later calls return at once.
     */
    public boolean finished = false;

    /**
     * Created along with the job; its thread is started only by onProgress.
     */
    public PingWorker worker = new PingWorker();

    public PingJob(JobExecutorAgent context) {
        super(context);
    }

    @Override
    public void onStart() {
        network = (PingSpec) spec;
    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onChildDone() {

    }

    @Override
    public void onCancel(boolean forced) {
        // A forced cancel reports CancelledUser; any other cancel reports UnknownError.
        if(forced) {
            complete(JobResult.CancelledUser);
        } else {
            complete(JobResult.UnknownError);
        }
    }

    @Override
    public void onChildFinished() {
        // onChildFinished and onFailed both report Timeout, which lets complete estimate a missing
        // round trip.
        complete(JobResult.Timeout);
    }

    @Override
    public void onChildMessage(Message message) {

    }

    @Override
    public void onSelfMessage(Message message) {
        if (message instanceof PingEvent) {
            PingEvent event = (PingEvent) message;
            lastPing = new ReadOnlyMiniRecord(event.result);
            // The worker sets succeeded only on its last event, whatever that event's origin, so
            // the job completes and stops only then. Earlier events just update lastPing.
            if (event.succeeded) {
                complete(lastPing.origin);
                sendStop();
            }
        } else {
            // Any other self message is forwarded to the parent unchanged.
            sendToParent(message);
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onMessageFromChild(Message message) {

    }

    @Override
    public void onProgress(int progress) {
        // Only the first call starts the worker; later progress calls do nothing.
        if(workerThread == null) {
            log("--- PING START ---");
            workerThread = new Thread(worker);
            workerThread.start();
        }
    }

    @Override
    public void onFailed() {
        complete(JobResult.Timeout);
    }

    /**
     * Synchronized together with the finished flag, so at most one result is reported, from
     * whichever caller gets here first.
     */
    public final synchronized void complete(JobResult result) {
        if (finished) return;

        MiniRecord mutableResult = new MiniRecord(lastPing);
        mutableResult.coverage = spec;
        if (mutableResult.timestamp == null) {
            // No timestamp yet: use the current system time
            mutableResult.timestamp = System.currentTimeMillis();
        } else if (mutableResult.rank == null && (result == JobResult.Timeout || result == JobResult.CancelledUser)
                && mutableResult.sentTime != null) {
            // sentTime is stored as an offset from timestamp, so this is the time since the ping
            // was sent: with timestamp 1000, sentTime 50 and now 3050, rank becomes 2000. Only a
            // timeout or user cancel with no measured rank gets this estimate.
            long rtt = System.currentTimeMillis() - mutableResult.timestamp - mutableResult.sentTime;
            mutableResult.rank = (int) rtt;
        }
        mutableResult.origin = result;
        lastPing = new ReadOnlyMiniRecord(mutableResult);

        finished = true;
        // Send result ping to parent
        sendToParent(lastPing);
        // Log the result
        log("--- PING END ---");
        log("--- mInitTimestamp: " + lastPing.timestamp);
        log("--- mRtt: " + lastPing.rank);
        log("--- mAccessStatus: " + lastPing.origin);
    }


    /**
     * Builds pingResult step by step on its own thread and sends each stage to the job as a
     * PingEvent copy; the final event is marked succeeded.
     */
    public class PingWorker implements Runnable {
        public Pinger client;

        public MiniRecord pingResult;

        /**
         * Cleared while the warm-up GET runs and set again only if the GET finishes without an
         * exception, so a failed warm-up skips the ping.
         */
        public boolean inProgress;

        /**
         * Scratch space, used here only to drain the warm-up response.
         */
        public byte[] buffer = new byte[8192];

        public PingWorker() {
            inProgress = true;
            pingResult = new MiniRecord();
            client = new Pinger(context.logger);
        }

        @Override
        public void run() {
            if (client != null) {
                JobResult badResultCode;

                // Start time of the measurement; sentTime below is taken relative to it.
                pingResult.setTimestamp(System.currentTimeMillis());
                dispatch(new PingEvent(new ReadOnlyMiniRecord(pingResult), false));

                // Warm up the mobile data connection with an HTTP GET on 3G
                if (!cancelled && !childFinished && network.httpGetUrl != null && !network.httpGetUrl.isEmpty()
                        && context.connectivityHelper.getConnectionType() != BearerType.Wifi
                        && (context.connectivityHelper.getNetworkGeneration() == RadioTech._3g)) {
                    // A failed warm-up leaves the record's origin at Invalidate.
                    badResultCode = JobResult.Invalidate;
                    HttpURLConnection connection = null;
                    InputStream httpGetInputStream = null;
                    try
                    {
                        log("Starting HS Ping GET");
                        inProgress = false;
                        URL httpCall = new URL(network.httpGetUrl);
                        connection = (HttpURLConnection) httpCall.openConnection();
                        connection.setUseCaches(false);
                        connection.setRequestProperty("connection", "close");
                        connection.setDoInput(true);
                        connection.setDoOutput(false);
                        connection.setRequestMethod("GET");
                        checkInterrupted();
                        connection.connect();

                        // Wait for Input connection to be established (But we don't care about the data)
                        log("DNS resolved to: " + network.httpGetUrl);
                        log("GET content length: " + connection.getContentLength());
                        httpGetInputStream = connection.getInputStream();

                        // just consume the whole stream
                        int count = httpGetInputStream.read(buffer, 0, 8192);
                        // read returns -1 at the end of the stream, which ends the loop; the bytes
                        // are discarded.
                        while(count > 0) {
                            count = httpGetInputStream.read(buffer, 0, 8192);
                        }

                        httpGetInputStream.close();

                        connection.disconnect();
                        checkInterrupted();
                        inProgress = true;
                        log("HS Ping GET Ended");
                    }
                    catch(MalformedURLException badUrlE)
                    {
                        log("Malformed URL in Warm up get.");
                        pingResult.setOrigin(badResultCode);
                    }
                    catch(ProtocolException protE)
                    {
                        log("ProtocolException in Warm up get");
                        pingResult.setOrigin(badResultCode);
                    }
                    catch(IOException ioE)
                    {
                        log("IOException in Warm up get.");
                        pingResult.setOrigin(badResultCode);
                    }
                    catch(InterruptedException e)
                    {
                        log("Warm Up get interrupted");
                        pingResult.setOrigin(badResultCode);
                    }
                    finally
                    {
                        if (httpGetInputStream != null) {
                            try {
                                httpGetInputStream.close();
                            } catch (IOException closeE) {
                                // Nothing more to do if the stream cannot be closed
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    dispatch(new PingEvent(new ReadOnlyMiniRecord(pingResult), false));
                }

                if(inProgress && !cancelled && !childFinished)
                {
                    // The origin starts as UnknownError, so a ping that never gets a result keeps
                    // that status.
                    badResultCode = JobResult.UnknownError;
                    log("Starting ping");
                    pingResult.setOrigin(badResultCode);

                    try
                    {
                        // Stored as milliseconds since timestamp, not as an absolute time.
                        pingResult.setSentTime(System.currentTimeMillis() - pingResult.timestamp);
                        dispatch(new PingEvent(new ReadOnlyMiniRecord(pingResult), false));

                        client.startPing(network.packetSize, network.hostName);
                        checkInterrupted();
                        int rtt = client.awaitResult();
                        checkInterrupted();

                        // A zero or negative round trip from awaitResult counts as a timeout.
                        if (rtt > 0) {
                            pingResult.setOrigin(JobResult.Ok);
                            pingResult.setRank(rtt);
                        } else {
                            pingResult.setOrigin(JobResult.Timeout);
                        }
                        checkInterrupted();
                    }
                    catch (UnknownHostException e) {
                        // UnknownHostException is a subclass of IOException, so its catch has to
                        // come first.
                        log("Ping Failed: Host unrecheable");
                        pingResult.setOrigin(badResultCode);
                        dispatch(new PingEvent(new ReadOnlyMiniRecord(pingResult), false));
                    }
                    catch (IOException e) {
                        context.logException("[#PingJobTask]: Ping Command not available", e);
                        pingResult.setOrigin(badResultCode);
                        dispatch(new PingEvent(new ReadOnlyMiniRecord(pingResult), false));
                    }
                    catch(InterruptedException e) {
                        // An interrupt sends no extra event; the record keeps the origin it had
                        // when the interrupt was seen.
                        log("Ping task interrupted");
                    }
                    catch (Exception e) {
                        context.logException("[#PingJobTask]: Unknown Error", e);
                        pingResult.setOrigin(badResultCode);
                        dispatch(new PingEvent(new ReadOnlyMiniRecord(pingResult), false));
                    }
                    log("ping ended");
                }

                // Reports full progress, then sends the final event that makes onSelfMessage
                // complete the job.
                dispatch(new FloatValue(1.0f));
                dispatch(new PingEvent(new ReadOnlyMiniRecord(pingResult), true));
            }
        }

        public final void checkInterrupted() throws InterruptedException {
            // isInterrupted leaves the flag set, so later checks throw as well.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }

    }

    public final void log(String message) {
        context.logMessage("[#PingJobTask]: " + message);
    }

    /**
     * succeeded marks the worker's last event, not a successful ping.
     */
    public class PingEvent extends Message {

        public boolean succeeded = false;

        public ReadOnlyMiniRecord result = null;

        public PingEvent(ReadOnlyMiniRecord result, boolean succeeded) {
            this.result = result;
            this.succeeded = succeeded;
        }
    }
}
