/*
 * Flushes a recorded session into packet files and schedules when the next send may happen.
 * flushSession reads the session's log database, injects closing log rows and service events when
 * the SessionStart has no matching SessionEnd, then writes each flushed part through the
 * subclass's writePart into its own zip file and registers the resulting packets. computeFlushSecs
 * and findEventSecs supply the elapsed seconds used for those injected rows. scheduleNextSend,
 * isSendDue, clearNextSend and resetNextSendToNow all share one stored send time in Preferences,
 * where 0 means no send is scheduled.
 */
package app.device.agent;

import android.os.SystemClock;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.events.EventReport;
import app.events.ServiceEvent;
import app.events.ServiceEventType;
import app.events.ServiceStateReporter;
import app.call.model.SessionEvent;
import app.call.model.SessionTrigger;
import app.call.model.TriggerReason;
import app.persistence.LogDatabase;
import app.analytics.CommonUtils;
import app.log.Logger;
import app.persistence.Condition;
import app.persistence.EntityDefinition;
import app.persistence.Selection;
import app.persistence.cache.CachedRepository;
import app.persistence.cache.EntityDao;
import app.persistence.cache.SqliteStorage;
import app.format.DateFormats;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.entities.SessionPart;
import ch.dorlevan.meltemex.core.persistence.logentities.LogEvents;
import ch.dorlevan.meltemex.core.persistence.logentities.LogIp;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSession;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSystem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipOutputStream;

/**
 * Subclasses supply the per-part zip content and the flush start and end hooks; everything else,
 * including failure counting on the session, happens here.
 */
public abstract class SessionFlusher extends SessionFlushBase {

	/**
	 * Reused by every scheduleNextSend call; each call resets its zone and time first, so nothing
	 * from an earlier call carries over.
	 */
	public GregorianCalendar tempCal = new GregorianCalendar();

	public long scheduleNextSend(Client client) {

		Random random = new Random(System.currentTimeMillis());
		int minSecs = 0;
		int interval = 12 * 60 * 60; // 12 hours
		// Random offset in seconds within [0, 43199], added after rounding up to the next 12-hour
		// boundary, so the result falls in the 12 hours after that boundary.
		int secsPointer = minSecs + random.nextInt(interval);

		tempCal.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));
		tempCal.setTimeInMillis(System.currentTimeMillis());

		int hora = tempCal.get(Calendar.HOUR_OF_DAY);
		// Moves forward to the next noon or midnight in the server zone; adding hours keeps the
		// minutes, which the next three lines zero. Example: 09:45 has hour 9, so 3 hours are
		// added giving 12:45, then 12:00. At 12:10 the hour is 12, 12 % 12 is 0, so a full 12
		// hours are added, reaching midnight rather than staying at noon.
		tempCal.add(Calendar.HOUR_OF_DAY, 12 - (hora % 12));
		tempCal.set(Calendar.MINUTE, 0);
		tempCal.set(Calendar.SECOND, 0);
		tempCal.set(Calendar.MILLISECOND, 0);
		tempCal.add(Calendar.SECOND, secsPointer);

		long sendTimeInMillis = tempCal.getTimeInMillis();
		// Stores the absolute time in milliseconds; isSendDue and the other methods read this same
		// value.
		Preferences.setRandomSendSeconds(sendTimeInMillis);

		SimpleDateFormat fmt = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		core.logManager.defaultTarget.log(CommonUtils.formatUs("Random send: Next send at: %s", fmt.format(sendTimeInMillis)));

		return sendTimeInMillis;
	}

	public void clearNextSend() {
		// Zero is the value isSendDue treats as due.
		Preferences.setRandomSendSeconds(0);
	}

	public final long computeFlushSecs(int fallback, SqliteStorage db, Session session) {

		Long lastTimeFlushed = session.getLastTimeFlushed();
		// Long.MIN_VALUE lets a never-flushed session drop out of the max below.
		long flushed = Long.MIN_VALUE;
		if (lastTimeFlushed != null) {
			flushed = lastTimeFlushed;
		}

		int ipSecs = 0;
		int sessionId = session.getSessionId();
		Selection selection = null;
		selection = new Selection();
		{
			EntityDao<LogIp> dao = new EntityDao<LogIp>(db, new EntityDefinition<LogIp>(LogIp.class));

			Condition baseCondition = dao.query();

			baseCondition.equalTo(LogIp.SESSION_ID, sessionId);
			Condition filterCondition = baseCondition.equalTo(LogIp.SESSION_ID, sessionId);

			selection.andClauses.add(filterCondition);
			selection.enabled = false;
			// Only the first returned row is read; the LogSystem and LogEvents blocks below use
			// the same pattern.
			selection.setKey(1);

			LinkedList<LogIp> result = (LinkedList<LogIp>) dao.select(selection);
			if (result.size() > 0) {
				LogIp logIp = result.get(0);
				ipSecs = logIp.getSecsElapsed();
			}
		}

		int systemSecs = 0;
		sessionId = session.getSessionId();
		selection = null;
		selection = new Selection();
		{
			EntityDao<LogSystem> dao = new EntityDao<LogSystem>(db, new EntityDefinition<LogSystem>(LogSystem.class));

			Condition baseCondition = dao.query();

			baseCondition.equalTo(LogSystem.SESSION_ID, sessionId);
			Condition filterCondition = baseCondition.equalTo(LogSystem.SESSION_ID, sessionId);

			selection.andClauses.add(filterCondition);
			selection.enabled = false;
			selection.setKey(1);

			LinkedList<LogSystem> result = (LinkedList<LogSystem>) dao.select(selection);
			if (result.size() > 0) {
				LogSystem logSystem = result.get(0);
				systemSecs = logSystem.getSecsElapsed();
			}
		}

		int eventsSecs = 0;
		sessionId = session.getSessionId();
		selection = null;
		selection = new Selection();
		{
			EntityDao<LogEvents> dao = new EntityDao<LogEvents>(db, new EntityDefinition<LogEvents>(LogEvents.class));

			Condition baseCondition = dao.query();

			baseCondition.equalTo(LogEvents.SESSION_ID, sessionId);
			Condition filterCondition = baseCondition.equalTo(LogEvents.SESSION_ID, sessionId);

			selection.andClauses.add(filterCondition);
			selection.enabled = false;
			selection.setKey(1);

			LinkedList<LogEvents> result = (LinkedList<LogEvents>) dao.select(selection);
			if (result.size() > 0) {
				LogEvents logEvent = result.get(0);
				// Events store milliseconds, so they are rounded up to whole seconds: 36200 ms
				// gives 37.
				eventsSecs = (int) Math.ceil(logEvent.getMilisecsElapsed() / 1000.0);
			}
		}

		int sessionId2 = session.getSessionId();

		int sessionSecs = 0;
		selection = new Selection();
		{
			EntityDao<LogSession> dao = new EntityDao<LogSession>(db, new EntityDefinition<LogSession>(LogSession.class));

			Condition baseCondition = dao.query();
			Condition filterCondition = baseCondition.equalTo(LogSession.SESSION_ID, sessionId2);
			selection.andClauses.add(filterCondition);

			// Excludes rows whose SECS_ELAPSED is Integer.MAX_VALUE.
			Condition elapsedCondition = baseCondition.lessThan(LogSession.SECS_ELAPSED, Integer.MAX_VALUE);
			selection.andClauses.add(elapsedCondition);
			selection.enabled = false;

			selection.setKey(1);

			LinkedList<LogSession> result = (LinkedList<LogSession>) dao.select(selection);
			if (result.size() > 0) {
				LogSession logSession = result.get(0);
				sessionSecs = logSession.getSecsElapsed();
			}

		}

		// Adds one second past the logged value; with no matching row sessionSecs becomes 1.
		sessionSecs++;

		// Example: flushed never set, fallback 10, sessionSecs 40 giving 41, ipSecs 30, systemSecs
		// 35, events 37 s; the result is 41.
		long max = Math.max(flushed, Math.max(fallback, Math.max(sessionSecs, Math.max(ipSecs, Math.max(systemSecs, eventsSecs)))));
		return max;
	}

	public boolean isSendDue() {

		long sendTime = Preferences.getRandomSendSeconds();

		// No send stored, which clearNextSend produces after a successful flush.
		if (sendTime == 0) {
			return true;
		} else {
			long incertitudeMillis = 2 * 43200000L; // 24 hours
			long currentTimeMillis = System.currentTimeMillis();
			// True only when the stored time lies more than 24 hours ahead. Example: stored time
			// now + 25 h gives true; now + 1 h gives false.
			if ((currentTimeMillis + incertitudeMillis) < sendTime) {
				return true;
			} else {
				return false;
			}
		}

	}

	public void flushSession(Client client, Session session) {

		SqliteStorage db = null;
		try {
			boolean registered = false;
			// Only a registered client gets a database and the flush below; a blacklisted one has
			// its session closed and packets marked for deletion, and any other status leaves the
			// session untouched.
			if (client.getStatus() == Client.Status.Registered) {
				db = openDatabase(session);
				registered = true;
			} else if (client.getStatus() == Client.Status.Blacklisted) {
				core.repositories.sessionManager.markSessionFlushed(session);
				core.logManager.defaultTarget.log("Client blacklisted, packets not flushed");
				core.repositories.logPackets.markPacketsForDeletion(client, client.getExpectedPacketId());
			}

			if (registered) {

				int sessionId = session.getSessionId();
				LogSession logSession = null;

				if (session.getSessionTrigger() == SessionTrigger.Passive || session.getSessionTrigger() == SessionTrigger.Feedback || session.getSessionTrigger() == SessionTrigger.Sms) {
					// OS details are logged only for passive, feedback and SMS sessions.
					core.defaultService.flushTarget.logOsForSession((LogDatabase) db, session);
				}

				logSession = core.repositories.logSessionManager.findEarliestSession(db, sessionId, SessionEvent.SessionStart);

				// Without a timestamped SessionStart the session is invalidated and the throw
				// lands in the catch below, which counts a failed try.
				if (logSession == null || logSession.getTimestamp() == null) {
					core.repositories.sessionManager.invalidateSession(session);
					throw new IllegalStateException("Aborting: SessionStart not logged");
				} else {
					long millisStart = Long.parseLong(logSession.getTimestamp());
					LogSession sessionEnd = core.repositories.logSessionManager.findEarliestSession(db, sessionId, SessionEvent.SessionEnd);

					// No SessionEnd yet: closing rows are created at the computed seconds so the
					// session can still be flushed.
					if (sessionEnd == null) {
						long secsForInjection = computeFlushSecs(logSession.getSecsElapsed(), db, session);

						// HANDLE APPOFF/APPON

						LogSession lastAppOff = core.repositories.logSessionManager.findLatestSession(db, sessionId, SessionEvent.AppOff);
						LogSession lastAppOn = core.repositories.logSessionManager.findLatestSession(db, sessionId, SessionEvent.AppOn);

						// An AppOn without any AppOff, or with an AppOff older than it, gets an
						// AppOff first so the app is recorded as off before the disconnect rows.
						if (lastAppOff == null && lastAppOn != null) {
							core.repositories.logSessionManager.createSessionLog(db, session, SessionEvent.AppOff, secsForInjection);
						} else if (lastAppOff != null && lastAppOn != null) {
							if (lastAppOff.getSecsElapsed() != null && lastAppOn.getSecsElapsed() != null) {
								if (lastAppOff.getSecsElapsed() < lastAppOn.getSecsElapsed()) {
									core.repositories.logSessionManager.createSessionLog(db, session, SessionEvent.AppOff, secsForInjection);
								}
							}
						}

						core.repositories.logSessionManager.createSessionLog(db, session, SessionEvent.Disconnecting, secsForInjection);
						core.repositories.logSessionManager.createSessionLog(db, session, SessionEvent.Disconnected, secsForInjection);
						core.repositories.logSessionManager.createSessionLog(db, session, SessionEvent.PartEnd, secsForInjection);
						// The created SessionEnd replaces the missing one, so secsStop below reads
						// the injected seconds.
						sessionEnd = core.repositories.logSessionManager.createSessionLog(db, session, SessionEvent.SessionEnd, secsForInjection);

						core.logManager.defaultTarget.log(CommonUtils.formatUs("End session injected, secsElapsed: " + secsForInjection));

						boolean forceUnexpectedEnd = false;
						boolean passive = session.getSessionTrigger() == SessionTrigger.Passive;

						if (passive) {

							// HACK FOR APP UPDATED

							if (session.getUpdateVersionDetected() != null) {
								// A null flag means no update check was stored, and the session
								// then takes the shutdown path below.
								boolean updateDetected = session.getUpdateVersionDetected();
								if (updateDetected) {

									core.repositories.sessionManager.assignPartTrigger(session, TriggerReason.ApplicationUpdate);
									// Suppresses the SessionEnd service event injection that
									// follows for passive sessions.
									forceUnexpectedEnd = true;

									String fromVersion = session.getMelteMexVersion();
									String toVersion = "6.8.100.184";

									core.logManager.defaultTarget.log(CommonUtils.formatUs("MELTEMEX UPDATE DETECTED"));

									final ServiceEvent upgradeEvent = new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.UpgradeVersion, false);

									ServiceStateReporter serviceStateReporter = new ServiceStateReporter(upgradeEvent);
									serviceStateReporter.appendKeyValue("OLD_VERSION", fromVersion);
									serviceStateReporter.appendKeyValue("NEW_VERSION", toVersion);

									LogEvents logEvent = ((LogDatabase) db).events.newEntity();
									long timestamp = System.currentTimeMillis();
									// Placed one second before the injected end: secsForInjection
									// 41 gives 40000 ms.
									logEvent.setId(((LogDatabase) db).events, session.getSessionId(), ((secsForInjection - 1) * 1000L), timestamp, serviceStateReporter);
									logEvent.setName(upgradeEvent.toString());
									logEvent.fillParameters(serviceStateReporter);
									// Storage failures here are swallowed, so a failed event write
									// does not stop the flush.
									try {
										((LogDatabase) db).events.stage(logEvent);
										((CachedRepository) ((LogDatabase) db).events).flush();
									} catch (Exception ignore) {
									}
								}
							}

						}

						// HACK FOR END SESSION

						if (passive && !forceUnexpectedEnd) {

							// Inject a SessionEnd event unless a shutdown or kill was logged at or after the last AppOn
							boolean dateShutdown = false;

							// Each value is the event's seconds rounded up, or null when no such
							// event was logged.
							Long shutdownTs = findEventSecs(db, session.getSessionId(), ServiceEventType.SystemShutdown);
							Long shutdownHardTs = findEventSecs(db, session.getSessionId(), ServiceEventType.SystemShutdownHard);
							Long processKillTs = findEventSecs(db, session.getSessionId(), ServiceEventType.ProcessKilled);

							// The chain covers all eight null/non-null combinations of the three
							// events. A SessionEnd event is injected when none was logged, or when
							// every logged one lies strictly before the last AppOn's seconds; an
							// AppOn with null seconds never allows injection.
							if (shutdownTs == null && shutdownHardTs == null && processKillTs == null) {
								dateShutdown = true;
							} else if (lastAppOn == null) {
								// With no AppOn logged, any shutdown or kill counts as after it.
							} else if (shutdownTs == null && shutdownHardTs == null && processKillTs != null) {
								if (lastAppOn.getSecsElapsed() != null && processKillTs < lastAppOn.getSecsElapsed()) {
									dateShutdown = true;
								}
							} else if (shutdownTs == null && shutdownHardTs != null && processKillTs == null) {
								if (lastAppOn.getSecsElapsed() != null && shutdownHardTs < lastAppOn.getSecsElapsed()) {
									dateShutdown = true;
								}
							} else if (shutdownTs == null && shutdownHardTs != null && processKillTs != null) {
								if (lastAppOn.getSecsElapsed() != null && shutdownHardTs < lastAppOn.getSecsElapsed() && processKillTs < lastAppOn.getSecsElapsed()) {
									dateShutdown = true;
								}
							} else if (shutdownTs != null && shutdownHardTs == null && processKillTs == null) {
								if (lastAppOn.getSecsElapsed() != null && shutdownTs < lastAppOn.getSecsElapsed()) {
									dateShutdown = true;
								}
							} else if (shutdownTs != null && shutdownHardTs != null && processKillTs != null) {
								if (lastAppOn.getSecsElapsed() != null && shutdownTs < lastAppOn.getSecsElapsed() && shutdownHardTs < lastAppOn.getSecsElapsed() && processKillTs < lastAppOn.getSecsElapsed()) {
									dateShutdown = true;
								}
							} else if (shutdownTs != null && shutdownHardTs != null && processKillTs == null) {
								if (lastAppOn.getSecsElapsed() != null && shutdownTs < lastAppOn.getSecsElapsed() && shutdownHardTs < lastAppOn.getSecsElapsed()) {
									dateShutdown = true;
								}
							} else if (shutdownTs != null && shutdownHardTs == null && processKillTs != null) {
								if (lastAppOn.getSecsElapsed() != null && shutdownTs < lastAppOn.getSecsElapsed() && processKillTs < lastAppOn.getSecsElapsed()) {
									dateShutdown = true;
								}
							}

							if (dateShutdown) {

								ServiceEvent event = new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.SessionEnd, false);
								EventReport eventReport = new ServiceStateReporter(event);

								Logger logger = core.logManager.defaultTarget;

								LogEvents logEvent = ((LogDatabase) db).events.newEntity();
								long timestamp = System.currentTimeMillis();
								// Like the upgrade event, it sits one second before the injected
								// end.
								logEvent.setId(((LogDatabase) db).events, session.getSessionId(), ((secsForInjection - 1) * 1000L), timestamp, eventReport);
								logEvent.setName(event.toString());
								logEvent.fillParameters(eventReport);

								try {
									((LogDatabase) db).events.stage(logEvent);
									((CachedRepository) ((LogDatabase) db).events).flush();
								} catch (Exception ignore) {
								}

								logger.log("Injected event: Session End ");
							}
						}
					}

					// Both come from SessionStart and the found or injected SessionEnd; secsStop
					// closes any part still open.
					int secsStart = logSession.getSecsElapsed();
					int secsStop = sessionEnd.getSecsElapsed();
					core.logManager.defaultTarget.log(CommonUtils.formatUs("SESSION FROM %d - %d secs", secsStart, secsStop));

					// The environment copy is skipped only for the MelteMexPlus flavor.
					boolean copyEnvironment = SdkCore.appFlavor != AppFlavor.MelteMexPlus;
					if (copyEnvironment) {
						core.defaultService.ensureLoaded();
					}

					// Only parts the session manager returns as flushed are written; an empty list
					// leads to the status checks in the else branch.
					List<SessionPart> parts = core.repositories.sessionManager.getFlushedParts(session);

					if (parts.size() > 0) {

						if (session.getSessionTrigger() == SessionTrigger.Passive) {
							core.logManager.defaultTarget.log("flushPassivePart");
						} else if (session.getSessionTrigger() == SessionTrigger.Sms) {
							core.logManager.defaultTarget.log("flushSmsPart");
						}

						List<LogPacket> list = new LinkedList<LogPacket>();
						// Packet ids start at the client's next id and rise by one only for parts
						// actually written, so skipped parts leave no gaps.
						int counter = client.getNextPacketId();

						Iterator<SessionPart> iterator = parts.iterator();
						while (iterator.hasNext()) {
							SessionPart part = iterator.next();
							// An open part is closed at the session end and staged so the new end
							// is stored.
							if (part.getEndSec() == null) {
								part.setEndSec(secsStop);
								core.database.sessionParts.stage(part);
							}

							// A zero-length or inverted part invalidates the whole session, yet
							// the loop goes on and still writes the remaining valid parts.
							if (part.getStartSec() < part.getEndSec()) {
								core.logManager.defaultTarget.log(CommonUtils.formatUs("PART %d FROM %d - %d secs", part.getPartId(), part.getStartSec(), part.getEndSec()));

								File file = createPacketFile(client, counter);
								ZipOutputStream zipStream = openZip(file);

								long timestamp = System.nanoTime();

								// The zip is closed even when writePart throws; the exception then
								// reaches the outer catch and counts a try.
								try {
									PartContext partContext = new PartContext(part, counter, millisStart);
									writePart(db, zipStream, partContext);

									zipStream.finish();
								} finally {
									zipStream.close();
								}

								core.logManager.defaultTarget.log(CommonUtils.formatUs("PART generation: %d ms", (System.nanoTime() - timestamp) / 1000000));

								// put file to packet

								{
									// Part seconds are offsets from the SessionStart timestamp.
									// Example: start 1000000 ms, part 5 to 65 secs gives 1005000
									// to 1065000 ms.
									long timestampStart = millisStart + (part.getStartSec() * 1000L);
									long timestampEnd = millisStart + (part.getEndSec() * 1000L);
									LogPacket packet = core.repositories.sessionManager.createLogPacket(session, counter, file.getAbsolutePath(), timestampStart, timestampEnd);
									packet.setPartTrigger(part.getPartTrigger());
									list.add(packet);
									counter++;
								}

								core.logManager.defaultTarget.log(CommonUtils.formatUs("Finished writing part to disk. Session: %d, part: %d", session.getSessionId(), part.getPartId()));

							} else {
								core.logManager.defaultTarget.log(CommonUtils.formatUs("Invalidate full session %d: part %d FROM %d - %d secs", part.getSessionId(), part.getPartId(), part.getStartSec(), part.getEndSec()));
								core.repositories.sessionManager.invalidateSession(session);
							}

						}

						// Receives every flushed part together with only the packets that were
						// written.
						core.repositories.sessionManager.flushParts(client, session, parts, list);

						core.logManager.defaultTarget.log(CommonUtils.formatUs("Finished writing session to disk. Session: %d", session.getSessionId()));

						// Resets the stored send time to 0, so isSendDue reports due again.
						clearNextSend();

					} else {
						// A session no longer logging has nothing left to produce, so it is closed
						// out; a logging one waits unless it has no logging parts either.
						if (session.getStatus() != Session.SessionStatus.Logging) {
							core.logManager.defaultTarget.log(String.format("NOTE: Session type %s (status %s) is not Logging and it has not parts to flush. Promote to flushed", session.getSessionTrigger().toString(), session.getStatus().toString()));
							core.repositories.sessionManager.markSessionFlushed(session);
						} else {
							List<SessionPart> list = core.repositories.sessionManager.getLoggingParts(session);
							if (list.size() == 0) {
								core.logManager.defaultTarget.log(String.format("NOTE: Session type %s (status %s) has not parts in logging status. Promote to flushed", session.getSessionTrigger().toString(), session.getStatus().toString()));
								core.repositories.sessionManager.markSessionFlushed(session);
							} else {
								core.logManager.defaultTarget.log("Current logging session, still no parts to flush");
							}
						}
					}
				}
			}

		} catch (Exception e) {
			try {
				core.logManager.defaultTarget.logError(e);
				// Locks the shared database while the retry counter is read, changed and staged.
				synchronized (core.database) {
					core.database.sessions.update(session, session);

					int tries = session.getTries();
					// Example: starting from 0, six failures raise tries to 6; the seventh sees 6
					// > 5 and marks the session Flushed.
					if (tries > 5) {
						session.setStatus(Session.SessionStatus.Flushed);
						core.logManager.defaultTarget.log(CommonUtils.formatUs("Too many error in session. Session: %d will be ignored.", session.getSessionId()));
					} else {
						session.setTries(tries + 1);
						core.logManager.defaultTarget.log(CommonUtils.formatUs("Error flushing session. Session: %d. Tries: %d", session.getSessionId(), session.getTries()));
					}

					core.database.sessions.stage(session);
				}
			} catch (Exception ignore) {
			}

		} finally {
			// db stays null for unregistered clients, so only an opened database is closed.
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Finds the latest event of the given type in the session.
	 *
	 * @return the secs or null
	 */
	public Long findEventSecs(SqliteStorage db, int sessionId, ServiceEventType shutdown) {
		// Filters by session, by event name and by MILISECS_ELAPSED below Integer.MAX_VALUE, then
		// reads only the first returned row; null means no row or no stored milliseconds.
		Selection selection = new Selection();
		{
			EntityDao<LogEvents> dao = new EntityDao<LogEvents>(db, new EntityDefinition<LogEvents>(LogEvents.class));

			Condition baseCondition = dao.query();

			Condition sessionCondition = baseCondition.equalTo(LogEvents.SESSION_ID, sessionId);
			selection.andClauses.add(sessionCondition);
			Condition nameCondition = baseCondition.equalTo(LogEvents.NAME, shutdown.toString());
			selection.andClauses.add(nameCondition);
			Condition elapsedCondition = baseCondition.lessThan(LogEvents.MILISECS_ELAPSED, Integer.MAX_VALUE);
			selection.andClauses.add(elapsedCondition);

			selection.enabled = false;
			selection.setKey(1);

			LinkedList<LogEvents> result = (LinkedList<LogEvents>) dao.select(selection);
			if (result.size() > 0) {
				LogEvents logEvents = result.get(0);
				Long milisecs = logEvents.getMilisecsElapsed();
				if (milisecs == null) {
					return milisecs;
				} else {
					// Rounded up to whole seconds with double division: 1001 ms gives 2.
					return (long) Math.ceil((milisecs / 1000.0));
				}
			}

			return null;
		}

	}

	/**
	 * Called once per valid part with an open stream; flushSession finishes and closes the stream
	 * afterwards, so implementations should leave it open.
	 */
	public abstract void writePart(SqliteStorage db, ZipOutputStream zipStream, PartContext part) throws IOException;

	public abstract void onFlushStart();

	public abstract void onFlushEnd();

	public void resetNextSendToNow(){
		long nowTs = System.currentTimeMillis();
		// Stores the current time; isSendDue then returns false, since now plus 24 hours is never
		// earlier than this moment.
		Preferences.setRandomSendSeconds(nowTs);

		SimpleDateFormat fmt = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		core.logManager.defaultTarget.log(CommonUtils.formatUs("Random send: Next send set to now: %s", fmt.format(nowTs)));
	}
}
