/*
 * Measures an FTP connection and a single upload or download on a worker thread and reports the
 * outcome as a detailed record. onStart stores the spec, and the first onProgress call starts
 * TransferWorker. The worker dispatches TransferResultEvent snapshots back to this task, and
 * onSelfMessage keeps the newest one as lastResult. A final event calls finish, which fills in any
 * missing timing and status fields, sends the record and stops the task. Transferred bytes pass
 * through the atomic bytesTransferred counter, which reportBytes drains, while ftpState tells
 * onSelfMessage which result field holds the outcome.
 */
package app.job.state;

import android.os.SystemClock;

import app.call.model.JobResult;
import app.call.model.NetDirection;
import app.call.state.DetailedRecord;
import app.call.state.ReadOnlyDetailedRecord;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.FtpSpec;
import sms.geometry.FloatValue;
import sms.time.TimedSample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpJobTask extends JobTask
{
	public FtpJobTask (JobExecutorAgent actor) {
        super (actor);
    }

    @Override
    public void onStart() {
        config = (FtpSpec) spec;
    }
    @Override
    public void onProgress(int idleTime)
    {
        // startTime is reset on every tick, so the duration finish reports covers only the time
        // since the last tick; the thread null check keeps it to one worker per run.
        startTime = SystemClock.elapsedRealtime();

        if (thread == null) {
            log("--- FTP START ---");

			thread = new Thread (new TransferWorker ());
			thread.start ();
		}

        // Bytes counted since the previous tick are reported with the idle time as their duration.
        reportBytes(idleTime);
	}

    @Override
    public void onFailed() {
        // Timeouts from the agent and from the child both end the measurement as Timeout.
        finish(JobResult.Timeout);
    }

    @Override
    public void onCancel(boolean userRequest) {
        if (userRequest)
            finish(JobResult.CancelledUser);
        else finish(JobResult.UnknownError);
    }
    @Override
    public void onStop() {
    }
    @Override
    public void onChildFinished()
    {
        finish(JobResult.Timeout);
    }
    @Override
    public void onChildMessage(Message message)
    {
        // do nothing
    }
    
    @Override
    public void onSelfMessage(Message message)
    {
        if (message instanceof TransferResultEvent) {
            TransferResultEvent event = (TransferResultEvent) message;

            // Every event replaces lastResult, including interim ones with success still false, so
            // finish always starts from the newest snapshot.
            lastResult = new ReadOnlyDetailedRecord (event.result);

            if (event.success) {
                // While Connecting the connection outcome is in recipient; after transfer starts
                // it is in sender.
                switch (ftpState.get()) {
                case Connecting:
                    finish(lastResult.recipient);
                    break;
                case Transferring:
                    finish(lastResult.sender);
                    break;
                }
            }
        }
        else sendToParent(message);
    }

    @Override
    public void onStartMessage()
    {
        // do nothing
    }
    
    @Override
    public void onMessageFromChild(Message message)
    {
        // do nothing
    }
    
    @Override
    public void onChildDone()
    {
        // do nothing
    }

    /**
     * Synchronized and guarded by finished, so it runs once even when cancel, timeout and a worker
     * event all call it.
     */
    public final synchronized void finish(JobResult status)
    {
        if (finished.get ())
            return;

        // Interrupting makes the worker's next checkInterrupted throw, which ends its loop and
        // leads to disconnect in run's finally.
        if (thread != null) {
            thread.interrupt ();
            thread = null;
        }

        DetailedRecord result = new DetailedRecord(lastResult);

        result.coverage = spec;
        result.body = buildUrl(config);

        if (result.timestamp == null)
            result.timestamp = System.currentTimeMillis();

        // A null slot means the connection delay was never recorded, so the status becomes the
        // connection result and slot the time since timestamp, e.g. timestamp 1000 and now 4000
        // gives 3000. Otherwise a null parts means the transfer did not finish, so the status goes
        // to sender and parts counts from deliveredTime if the transfer began.
        if (result.slot == null) {
            result.recipient = status;
            result.slot = (int) (System.currentTimeMillis() - result.timestamp);
        }
        else
        if (result.parts == null) {
            result.sender = status;

            if (result.deliveredTime != null)
                result.parts = (int) (System.currentTimeMillis() - result.deliveredTime);
        }

        // Set before the final report so worker events still arriving during the report are
        // ignored by later finish calls.
        finished.set(true);
        // Drains bytes counted since the last tick so none are lost.
        reportBytes((int) (SystemClock.elapsedRealtime() - startTime));
        sendToParent(lastResult = new ReadOnlyDetailedRecord(result));
        log("--- FTP END ---");
        log("--- Connection status: " + lastResult.recipient);
        log("--- Connection delay: " + lastResult.slot);
        log("--- Transfer duration: " + lastResult.parts);
        log("--- Transfer status: " + lastResult.sender);
        log("--- Transferred bytes size: " + lastResult.createdTime);
        sendStop();
    }

    public final void reportBytes(int duration) {
        // getAndSet(0) counts each byte in exactly one sample: 20000 accumulated bytes give one
        // sample of 20000 and leave the counter at 0, while 0 bytes send nothing.
        long size = bytesTransferred.getAndSet(0);

        if (size > 0L)
            sendToParent(new TimedSample(size, config.transferMode, duration));
    }
    
    public final String buildUrl(FtpSpec config) {
    	StringBuilder sb = new StringBuilder();
    	
    	if (! config.host.startsWith("ftp://"))
    		sb.append("ftp://");
    	
        sb.append(config.host);
        
    	if (config.user.equals(".")) {
    		sb.append("/");
    	} else {
	    	if (! config.user.startsWith("/"))
	    		sb.append("/");
	    	
	    	sb.append(config.user);
	    	
	    	if (! config.user.endsWith("/"))
	    		sb.append("/");
    	}
    	
    	sb.append(config.path);
    	
    	return sb.toString();
    }

    public class TransferWorker implements Runnable
    {
        /**
         * 8192 bytes each, which is also the largest chunk the upload loop writes, so out.write
         * never reads past localBuffer.
         */
        public byte [] localBuffer = new byte [8192];
        public byte [] remoteBuffer = new byte [8192];
        public FTPClient ftpClient;
        /**
         * A single event object is reused; each dispatch gives it a fresh read-only snapshot of
         * progressResult, and success stays false until a failure report or the final Ok report
         * sets it.
         */
        public TransferResultEvent event = new TransferResultEvent ();
        public DetailedRecord progressResult = new DetailedRecord();
        /**
         * Progress threshold: a fraction is sent only when the running total passes it.
         */
        public Long bytesReported = 0L;

        public final void checkInterrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();
        }

        @Override
        public void run ()
        {
            try {
                if (connect())
                    transfer ();
            }
            finally {
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.disconnect();
                    }
                    catch (IOException e) {
                        logError (FtpJobTask.this, e.getMessage(), e);
                    }
                }
            }
        }

        public final boolean connect() {
            try {
                // The first dispatch only records the start timestamp; success is false, so
                // onSelfMessage stores it without finishing.
                progressResult.setTimestamp(System.currentTimeMillis());
                event.result = new ReadOnlyDetailedRecord(progressResult);

                dispatch(event);

                ftpClient = new FTPClient();

                // Delay is measured with nanoTime, e.g. 250,000,000 ns of connect, login and mode
                // setup gives 250 ms.
                long startTime = System.nanoTime();

                ftpClient.connect(InetAddress.getByName(config.host));

                log("Connected to " + config.host + " on " + ftpClient.getRemotePort());
                checkInterrupted();

                // A non-positive reply after connecting is treated as a connection failure without
                // trying to log in.
                if (! FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    reportConnectFailure();

                    return false;
                }

                // A rejected login becomes an IOException and ends in reportConnectFailure via the
                // catch below.
                if (! ftpClient.login(config.password, config.directory))
                    throw new IOException("Login incorrect.");

                checkInterrupted();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                // Select the data connection mode
                if (config.passive) {
                    ftpClient.enterLocalPassiveMode();
                }
                else {
                    ftpClient.enterLocalActiveMode();
                }

                long duration = (System.nanoTime() - startTime) / 1000000L;
                log("Connection delay: " + duration + " ms");

                // The connection result is recorded but success stays false, so the task keeps
                // waiting and run goes on to transfer.
                progressResult.setRecipient(JobResult.Ok);
                progressResult.setSlot((int) duration);
                event.result = new ReadOnlyDetailedRecord(progressResult);

                dispatch(event);

                return true;
            }
            catch (IOException e) {
                logError(FtpJobTask.this, e.getMessage(), e);
                reportConnectFailure();
            }
            catch (InterruptedException e) {
                log("FtpJobTask interrupted");
                reportConnectFailure();
            }
            catch (Exception e) {
                logError(FtpJobTask.this, e.getMessage(), e);
                reportConnectFailure();
            }

            return false;
        }

        public final void transfer() {
            try {
                // From here on, final events map to sender in onSelfMessage.
                ftpState.set(FtpState.Transferring);
                int totalSize = 0;
                long transferDuration = 0L;
                String directory = config.user;

                // Normalizes the directory to have leading and trailing slashes, e.g. "d" becomes
                // "/d/".
                if (! directory.startsWith("/"))
                    directory = "/" + directory;

                if (! directory.endsWith("/"))
                    directory = directory + "/";

                if (config.transferMode == NetDirection.Down) {
                    FTPFile[] files = null;

                    if (directory.equals("./")) {
                        files = ftpClient.listFiles(config.path);
                    }
                    else {
                        files = ftpClient.listFiles(directory + config.path);
                    }

                    // The size comes from the first listing entry, and only when positive;
                    // otherwise fileSize stays null and reportProgress sends no fraction.
                    if (files.length > 0) {
                        if (files[0].getSize() > 0)
                            fileSize = files[0].getSize();
                    }
                }
                else fileSize = config.port;

                // The job tag suffix names the uploaded file; this name is used only by the upload
                // and its later deletion.
                String remoteFile = directory + config.path + "." + context.jobTag;

                if (config.transferMode == NetDirection.Up) {
                    OutputStream out = ftpClient.storeFileStream(remoteFile);

                    if (out != null) {
                        // Marks the start of data transfer; finish uses it to compute parts when
                        // the transfer never completes.
                        progressResult.setDeliveredTime(System.currentTimeMillis());
                        event.result = new ReadOnlyDetailedRecord(progressResult);

                        dispatch(event);

                        int length;
                        long t0 = System.nanoTime();
                        // The upload sends config.port bytes from localBuffer.
                        long dataLength = config.port;

                        try {
                        while (dataLength > 0) {
                            checkInterrupted ();

                            // Chunk size depends on the technology level
                            int technologyLevel = context.connectivityHelper.getNetworkGeneration().ordinal() + 1;
                            // E.g. 10000 bytes at level 3 or higher go as 8192 then 1808, while
                            // level 1 sends 64-byte chunks.
                            int chunkSize = (int) Math.min(dataLength,
                                technologyLevel == 1 ? 64 :
                                technologyLevel == 2 ? 256 : 8192);

                            out.write(localBuffer, 0, chunkSize);

                            bytesTransferred.addAndGet(chunkSize);
                            dataLength -= chunkSize;
                            totalSize += chunkSize;
                            length = chunkSize;

                            if (length >= 0) {
                                progressResult.setCreatedTime((long) totalSize);
                                reportProgress(totalSize);
                            }
                        }

                        } finally {
                            out.close ();
                        }
                        // Commons Net needs completePendingCommand after a data stream is closed
                        // to finish the transfer command before the next one.
                        ftpClient.completePendingCommand();
                        transferDuration = (System.nanoTime() - t0) / 1000000L;
                    }
                    else throw new IOException();
                }
                else if (config.transferMode == NetDirection.Down) {
                    InputStream in = ftpClient.retrieveFileStream(directory + config.path);

                    if (in != null) {
                        progressResult.setDeliveredTime(System.currentTimeMillis());
                        event.result = new ReadOnlyDetailedRecord(progressResult);

                        dispatch(event);

                        int length;
                        long t0 = System.nanoTime();
                        int bytesCount = 0;

                        try {
                        do {
                            checkInterrupted();

                            // read returns -1 at end of stream, which the check below excludes
                            // from the totals; the loop ends on 0 or -1.
                            bytesCount = in.read(remoteBuffer, 0, remoteBuffer.length);
                            length = bytesCount;

                            if (length >= 0) {
                                bytesTransferred.addAndGet(length);
                                totalSize += length;
                                progressResult.setCreatedTime((long) totalSize);
                                reportProgress(totalSize);
                            }
                        }
                        while (bytesCount > 0);

                        } finally {
                            in.close ();
                        }
                        ftpClient.completePendingCommand();
                        transferDuration = (System.nanoTime() - t0) / 1000000L;
                    }
                    else throw new IOException();
                }

                try {
                    // A failure while cleaning up, including deleting the uploaded file, is
                    // reported as a transfer failure.
                    ftpClient.noop();

                    if (config.transferMode == NetDirection.Up)
                        ftpClient.deleteFile(remoteFile);

                    ftpClient.logout();
                } catch (Exception e) {
                    logError(FtpJobTask.this, e.getMessage(), e);
                    reportTransferFailure();
                }

                log("Transfer duration: " + transferDuration + " ms");
                log("Transmitted:  " + totalSize + " bytes");

                // parts holds the transfer time in ms; success true makes onSelfMessage call
                // finish with the sender status Ok.
                progressResult.setParts((int) transferDuration);
                progressResult.setSender(JobResult.Ok);
                event.result = new ReadOnlyDetailedRecord(progressResult);
                event.success = true;

                dispatch(event);

            } catch (IOException | InterruptedException e) {
                log("---- FTP INTERRUPTED ----");
                reportTransferFailure();
            } catch (Exception e) {
                logError(FtpJobTask.this, e.getMessage(), e);
                reportTransferFailure();
            }
        }

        /**
         * success is set true so that, while still Connecting, onSelfMessage finishes with
         * recipient UnknownError.
         */
        public final void reportConnectFailure()
        {
            progressResult.setRecipient(JobResult.UnknownError);
            event.result = new ReadOnlyDetailedRecord(progressResult);
            event.success = true;

            dispatch(event);
        }

        public final void reportTransferFailure()
        {
            progressResult.setSender(JobResult.UnknownError);
            event.result = new ReadOnlyDetailedRecord(progressResult);
            event.success = true;

            dispatch(event);
        }

        /**
         * E.g. fileSize 100000 gives a step of 2001; at total 8192 the fraction 0.08192 is sent
         * and the threshold climbs 2001, 4002 and so on to 10005, so fractions go out at most
         * about every 2 percent.
         */
        public final void reportProgress(int bytesTransferred) {
            if(bytesReported == null)
                bytesReported = 0L;

            if(bytesReported < bytesTransferred) {
                if (fileSize != null)
                    sendToParent(new FloatValue(bytesTransferred / (float) fileSize));

                while (bytesReported < bytesTransferred) {
                    // With no size the step grows with the total: at 8192 bytes it is 1000 + 163 =
                    // 1163.
                    if(fileSize == null || fileSize == 0) {
                        bytesReported += 1000 + (bytesTransferred / 50);
                    }
                    else {
                        bytesReported += (fileSize / 50) + 1; //2% of file size
                    }
                }
            }
        }
    }

    public enum FtpState {Connecting, Transferring}

    public class TransferResultEvent extends Message
    {
        public boolean success = false;
        public ReadOnlyDetailedRecord result = new ReadOnlyDetailedRecord();
    }

    public static void logError(FtpJobTask actor, String message, Exception e) {
        actor.context.logException("[#FtpJobTask]: " + message, e);
    }
        
    public FtpSpec config;
    public AtomicBoolean finished = new AtomicBoolean(false);
    public long startTime = SystemClock.elapsedRealtime();
    public Thread thread = null;
    public ReadOnlyDetailedRecord lastResult = new ReadOnlyDetailedRecord ();
    public AtomicLong bytesTransferred = new AtomicLong ();
    /**
     * Null until transfer sets it from the listing or, for uploads, from config.port.
     */
    public Long fileSize;

    public AtomicReference<FtpState> ftpState = new AtomicReference<> (FtpState.Connecting);

    public final void log(String text) {
        context.logMessage("[#FtpJobTask]: " + text);
    }
}
