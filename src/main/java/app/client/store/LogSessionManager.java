/*
 * Reads and writes LogSession rows in the SqliteStorage the caller passes, building a fresh
 * EntityDao over it on every call. Two lookups return the last or the first row matching a session
 * id and event. createSessionLog stages a new row whose extra fields depend on the event.
 */
package app.client.store;

import app.core.SdkCore;
import app.call.model.SessionEvent;
import app.call.model.SessionTrigger;
import app.persistence.EntityDefinition;
import app.persistence.cache.EntityDao;
import app.persistence.cache.SqliteStorage;

import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSession;

import java.util.List;

public class LogSessionManager {

	public SdkCore app = SdkCore.instance;

	/**
	 * Returns the result of copy on the last match in findMatching's order. That copy is taken
	 * before every match and the probe are handed to remove. Null is returned when nothing
	 * matches.
	 */
	public LogSession findLatestSession(SqliteStorage db, int sessionId, SessionEvent sessionEvent) {

		EntityDao<LogSession> eDaoLogSession = new EntityDao<LogSession>(db, new EntityDefinition<LogSession>(LogSession.class));

		LogSession logSessionExample = eDaoLogSession.newEntity();
		logSessionExample.setSessionId(sessionId);
		logSessionExample.setStatus(sessionEvent);

		List<LogSession> logSessions = eDaoLogSession.findMatching(logSessionExample);

		LogSession latestSession = null;
		if (logSessions.size() > 0) {
			latestSession = (LogSession) eDaoLogSession.copy(logSessions.get(logSessions.size() - 1));
			for (LogSession logSession : logSessions) {
				eDaoLogSession.remove(logSession);
			}
		}

		eDaoLogSession.remove(logSessionExample);

		return latestSession;
	}

	/**
	 * Same steps as findLatestSession, but it takes the first match.
	 */
	public LogSession findEarliestSession(SqliteStorage db, int sessionId, SessionEvent sessionEvent) {

		EntityDao<LogSession> eDaoLogSession = new EntityDao<LogSession>(db, new EntityDefinition<LogSession>(LogSession.class));

		LogSession logSessionExample = eDaoLogSession.newEntity();
		logSessionExample.setSessionId(sessionId);
		logSessionExample.setStatus(sessionEvent);

		List<LogSession> logSessions = eDaoLogSession.findMatching(logSessionExample);

		LogSession latestSession = null;
		if (logSessions.size() > 0) {
			latestSession = (LogSession) eDaoLogSession.copy(logSessions.get(0));
			for (LogSession logSession : logSessions) {
				eDaoLogSession.remove(logSession);
			}
		}

		eDaoLogSession.remove(logSessionExample);

		return latestSession;
	}

	public LogSession createSessionLog(SqliteStorage db, Session session, SessionEvent sessionEvent, long timestamp) {

		EntityDao<LogSession> eDaoLogSession = new EntityDao<LogSession>(db, new EntityDefinition<LogSession>(LogSession.class));
		LogSession logSession = eDaoLogSession.newEntity();

		// The long timestamp is narrowed to int for the elapsed-seconds field.
		logSession.setSecsElapsed((int) timestamp);
		logSession.setSessionId(session.getSessionId());
		logSession.setStatus(sessionEvent);

		// Only session start rows get a timestamp. A passive session reuses the session's daily
		// timestamp string, and every other trigger uses the current time in milliseconds as a
		// string.
		if (sessionEvent == SessionEvent.SessionStart) {
			if (session.getSessionTrigger() == SessionTrigger.Passive) {
				logSession.setTimestamp(session.getDailyTimestamp());
			}
			else {
				logSession.setTimestamp(String.valueOf(System.currentTimeMillis()));
			}
		}

		// The APN is read from the ticker's stable bucket when the row is created.
		if (sessionEvent == SessionEvent.Connecting) {
			logSession.setApn(app.ticker.bucket.stable.apn);
		}

		// Connected rows record a zero connection delay and, except for passive sessions, the
		// connectivity monitor's current IP address.
		if (sessionEvent == SessionEvent.Connected) {
			logSession.setConnectionDelay(0);
			if (session.getSessionTrigger() != SessionTrigger.Passive) {
				logSession.setIpAddress(app.environment.connectivityMonitor.ipAddress);
			}
		}

		eDaoLogSession.stage(logSession);

		return logSession;
	}
}
