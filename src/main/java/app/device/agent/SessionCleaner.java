/*
 * Deletes what finished sessions and flushed log packets leave behind, both on disk and in the
 * database. cleanUp runs in two phases. First it handles each packet pending deletion: it deletes
 * the zip and the packet row, then marks the packet's sessions as flushed. Second, for the current
 * client, it trims the one-button sessions down to maxQosSessions and deletes every flushed
 * session. Each session goes through deleteSession, which clears report rows, the session database
 * file, the IP and layer-3 dump files, and then the session parts and the session row. Database
 * work runs while holding a lock on the shared database object.
 */
package app.device.agent;

import app.core.SdkCore;
import app.call.model.SessionTrigger;
import app.client.store.SessionManager;
import app.analytics.CommonUtils;
import app.persistence.Condition;
import app.persistence.Selection;
import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.ReportSession;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.entities.SessionPart;

import java.io.File;
import java.util.List;

public class SessionCleaner {

    /**
     * Core singleton used for every database, repository, logger and platform-context access in
     * this class.
     */
    public SdkCore context;
    /**
     * Most one-button sessions kept per client; cleanUp deletes the first (count - maxQosSessions)
     * entries of the list it gets back.
     */
    public int maxQosSessions = 50;

    public SessionCleaner() {
        // Read once, at construction, so the cleaner keeps whatever SdkCore.instance held at that
        // moment.
        this.context = SdkCore.instance;
    }

    /**
     * A missing file is only logged. A failed delete throws, and so does a delete that reports
     * success while the file is still there. deleteSession does not catch these, so a throw here
     * skips every later step of that deletion.
     */
    public final void deleteFile(File file) {
        if (file.exists()) {
            if (file.delete()) {
                if(file.exists()) {
                    throw new RuntimeException(CommonUtils.formatUs("File <%s> still exists after a succesful? deletion", file.getAbsolutePath()));
                }
            } else {
                throw new RuntimeException(CommonUtils.formatUs("Could not delete file <%s>", file.getAbsolutePath()));
            }
        } else {
            this.context.logManager.defaultTarget.log(CommonUtils.formatUs("File does not exists: %s", file.getAbsoluteFile()));
        }
    }

    /**
     * Order matters: report rows first, then the three files, then the database rows. If
     * deleteFile throws on any file, the session parts and the session row stay in the database.
     */
    public final void deleteSession(Session session) {
        //Delete report session (not for passive, feedback and sms sessions)
        if(session.getSessionTrigger() != SessionTrigger.Passive &&
                session.getSessionTrigger() != SessionTrigger.Feedback &&
                session.getSessionTrigger() != SessionTrigger.Sms) {
            // A key-only entity carrying install id and session id is enough for deleteById. It is
            // then removed from the repository. Errors are logged and swallowed so that file
            // deletion still runs.
            try {
                ReportSession r = context.database.reportSessions.newEntity();
                r.setInstallId(session.getInstallId());
                r.setSessionId(session.getSessionId());
                synchronized (context.database) {
                    context.database.reportSessions.deleteById(r);
                }
                context.database.reportSessions.remove(r);
            } catch (Exception e) {
                context.logManager.defaultTarget.logError(e);
            }
        }
        //Delete report tasks (not for passive, feedback and sms sessions)
        if(session.getSessionTrigger() != SessionTrigger.Passive &&
                session.getSessionTrigger() != SessionTrigger.Feedback &&
                session.getSessionTrigger() != SessionTrigger.Sms) {
            // The entity acts as a match template. Every task with the same install and session id
            // is deleted by id and removed, and then the template itself is removed. The lock
            // covers both the lookup and the deletes.
            try {
                synchronized (context.database) {
                    ReportTask e = this.context.database.reportTaskDao.newEntity();
                    e.setInstallId(session.getInstallId());
                    e.setSessionId(session.getSessionId());
                    List<ReportTask> tasks = context.database.reportTaskDao.findMatching(e);
                    context.logManager.defaultTarget.log("Task list to delete: " + tasks.size());
                    for(ReportTask task : tasks) {
                        this.context.database.reportTaskDao.deleteById(task);
                        this.context.database.reportTaskDao.remove(task);
                    }
                    context.database.reportTaskDao.remove(e);
                }
            } catch (Exception e) {
                context.logManager.defaultTarget.logError(e);
            }
        }

        //Delete session file
        File f = this.context.context.getDatabasePath(NxUtils.getSessionDbName(session));
        deleteFile(f);

        //Delete ip dump file
        f = new File(NxUtils.getIpDumpPath(session));
        deleteFile(f);

        //Delete layer 3 dump file
        f = new File(NxUtils.getL3DumpPath(session));
        deleteFile(f);

        //Delete session from sessions db
        SessionManager mgr = this.context.repositories.sessionManager;
        // Locks the database reached through the session manager. Parts must match both install id
        // and session id, because the two clauses are ANDed. The parts are deleted before the
        // session row.
        synchronized (mgr.app.database) {
            Selection selection = new Selection();
            Condition<SessionPart> c = mgr.app.database.sessionParts.query();
            Condition<SessionPart> condition = c.equalTo(SessionPart.INSTALL_ID, session.getInstallId());
            selection.andClauses.add(condition);
            condition = c.equalTo(SessionPart.SESSION_ID, session.getSessionId());
            selection.andClauses.add(condition);
            List<SessionPart> parts = mgr.app.database.sessionParts.select(selection);
            for (SessionPart p : parts) {
                mgr.app.database.sessionParts.deleteById(p);
            }

            mgr.app.database.sessions.deleteById(session);
        }
    }

    /**
     * Each phase has its own try, so a failure while loading packets does not stop the session
     * trimming. Logging calls in the catch blocks are wrapped as well, so a failing logger cannot
     * escape cleanUp.
     */
    public void cleanUp() {
        //Delete flushed packets
        try {
            List<LogPacket> packets = this.context.repositories.logPackets.getPacketsPendingDelete();
            for (LogPacket packet : packets) {
                // Captured outside the try so the error message can still name the packet.
                int id = packet.getPacketId();
                try {
                    //Delete zip
                    File f = new File(packet.getZipPath());
                    // If this throws, the row deletion and markPacketSessionsFlushed below are
                    // skipped for this packet, but the loop moves on to the next one.
                    deleteFile(f);

                    //Delete from logpackets database
                    this.context.database.logPacketDao.deleteById(packet);

                    //Delete from sessions database
                    this.context.repositories.sessionManager.markPacketSessionsFlushed(packet);

                    this.context.logManager.defaultTarget.log("Deleted zip: " + id);
                } catch (Exception e) {
                    try {
                        this.context.logManager.defaultTarget.logError(e);
                        this.context.logManager.defaultTarget.log(CommonUtils.formatUs("Error while deleting zip %d", id));
                    } catch (Exception ex) {  }
                }
                // Runs whether deletion succeeded or failed, so every listed packet leaves the
                // repository on each pass.
                this.context.database.logPacketDao.remove(packet);
            }
        } catch (Exception e) {
            try {
                this.context.logManager.defaultTarget.logError(e);
            } catch (Exception ex) {  }
        }

        //Delete extra qos sessions
        try {
            Client client = this.context.repositories.clientService.getCurrentClient();
            if (client != null) {
                //Delete QOS sessions
                List<Session> orderedSessions = this.context.repositories.sessionManager.getOneButtonSessions(client.getInstallId());
                int totalSessions = orderedSessions.size();
                // Example: 53 sessions with a cap of 50 gives 3, so indices 0, 1 and 2 are
                // deleted. With 40 sessions the value is -10 and the guard below skips the loop.
                int sessionsToDelete = totalSessions - maxQosSessions;
                if(totalSessions > maxQosSessions) {
                    this.context.logManager.defaultTarget.log("Number of qos sessions to delete from DB: " + sessionsToDelete); //Note: This is the difference between the current amount and the max allowed.
                    for (int i = 0; i < sessionsToDelete; i++) {
                        Session session = orderedSessions.get(i);
                        int id = session.getSessionId();
                        try {
                            //Delete session
                            deleteSession(session);
                            this.context.logManager.defaultTarget.log("Deleted active session: " + id);
                        } catch (Exception e) {
                            try {
                                this.context.logManager.defaultTarget.logError(e);
                                this.context.logManager.defaultTarget.log(CommonUtils.formatUs("Error while deleting active session %d", id));
                            } catch (Exception ex) {  }
                        }
                    }
                }
                // Every listed session is removed from the repository, including the ones kept
                // under the cap.
                for (Session session : orderedSessions) {
                    this.context.database.sessions.remove(session);
                }

                //Delete qoe sessions
                List<Session> flushedSessions = this.context.repositories.sessionManager.getFlushedSessions(client.getInstallId());
                for (Session session : flushedSessions) {
                    try {
                        //Delete session
                        deleteSession(session);
                        if (session.getSessionTrigger() == SessionTrigger.Sms) {
                            this.context.logManager.defaultTarget.log("Deleted sms session: " + session.getSessionId());
                        } else {
                            this.context.logManager.defaultTarget.log("Deleted passive session: " + session.getSessionId());
                        }
                    } catch (Exception e) {
                        try {
                            this.context.logManager.defaultTarget.logError(e);
                            this.context.logManager.defaultTarget.log(CommonUtils.formatUs("Error while deleting qoe session %d", session.getSessionId()));
                        } catch (Exception ex) {  }
                    }
                }
                // Same repository removal as above, applied to all flushed sessions whether or not
                // their deletion succeeded.
                for (Session session : flushedSessions) {
                    this.context.database.sessions.remove(session);
                }
            }
        } catch (Exception e) {
            try {
                this.context.logManager.defaultTarget.logError(e);
            } catch (Exception ex) {  }
        }
    }
}
