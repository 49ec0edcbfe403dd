package app.service;

import app.core.SdkCore;
import app.device.WakeLocks;
import app.device.agent.SessionCleaner;
import app.device.agent.SessionFlusher;

import ch.dorlevan.meltemex.core.subscribers.ServerCommSubscriber;

/**
 * State flags of the service and the worker threads it starts: server rounds, log uploads, log
 * writing and zip deletion. Each worker holds the network wake lock while it runs; the flags are
 * read and changed under the service lock.
 */
public abstract class ServiceLogicBase {

    public SdkCore app = SdkCore.instance;

    public boolean configRefreshed = false;

    public boolean downloadingConfig = false;

    public boolean forceRefresh = false;

    public boolean sendingLogs = false;

    public boolean jobRunning = false;

    public Integer currentJobId = null;

    public boolean logAgentRunning = false;

    public boolean zipDeleterRunning = false;

    public boolean paused = false;

    public boolean active = false;

    public Thread workerThread = null;

    public ServerCommSubscriber.Listener serverCommListener = null;

    /**
     * Returns true while a server round, an upload or a job still needs the network; otherwise
     * releases the network wake lock and returns false.
     */
    public synchronized boolean releaseNetworkLockIfIdle() {
        if (downloadingConfig || sendingLogs || jobRunning) {
            return true;
        }
        boolean released = false;
        try {
            WakeLocks.wakeLockMutex.lock();
            if (WakeLocks.networkWakeLock != null) {
                WakeLocks.networkWakeLock.release();
                WakeLocks.networkWakeLock = null;
                released = true;
            }
        } finally {
            WakeLocks.wakeLockMutex.unlock();
        }
        if (released) {
            app.logManager.defaultTarget.log("Release NETWORK WakeLock");
            SdkCore.updateDozeState();
        }
        return false;
    }

    /** Server traffic is allowed outside roaming, or in roaming when the user allows it. */
    public boolean isRoamingAllowedOrConfigured() {
        return !app.environment.connectivityMonitor.isRoaming()
                || app.environment.connectivityMonitor.isDataTransferAllowed();
    }

    /**
     * Runs one server round (config, registration and update check) on the worker thread. The
     * listener, when given, receives the round's messages. A round already running is not
     * started twice.
     */
    public synchronized void startServerComm(final ServerCommSubscriber.Listener listener, boolean reliable) {
        if (downloadingConfig) {
            return;
        }
        downloadingConfig = true;
        configRefreshed = false;
        WakeLocks.acquireNetworkWakeLock(app.context, "Server communication");
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerCommSubscriber serverComm = app.subscribers.serverCommSubscriber;
                if (listener != null) {
                    serverComm.addListener(listener);
                }
                try {
                    app.components.serverSync.communicate();
                } finally {
                    if (listener != null) {
                        serverComm.removeListener(listener);
                    }
                    synchronized (ServiceLogicBase.this) {
                        downloadingConfig = false;
                        // A reload asked for during the round runs on a later tick.
                        if (forceRefresh) {
                            forceRefresh = false;
                            configRefreshed = true;
                        }
                        releaseNetworkLockIfIdle();
                    }
                }
            }
        }, "MelteMex server comm");
        workerThread.start();
    }

    /** Uploads the waiting log packets on the worker thread. */
    public synchronized void startSendingLog() {
        if (sendingLogs) {
            return;
        }
        sendingLogs = true;
        WakeLocks.acquireNetworkWakeLock(app.context, "Sending logs");
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    app.components.serverSync.uploadLogs();
                } finally {
                    synchronized (ServiceLogicBase.this) {
                        sendingLogs = false;
                        releaseNetworkLockIfIdle();
                    }
                }
            }
        }, "MelteMex upload");
        workerThread.start();
    }

    /** Writes the finished sessions to log packets, then uploads them when autoSend is set. */
    public synchronized void startLogWritingAgent(SessionFlusher writer, boolean autoSend) {
        startWriter(writer, autoSend, false);
    }

    /** Writes the finished sessions and the parts of the passive sessions still logging. */
    public synchronized void startPartPassiveLogWritingAgent(SessionFlusher writer, boolean autoSend) {
        startWriter(writer, autoSend, true);
    }

    private void startWriter(final SessionFlusher writer, final boolean autoSend, final boolean parts) {
        if (logAgentRunning || writer == null) {
            return;
        }
        logAgentRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (parts) {
                        writer.onFlushEnd();
                    } else {
                        writer.onFlushStart();
                    }
                } catch (Exception e) {
                    app.logManager.defaultTarget.logError(e);
                } finally {
                    synchronized (ServiceLogicBase.this) {
                        logAgentRunning = false;
                        if (autoSend) {
                            startSendingLog();
                        }
                    }
                }
            }
        }, "MelteMex log writer").start();
    }

    /** Deletes the flushed packets' zips and the old sessions on its own thread. */
    public synchronized void startZipDeleterAgent() {
        if (zipDeleterRunning) {
            return;
        }
        zipDeleterRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new SessionCleaner().cleanUp();
                } finally {
                    synchronized (ServiceLogicBase.this) {
                        zipDeleterRunning = false;
                    }
                }
            }
        }, "MelteMex zip deleter").start();
    }
}
