package app.job.state;

import android.os.SystemClock;

import app.call.model.JobResult;
import app.call.model.NetDirection;
import app.call.state.ExtendedRecord;
import app.call.state.ReadOnlyExtendedRecord;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.HttpSpec;
import sms.geometry.FloatValue;
import sms.time.TimedSample;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * HTTP download (GET) or upload (PUT) on worker threads, one per stream. A streaming spec opens
 * maxRetries connections spread over its hosts; otherwise one connection goes to the first host.
 * The access phase fills origin and accessTime, the transfer phase destination, transferTime and
 * the byte counts. A transfer ends at the end of the body or when the time limit (port, in
 * seconds, 0 for none) runs out.
 */
public class HttpTransferJobTask extends JobTask {

    public HttpSpec config;
    public AtomicBoolean finished = new AtomicBoolean(false);
    public long startTime = SystemClock.elapsedRealtime();
    public List<Thread> workers = null;
    public ExtendedRecord progressResult = new ExtendedRecord();
    public ReadOnlyExtendedRecord lastResult = new ReadOnlyExtendedRecord();
    public AtomicLong bytesTransferred = new AtomicLong();
    public AtomicLong totalBytes = new AtomicLong();
    public Long fileSize;
    public Long transferStartTime;
    public int runningStreams;
    public boolean streamFailed;
    /**
     * Pairs of (ms since the transfer started, bytes so far), one per tick, for the sustained
     * window.
     */
    public List<long[]> samples = new ArrayList<>();

    public HttpTransferJobTask(JobExecutorAgent context) {
        super(context);
    }

    @Override
    public void onStart() {
        config = (HttpSpec) spec;
    }

    @Override
    public void onProgress(int idleTime) {
        startTime = SystemClock.elapsedRealtime();

        if (workers == null) {
            log("--- HTTP START ---");
            startStreams();
        }
        else {
            synchronized (this) {
                if (transferStartTime != null) {
                    samples.add(new long[] {System.currentTimeMillis() - transferStartTime, totalBytes.get()});
                }
            }
            reportProgress();
        }

        reportBytes(idleTime);
    }

    public final synchronized void startStreams() {
        String[] hosts = config.headers;
        int streams = config.streaming && config.maxRetries != null ? Math.max(config.maxRetries, 1) : 1;
        if (!config.streaming) {
            hosts = new String[] {hosts[0]};
        }
        fileSize = config.proxy == NetDirection.Up ? config.fileSize : null;

        progressResult.setTimestamp(System.currentTimeMillis());
        progressResult.windowSize = config.retries;
        progressResult.streamHosts = new String[streams];
        lastResult = new ReadOnlyExtendedRecord(progressResult);

        workers = new ArrayList<>();
        runningStreams = streams;
        for (int i = 0; i < streams; i++) {
            String host = hosts[i % hosts.length];
            progressResult.streamHosts[i] = host;
            Thread thread = new Thread(new StreamWorker(host));
            workers.add(thread);
        }
        for (Thread thread : workers) {
            thread.start();
        }
    }

    /**
     * The first stream through sets the access result and starts the transfer phase.
     */
    public final synchronized void streamConnected(int accessTime, long contentLength) {
        if (progressResult.accessTime == null) {
            progressResult.setOrigin(JobResult.Ok);
            progressResult.accessTime = accessTime;
            progressResult.activeStreams = 0;
            transferStartTime = System.currentTimeMillis();
            if (config.proxy != NetDirection.Up && contentLength > 0) {
                fileSize = contentLength;
            }
        }
        else if (config.proxy != NetDirection.Up && contentLength > 0 && fileSize != null) {
            fileSize += contentLength;
        }
        progressResult.activeStreams++;
        dispatch(new TransferResultEvent(new ReadOnlyExtendedRecord(progressResult), false));
    }

    /**
     * Once the last stream ends the task finishes. A failed stream fails the access phase if no
     * stream got through, and the transfer otherwise.
     */
    public final synchronized void streamDone(boolean ok) {
        if (!ok) {
            streamFailed = true;
        }
        runningStreams--;
        if (runningStreams > 0 && ok) {
            return;
        }

        if (progressResult.accessTime == null) {
            progressResult.setOrigin(JobResult.UnknownError);
        }
        else {
            long end = System.currentTimeMillis();
            progressResult.transferTime = (int) (end - transferStartTime);
            progressResult.transferSize = totalBytes.get();
            progressResult.transferBytesWindow = windowBytes(end - transferStartTime, totalBytes.get());
            progressResult.setDestination(streamFailed ? JobResult.UnknownError : JobResult.Ok);
        }
        dispatch(new TransferResultEvent(new ReadOnlyExtendedRecord(progressResult), true));
    }

    /**
     * Bytes moved during the last windowSize ms of the transfer, or all of them when the
     * transfer was shorter. Example: window 2000, ended at 5000 ms with 900 bytes, 400 bytes at
     * the 3000 ms tick: 500.
     */
    public final long windowBytes(long elapsed, long total) {
        Integer window = config.retries;
        if (window == null || window <= 0 || elapsed <= window) {
            return total;
        }
        long before = 0L;
        for (long[] sample : samples) {
            if (sample[0] <= elapsed - window) {
                before = sample[1];
            }
        }
        return total - before;
    }

    @Override
    public void onSelfMessage(Message message) {
        if (message instanceof TransferResultEvent) {
            TransferResultEvent event = (TransferResultEvent) message;
            lastResult = event.result;
            if (event.done) {
                finish(lastResult.accessTime == null ? lastResult.origin : lastResult.destination);
            }
        }
        else sendToParent(message);
    }

    /**
     * One-shot; fills in the phase that never completed with the given status.
     */
    public final synchronized void finish(JobResult status) {
        if (finished.get())
            return;

        if (workers != null) {
            for (Thread thread : workers) {
                thread.interrupt();
            }
        }

        ExtendedRecord result = new ExtendedRecord(lastResult);
        result.coverage = spec;
        if (result.timestamp == null)
            result.timestamp = System.currentTimeMillis();

        if (result.accessTime == null) {
            result.origin = status;
            result.accessTime = (int) (System.currentTimeMillis() - result.timestamp);
        }
        else if (result.transferTime == null) {
            result.destination = status;
            long elapsed = System.currentTimeMillis() - transferStartTime;
            result.transferTime = (int) elapsed;
            result.transferSize = totalBytes.get();
            result.transferBytesWindow = windowBytes(elapsed, totalBytes.get());
        }

        finished.set(true);
        reportBytes((int) (SystemClock.elapsedRealtime() - startTime));
        sendToParent(lastResult = new ReadOnlyExtendedRecord(result));
        log("--- HTTP END ---");
        log("--- Access status: " + lastResult.origin);
        log("--- Access time: " + lastResult.accessTime);
        log("--- Transfer duration: " + lastResult.transferTime);
        log("--- Transfer status: " + lastResult.destination);
        log("--- Transferred bytes: " + lastResult.transferSize);
        sendStop();
    }

    public final void reportBytes(int duration) {
        long size = bytesTransferred.getAndSet(0);

        if (size > 0L)
            sendToParent(new TimedSample(size, config.proxy, duration));
    }

    /**
     * The share of the time limit used, or of the known size when there is no limit.
     */
    public final void reportProgress() {
        Long started = transferStartTime;
        if (started == null)
            return;
        if (config.port != null && config.port > 0) {
            sendToParent(new FloatValue(Math.min(1f, (System.currentTimeMillis() - started) / (config.port * 1000f))));
        }
        else if (fileSize != null && fileSize > 0) {
            sendToParent(new FloatValue(Math.min(1f, totalBytes.get() / (float) fileSize)));
        }
    }

    public final boolean timeUp() {
        Long started = transferStartTime;
        return config.port != null && config.port > 0 && started != null
                && System.currentTimeMillis() - started >= config.port * 1000L;
    }

    public class StreamWorker implements Runnable {
        public final String host;
        public final byte[] buffer = new byte[8192];

        public StreamWorker(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            boolean ok = false;
            try {
                long t0 = SystemClock.elapsedRealtime();
                connection = (HttpURLConnection) new URL(host).openConnection();
                connection.setUseCaches(false);
                if (config.proxy == NetDirection.Up) {
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setChunkedStreamingMode(buffer.length);
                    connection.connect();
                    OutputStream out = connection.getOutputStream();
                    streamConnected((int) (SystemClock.elapsedRealtime() - t0), 0L);
                    long left = fileSize != null ? fileSize : 0L;
                    while ((left > 0 || (fileSize == null && config.port != null && config.port > 0)) && !timeUp()) {
                        checkInterrupted();
                        int length = (int) (fileSize != null ? Math.min(left, buffer.length) : buffer.length);
                        out.write(buffer, 0, length);
                        left -= length;
                        count(length);
                    }
                    out.close();
                    ok = connection.getResponseCode() / 100 == 2;
                }
                else {
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        log("HTTP status " + code + " from " + host);
                        return;
                    }
                    streamConnected((int) (SystemClock.elapsedRealtime() - t0), connection.getContentLength());
                    InputStream in = connection.getInputStream();
                    int length;
                    while (!timeUp() && (length = in.read(buffer)) >= 0) {
                        checkInterrupted();
                        count(length);
                    }
                    in.close();
                    ok = true;
                }
            }
            catch (InterruptedException e) {
                log("HttpTransferJobTask interrupted");
            }
            catch (Exception e) {
                context.logException("[#HttpTransferJobTask]: " + e.getMessage(), e);
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
                streamDone(ok);
            }
        }

        public final void count(int length) {
            bytesTransferred.addAndGet(length);
            totalBytes.addAndGet(length);
        }

        public final void checkInterrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();
        }
    }

    /**
     * A snapshot of the record; done marks the last one, which ends the task.
     */
    public static class TransferResultEvent extends Message {
        public final ReadOnlyExtendedRecord result;
        public final boolean done;

        public TransferResultEvent(ReadOnlyExtendedRecord result, boolean done) {
            this.result = result;
            this.done = done;
        }
    }

    @Override
    public void onFailed() {
        finish(JobResult.Timeout);
    }

    @Override
    public void onCancel(boolean userRequest) {
        if (userRequest)
            finish(JobResult.CancelledUser);
        else finish(JobResult.UnknownError);
    }

    @Override
    public void onChildFinished() {
        finish(JobResult.Timeout);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onChildDone() {

    }

    @Override
    public void onChildMessage(Message message) {

    }

    @Override
    public void onMessageFromChild(Message message) {

    }

    public final void log(String text) {
        context.logMessage("[#HttpTransferJobTask]: " + text);
    }
}
