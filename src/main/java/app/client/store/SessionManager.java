/*
 * Keeps the database lifecycle of measurement sessions and their numbered parts: createSession
 * opens a Logging session with part 1, expireSessionPart and rollOverPart close the current part
 * and open the next, and updateSessionStatus and the flush methods move sessions and parts through
 * WaitingFlush to Flushed. The query methods pick the next session to upload. One
 * GregorianCalendar is shared by the day-based checks; each of them first sets its time zone from
 * the client's server offset, which is why those methods are synchronized on the manager. Writes
 * are staged while holding the app.database monitor, and many query methods hand the entities they
 * read to remove once processed.
 */
package app.client.store;

import app.call.model.DataTechnology;
import app.call.model.LicenseType;
import app.call.model.SessionEvent;
import app.call.model.SessionTrigger;
import app.call.model.TriggerReason;

import app.analytics.CommonUtils;
import app.core.Preferences;
import app.core.SdkCore;
import app.format.DateFormats;
import app.persistence.cache.CachedRepository;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Client.Status;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.LogPacket;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.entities.Session.SessionStatus;
import ch.dorlevan.meltemex.core.persistence.entities.SessionPart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import static ch.dorlevan.meltemex.core.persistence.entities.LogPacket.PacketStatus.WaitingUpload;
import static ch.dorlevan.meltemex.core.persistence.entities.Session.SessionStatus.Flushed;
import static ch.dorlevan.meltemex.core.persistence.entities.Session.SessionStatus.Logging;
import static ch.dorlevan.meltemex.core.persistence.entities.Session.SessionStatus.WaitingFlush;

/**
 * Several methods call isSessionValid, assignPartTrigger and invalidateDisallowedSessions through
 * app.repositories.sessionManager instead of directly on this object.
 */
public class SessionManager {

  /**
   * Shared scratch calendar: every time-of-day computation sets its zone and time on it. The
   * methods here that touch it are all synchronized on this manager, so one computation's zone and
   * time are not replaced partway through.
   */
  public GregorianCalendar calendar;
  /**
   * Taken from SdkCore.instance at construction, so the core must exist before a manager is
   * created. Database, repositories, logging and the default service are all reached through it.
   */
  public SdkCore app;

  /**
   * When set, isSessionValid reports a passive session under 48 hours as no longer valid, without
   * comparing days.
   */
  public boolean forceSessionExpire;
  /**
   * When set, the next expireSessionPart call for a passive session with a readable last part
   * rolls that part over regardless of the hour, and then clears this flag.
   */
  public boolean forcePartExpire;

  /**
   * Both force flags start cleared, and the calendar keeps the default zone until a client zone is
   * applied.
   */
  public SessionManager() {
    this.app = SdkCore.instance;
    this.calendar = new GregorianCalendar();

    this.forceSessionExpire = false;
    this.forcePartExpire = false;
  }

  /**
   * Compares the current wall-clock time in milliseconds with the value returned by
   * Preferences.getRandomSendSeconds(), and is true once that moment is reached or passed.
   * findExpiredSession and getNextSessionToFlush use it to gate uploads.
   */
  public boolean isTimeUp() {
    return System.currentTimeMillis() >= Preferences.getRandomSendSeconds();
  }

  /**
   * Feedback and Sms sessions are valid regardless of time, and other non-passive triggers are
   * not. A passive session stays valid while elapsedTime is under 172800 seconds (48 hours), no
   * forced expiry is set, and today is the same calendar day as its dailyTimestamp in the client's
   * server time zone. A passive session found on another day gets Scheduled as its last part's
   * trigger as a side effect.
   */
  public synchronized boolean isSessionValid(Session session, long elapsedTime) {
    SessionTrigger trigger = session.getSessionTrigger();
    if (trigger == SessionTrigger.Feedback || trigger == SessionTrigger.Sms) {
      return true;
    } else if (trigger != SessionTrigger.Passive) {
      return false;
    }

    String dailyTimestamp = session.getDailyTimestamp();

    // Without a start timestamp the days cannot be compared, so the session is marked invalidated.
    if (dailyTimestamp == null) {
      app.logManager.defaultTarget.log("Aborting: Cannot obtain daily timestamp");
      invalidateSession(session);
      return false;
    }

    // check for 2 continuous days of logging
    if (elapsedTime < 172800L) {

    // check if day changed since session started
      applyCurrentClientTimezone();
      // The zone was applied just before this, so both the start day and the current day are read
      // in the client's server time zone.
      calendar.setTimeInMillis(Long.parseLong(dailyTimestamp));
      int yearStart = calendar.get(Calendar.YEAR);
      int doyStart = calendar.get(Calendar.DAY_OF_YEAR);

      int yearNow;
      int doyNow;

      // This overwrites the shared calendar, so the start fields must be read before it.
      calendar.setTimeInMillis(System.currentTimeMillis());
      yearNow = calendar.get(Calendar.YEAR);
      doyNow = calendar.get(Calendar.DAY_OF_YEAR);

      // Session date is valid for today
      boolean isForceExpired = forceSessionExpire;
      if (!isForceExpired) {
        // Year and day of year are packed into one comparable number. Day of year is at most 366,
        // so year Y, day D becomes Y*1000+D and two different days never collide; for example, the
        // last day of a year (Y*1000+365) differs from the first of the next ((Y+1)*1000+1).
        int dateStart = yearStart * 1000 + doyStart;
        int dateNow = yearNow * 1000 + doyNow;
        if (dateStart == dateNow) {
          return true;
        }

        // A day change ends the passive session. Its last part records Scheduled unless it already
        // has a trigger.
        app.repositories.sessionManager.assignPartTrigger(session, TriggerReason.Scheduled);

        // The diagnostic logging is wrapped so a formatting error cannot change the false result.
        try {
          SimpleDateFormat df = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
          app.logManager.defaultTarget.log(CommonUtils.formatUs(
            "Session for different day: %d (%s) -> today %d (%s)", dateStart,
            df.format(Long.parseLong(dailyTimestamp)), dateNow,
            df.format(System.currentTimeMillis())));
          // getRawOffset is in milliseconds, so dividing by 1000 gives seconds. The raw offset
          // leaves out daylight saving.
          int offsetSecs = calendar.getTimeZone().getRawOffset() / 1000;
          app.logManager.defaultTarget.log(CommonUtils.formatUs("SeverCalendar offset: %d secs", offsetSecs));
        } catch (Exception e) {
          // logging failures are ignored
        }
      } else {
        app.logManager.defaultTarget.log("Force session expired");
      }

      return false;

    } else {
      app.logManager.defaultTarget.log("Session too large: 2 continuous days logging");
      // Unlike the day-change case, this 48-hour path also resets the default service's next send
      // time.
      app.defaultService.stateHolder.resetNextSendToNow();
      return false;
    }
  }

  /**
   * Only a part with no trigger, or an Unknown one, is changed, so the first reason assigned wins.
   * For example, a part already marked Scheduled keeps it when closeSession later passes another
   * reason. A null session is ignored.
   */
  public void assignPartTrigger(Session session, TriggerReason partTrigger) {
    synchronized (app.database) {
      if (session != null) {
        SessionPart part = app.repositories.sessionManager.getLastSessionPart(session);
        if (part.getPartTrigger() == null || part.getPartTrigger() == TriggerReason.Unknown) {
          part.setPartTrigger(partTrigger);
          app.database.sessionParts.stage(part);
        }
      }
    }
  }


  /**
   * Points the shared calendar at the current client's zone. With no current client, the previous
   * zone stays in place.
   */
  public final synchronized void applyCurrentClientTimezone() {
    applyClientTimezone(app.repositories.clientService.getCurrentClient());
  }

  public final synchronized void applyClientTimezone(Client client) {
    if (client != null) {
      // The zone comes from the client's server time zone offset through DateFormats.timeZoneById.
      calendar.setTimeZone(DateFormats.timeZoneById(client.getServerTimezoneOffset()));
    }
  }

  /* update methods */

  public void markUpdateVersionDetected(Session session, boolean updated) {
    // Loads the stored row by the given session's identity and sets the flag on that row rather
    // than on the caller's object. It then stages the row and passes it to remove.
    synchronized (app.database) {
      Session dbSession = app.database.sessions.findById(session);
      dbSession.setUpdateVersionDetected(updated);
      app.database.sessions.stage(dbSession);
      app.database.sessions.remove(dbSession);
    }
  }

  /**
   * Expires a session part if necessary, checking if the part passed noon 12:00.
   */
  public synchronized void expireSessionPart(Session session, long elapsedTime) {
    // Only passive sessions are split into parts by time.
    if (session.getSessionTrigger() != SessionTrigger.Passive) {
      return;
    }

    String dailyTimestamp = session.getDailyTimestamp();

    // The zone must be set before the calendar converts the part start into an hour of day.
    applyCurrentClientTimezone();
    SessionPart part = getLastSessionPart(session);
    if (part == null) {
      app.logManager.defaultTarget.log("Aborting: Cannot obtain last session part");
      invalidateSession(session);
      return;
    }

    // Part times are stored as seconds from the session start, so absolute millis are
    // dailyTimestamp plus startSec*1000. For example, start 1000000 ms and startSec 3600 give
    // 4600000 ms.
    long sessionStartDate = Long.parseLong(dailyTimestamp);
    Long partStartTime = (part.getStartSec().longValue() * 1000) + sessionStartDate;
    calendar.setTimeInMillis(partStartTime);
    int startHour = calendar.get(Calendar.HOUR_OF_DAY);
    boolean expirePart = false;

    boolean forceExpire = forcePartExpire;
    if (!forceExpire) {

      // Parts that start at or after noon never expire here; only parts that start in the morning
      // do.
      if (startHour < 12) {
        // elapsedTime is seconds since the session start, so this is the wall-clock end of the
        // part in millis.
        long partEndDate = elapsedTime * 1000 + Long.parseLong(dailyTimestamp);
        calendar.setTimeInMillis(partEndDate);
        // validate for noon
        int startNoonHour = (startHour - (startHour % 12)) + 12;
        expirePart = (calendar.get(Calendar.HOUR_OF_DAY) >= startNoonHour);

        if (expirePart) {
          // The end time derived from elapsed seconds is compared with the wall clock. A gap of
          // more than one second is only logged and does not change the decision.
          long discrepancyMillis = System.currentTimeMillis() - partEndDate;
          if (discrepancyMillis > 1000.0) {
            app.logManager.defaultTarget.log(
              "Warning, part expired with a discrepancy of " + discrepancyMillis +
                " msecs between the wall time and the monotonic time");
          }
        }
      }
    } else {
      app.logManager.defaultTarget.log("Force session part expire");
      expirePart = true;
      // The force flag is one-shot: clearing it means only this call expires the part.
      forcePartExpire = false;
    }

    if (expirePart) {
      // The trigger is set on the part before rollOverPart stages that part as WaitingFlush and
      // opens a new one. The elapsed seconds are cast to int for rollOverPart, which stores them
      // as the part end.
      app.repositories.sessionManager.assignPartTrigger(session, TriggerReason.Scheduled);

      // perform session part rollover
      rollOverPart(session, (int) elapsedTime);

      try {
        SimpleDateFormat df = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Recomputed for the log line. It equals partEndDate from the noon check whenever that
        // branch ran.
        Long partEndTime = (elapsedTime * 1000) + Long.parseLong(dailyTimestamp);
        app.logManager.defaultTarget.log(CommonUtils.formatUs(
          "Session %d Part %d expired: %s - %s", part.getSessionId(), part.getPartId(),
          df.format(new Date(partStartTime)), df.format(new Date(partEndTime))));

        int offsetSecs = calendar.getTimeZone().getRawOffset()/1000;
        app.logManager.defaultTarget.log(CommonUtils.formatUs("SeverCalendar offset: %d secs", offsetSecs));
      } catch (Exception e) {
        // logging failures are ignored
      }
    }
  }

  /**
   * Loads the client's config once. Each non-invalidated session of the install is then marked
   * invalidated if it is Passive while passive sessions are disallowed, or Feedback while feedback
   * sessions are disallowed. Other triggers are left alone.
   */
  public synchronized void invalidateDisallowedSessions(Client client) {
    Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());
    boolean allowPassive = config.getPassiveSessionsAllowed();
    boolean allowFeedback = config.getFeedbackSessionsAllowed();

    synchronized (app.database) {
      // A blank entity with the install id and invalidated=false set serves as the
      // query-by-example template for findMatching. It is passed to remove once the loop is done.
      Session sessionQuery = app.database.sessions.newEntity();
      sessionQuery.setInstallId(client.getInstallId());
      sessionQuery.setInvalidated(Boolean.FALSE);

      List<Session> serviceClientSessions = app.database.sessions.findMatching(sessionQuery);

      for (Session dbSession : serviceClientSessions) {
        if ((dbSession.getSessionTrigger() == SessionTrigger.Passive && !allowPassive) ||
          (dbSession.getSessionTrigger() == SessionTrigger.Feedback && !allowFeedback)) {
          dbSession.setInvalidated(Boolean.TRUE);
          app.database.sessions.stage(dbSession);
          app.logManager.defaultTarget
            .log("Invalidating session: " + dbSession.getSessionId() + " for client: " + client.getUserId());
        }
      }
      app.database.sessions.remove(sessionQuery);
    }
  }

  /**
   * Marks a session as "waiting flush", or as flushed if it must not be transmitted.
   */
  public void updateSessionStatus(Session clientSession) {
    synchronized (app.database) {
      // The status is written to the stored row, but every decision below reads the caller's
      // clientSession: its trigger, data technologies, onlyCallTask and invalidated flag.
      Session dbSession = app.database.sessions.findById(clientSession);
      Client client = app.repositories.clientService.findClientByInstallId(clientSession.getInstallId());
      Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());
      // A missing data technology mask counts as 0, meaning no technology bit is set.
      Integer technologies =
        clientSession.getDataTechnologies() == null ? 0 : clientSession.getDataTechnologies();


      /* only manual, onebutton and scheduled sessions are checked before flushing */
      if (clientSession.getSessionTrigger() != SessionTrigger.Manual &&
          clientSession.getSessionTrigger() != SessionTrigger.Onebutton &&
          clientSession.getSessionTrigger() != SessionTrigger.Scheduled) {
        // Triggers other than Manual, Onebutton and Scheduled, such as Passive, Feedback and Sms,
        // go straight to WaitingFlush with no config or Wi-Fi check.
        dbSession.setStatus(SessionStatus.WaitingFlush);
      } else {
        /* Testcall should not be transmitted under WiFi -> only log in DB, not transmit */
        /* (- except parameter is set ! )*/
        if ((technologies & DataTechnology.toBitmask(DataTechnology.Wifi)) > 0 &&
          !clientSession.getOnlyCallTask() &&
          !Preferences.getBoolean("zip_under_wifi", false, SdkCore.instance.context)) {
          // The Wi-Fi bit from DataTechnology.toBitmask is ANDed with the session mask, and any
          // overlap means Wi-Fi was used. Unless onlyCallTask or the zip_under_wifi preference
          // holds, the session becomes Flushed. This path stages the row and returns early,
          // skipping the config checks.
          dbSession.setStatus(SessionStatus.Flushed);
          app.logManager.defaultTarget.log("SessionId: " + dbSession.getSessionId() + " was executed under Wi-Fi technology");
          app.database.sessions.stage(dbSession);
          app.database.sessions.remove(dbSession);
          return;
        }

        // The checks run in order, and the first matching reason marks the session Flushed. If
        // none matches, it falls through to WaitingFlush.
        if (clientSession.getInvalidated()) {
          //check if session invalidated and set flushed
          dbSession.setStatus(SessionStatus.Flushed);
        } else if (clientSession.getSessionTrigger() == SessionTrigger.Passive &&
          !config.getPassiveSessionsAllowed()) {
          //check if passive mode are allowed and set flushed
          dbSession.setStatus(SessionStatus.Flushed);
        } else if (clientSession.getSessionTrigger() == SessionTrigger.Feedback &&
          !config.getFeedbackSessionsAllowed()) {
          //check if feedback mode are allowed and set flushed
          dbSession.setStatus(SessionStatus.Flushed);
        } else if (clientSession.getSessionTrigger() == SessionTrigger.Onebutton &&
          !config.getOneButtonTestAllowed()) {
          //check if one button mode are allowed and set flushed
          dbSession.setStatus(SessionStatus.Flushed);
        } else {
          dbSession.setStatus(SessionStatus.WaitingFlush);
        }
      }

      // Every path that did not return early ends here: the status change is staged and the row is
      // passed to remove.
      app.database.sessions.stage(dbSession);
      app.database.sessions.remove(dbSession);
    }
  }

  /**
   * Creates a session to put measurement data into.
   */
  public synchronized Session createSession(int dbId, LicenseType license,
      SessionTrigger sessionTrigger, boolean onlyCallTask) {
    // With no current client, nothing is written and null is returned.
    synchronized (app.database) {
      Session session = null;
      Client client = app.repositories.clientService.getCurrentClient();
      if (client != null) {
        session = app.database.sessions.newEntity();
        session.setInstallId(client.getInstallId());
        // Session ids come from the client's counter, which is incremented and applied below, so
        // ids rise by one per created session.
        session.setSessionId(client.getNextSessionId());
        session.setStatus(SessionStatus.Logging);
        session.setLicense(license);
        session.setSessionTrigger(sessionTrigger);
        session.setInvalidated(Boolean.FALSE);
        session.setTries(0);
        session.setDbId(dbId);
        // partCount 1 matches part 1 created below; rollOverPart later requires the two to stay
        // equal.
        session.setPartCount(1);
        session.setOnlyCallTask(onlyCallTask);
        session.setPowerOnDetected(Boolean.FALSE);
        session.setMelteMexVersion("6.8.100.184");

        long currentTimeMillis = System.currentTimeMillis();
        // Truncated to whole seconds: for example, 1234567 ms becomes 1234 * 1000 = 1234000 ms.
        // Part start and end seconds are measured from this value.
        String timestamp = String.valueOf((currentTimeMillis / 1000) * 1000);

        session.setDailyTimestamp(timestamp);
        // The GPS sink's elapsed baseline and wall-clock start are reset to match the new
        // session's start.
        app.defaultService.gpsSink.startElapsed = app.defaultService.gpsSink.zeroTimestamp;
        app.defaultService.gpsSink.startMillis = currentTimeMillis;

        app.logManager.defaultTarget.log(CommonUtils.formatUs(
          "Creating session at: %s (elapsedTime: %d)", DateFormats.formatMillis(currentTimeMillis),
          app.defaultService.gpsSink.zeroTimestamp));

        Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());
        session.setUserProfile(config.getUserProfile());
        // The incremented counter is staged, and applyPending is called on the cached client
        // repository at once, before the session itself is staged.
        client.setNextSessionId(client.getNextSessionId() + 1);
        app.database.clientRepository.stage(client);
        ((CachedRepository) app.database.clientRepository).applyPending();

        app.database.sessions.stage(session);

        // Part 1 covers the session from second 0 and takes the session's Logging status.
        SessionPart part = app.database.sessionParts.newEntity();
        part.setInstallId(session.getInstallId());
        part.setSessionId(session.getSessionId());
        part.setPartId(1);
        part.setStartSec(0);
        part.setStatus(session.getStatus());

        // Only Onebutton, Scheduled and Manual sessions get a part trigger at creation. For the
        // other triggers it stays unset, so assignPartTrigger can fill it later.
        if (sessionTrigger != null) {
          if (sessionTrigger == SessionTrigger.Onebutton) {
            part.setPartTrigger(TriggerReason.OneButton);
          } else if (sessionTrigger == SessionTrigger.Scheduled) {
            part.setPartTrigger(TriggerReason.Scheduled);
          } else if (sessionTrigger == SessionTrigger.Manual) {
            part.setPartTrigger(TriggerReason.Manual);
          }
        }

        app.database.sessionParts.stage(part);
      }

      return session;
    }
  }

  /**
   * Creates a new log packet.
   */
  public LogPacket createLogPacket(Session session, int packetId, String zipPath, long beginTimestamp,
      long endTimestamp) {
    // The packet is built but not staged here; flushParts and markFlushedWithPackets stage the
    // packets they receive. Timestamps are stored as decimal strings, and the user profile comes
    // from the config's profile URL.
    LogPacket packet = app.database.logPacketDao.newEntity();
    packet.setInstallId(session.getInstallId());
    packet.setStatus(WaitingUpload);
    packet.setPacketId(packetId);
    packet.setSessionId(session.getSessionId());
    packet.setLicense(session.getLicense());
    packet.setSessionTrigger(session.getSessionTrigger());
    packet.setZipPath(zipPath);
    packet.setBeginTimestamp(String.valueOf(beginTimestamp));
    packet.setEndTimestamp(String.valueOf(endTimestamp));

    Config config = app.repositories.configService.getOrCreateConfig(session.getInstallId());
    packet.setUserProfile(config.getUserProfileUrl());

    return packet;
  }

  /**
   * Rolls over the current session part.
   */
  public void rollOverPart(Session session, int elapsedTime) {
    // Traffic is saved before the database lock and before the part checks, so it is also saved when
    // the rollover aborts below.
    if (app.defaultService != null) {
      app.defaultService.flushTarget.saveTraffic(null);
    }

    // Declared outside the lock because the session-log calls after the locked block need it. It
    // is assigned only when the rollover goes through, since both aborts return.
    int partNoonSecond;

    synchronized (app.database) {
      // The session is passed to update before its part count is read and changed below.
      app.database.sessions.update(session, session);

      SessionPart part = getLastSessionPart(session);
      if (part == null) {
        app.logManager.defaultTarget.log("Aborting: Cannot obtain last session part");
        invalidateSession(session);
        return;
      }

      // check if session part count matches parts database count
      if (session.getPartCount().intValue() != part.getPartId().intValue()) {
        // Part ids run 1, 2, 3, and so on, and partCount names the newest one. A mismatch means
        // the stored parts and the session disagree, so the session is invalidated instead of
        // rolled over.
        app.logManager.defaultTarget.log("Aborting: Session part count does not match");
        invalidateSession(session);
        return;
      }

      // get partNoonSecond from elapsedTime
      partNoonSecond = elapsedTime;

      // The old part ends at elapsedTime and becomes WaitingFlush. For example, elapsedTime 43200
      // with part 2 current gives part 2 ending at second 43200, part 3 starting at 43201, and
      // partCount raised from 2 to 3.
      part.setEndSec(partNoonSecond);
      part.setStatus(SessionStatus.WaitingFlush);
      app.database.sessionParts.stage(part);

      session.setPartCount(session.getPartCount() + 1);
      app.database.sessions.stage(session);

      SessionPart newPart = app.database.sessionParts.newEntity();
      newPart.setInstallId(session.getInstallId());
      newPart.setSessionId(session.getSessionId());
      newPart.setPartId(part.getPartId() + 1);
      newPart.setStartSec(partNoonSecond + 1);
      newPart.setStatus(SessionStatus.Logging);

      app.database.sessionParts.stage(newPart);

      app.logManager.defaultTarget.log(CommonUtils.formatUs(
        "Create new Session %d Part %d at second %d", newPart.getSessionId(), newPart.getPartId(),
        newPart.getStartSec()));
    }
    // The part-end and part-start events are logged outside the database lock, with the same
    // seconds as the stored parts. This happens only when the default service and its session
    // state exist.
    if (app.defaultService != null && app.defaultService.sessionState != null) {
      app.repositories.logSessionManager.createSessionLog(app.defaultService.sessionState, session, SessionEvent.PartEnd, partNoonSecond);
      app.repositories.logSessionManager
        .createSessionLog(app.defaultService.sessionState, session, SessionEvent.PartStart, partNoonSecond + 1);
    } else {
      app.logManager.defaultTarget.log("WARNING: Running QoE session DB manager not found!");
    }

  }

  /**
   * Returns a copy of the first valid passive logging session of the active client; the status of
   * the other passive logging sessions is updated.
   */
  public synchronized Session findPassiveSession() {
    synchronized (app.database) {
      Client client = app.repositories.clientService.getCurrentClient();

      // A missing or unregistered client is an error here, unlike in createSession, which returns
      // null.
      if (client == null || client.getStatus() != Status.Registered) {
        throw new IllegalStateException("Client not ready");
      }

      Session serviceSession = app.database.sessions.newEntity();
      serviceSession.setInstallId(client.getInstallId());
      serviceSession.setSessionTrigger(SessionTrigger.Passive);
      serviceSession.setStatus(SessionStatus.Logging);
      serviceSession.setInvalidated(Boolean.FALSE);

      List<Session> serviceClientSessions = app.database.sessions.findMatching(serviceSession);
      Session validSession = null;

      for (Session dbSession : serviceClientSessions) {
        // Only the first session that passes isSessionValid is copied; with elapsed 0 only the
        // timestamp, day and force checks apply. Every other match, including later valid ones,
        // goes through updateSessionStatus, which sets WaitingFlush for a Passive trigger. Passive
        // sessions from another day also get a Scheduled part trigger during the check.
        if (validSession == null && isSessionValid(dbSession, 0)) {
          validSession = app.database.sessions.copy(dbSession);
        } else {
          updateSessionStatus(dbSession);
        }
      }

      // The matched entities are passed to remove only after the loop, and the caller receives the
      // detached copy.
      for (Session dbSession : serviceClientSessions) {
        app.database.sessions.remove(dbSession);
      }

      // Runs after the status updates, so the client's disallowed passive or feedback sessions are
      // also invalidated.
      app.repositories.sessionManager.invalidateDisallowedSessions(client);

      return validSession;
    }
  }

  /**
   * Stores the given packets and marks the given parts of a session as flushed.
   */
  public void flushParts(Client client, Session session, List<SessionPart> sessionParts, List<LogPacket> packets) {
    synchronized (app.database) {
      // Tracks the highest id among the given packets. The value -1 marks an empty list, in which
      // case the client is left untouched.
      int lastPacketId = -1;

      for (LogPacket packet : packets) {
        app.database.logPacketDao.stage(packet);
        if (packet.getPacketId() > lastPacketId) {
          lastPacketId = packet.getPacketId();
        }
      }

      // The client's next packet id becomes one past the highest seen; for example, packets 7, 9
      // and 8 give nextPacketId 10. It is applied to the cached repository at once.
      if (lastPacketId != -1) {
        app.database.clientRepository.update(client, client);
        client.setNextPacketId(lastPacketId + 1);
        app.database.clientRepository.stage(client);
        ((CachedRepository) app.database.clientRepository).applyPending();
      }

      // Parts are staged as given, without being reloaded, so the caller's objects carry the
      // Flushed status into the database.
      for (SessionPart part : sessionParts) {
        SessionPart dbPart = part;

        dbPart.setStatus(SessionStatus.Flushed);
        app.database.sessionParts.stage(dbPart);
        app.logManager.defaultTarget.log(CommonUtils.formatUs(
          "flushPart: DB:%d, Session:%d, Part:%d, PartSecs:%d<->%d",
          session.getDbId(), part.getSessionId(), part.getPartId(),
          part.getStartSec(), part.getEndSec()));
      }
    }
  }

  /**
   * Marks a list of parts from a session as flushed. Also marks the given session as flushed.
   */
  public void markFlushedWithPackets(Client client, Session session, List<SessionPart> parts, List<LogPacket> packets) {
    synchronized (app.database) {
      // Uses the same packet-id handling as flushParts; for example, packets 3 and 4 set
      // nextPacketId to 5.
      int lastPacketId = -1;

      for (LogPacket packet : packets) {
        app.database.logPacketDao.stage(packet);
        if (packet.getPacketId() > lastPacketId) {
          lastPacketId = packet.getPacketId();
        }
      }

      if (lastPacketId != -1) {
        app.database.clientRepository.update(client, client);
        client.setNextPacketId(lastPacketId + 1);
        app.database.clientRepository.stage(client);
        ((CachedRepository) app.database.clientRepository).applyPending();
      }

      // The session row is reloaded by id and marked Flushed. flushParts, by contrast, leaves the
      // session status alone.
      Session dbSession = app.database.sessions.findById(session);
      dbSession.setStatus(Flushed);
      app.database.sessions.stage(dbSession);

      for (SessionPart part : parts) {
        SessionPart dbPart = part;
        dbPart.setStatus(Flushed);
        app.database.sessionParts.stage(dbPart);
      }
    }
  }

  /**
   * Marks the waiting and logging sessions older than the packet's session with the same trigger
   * as flushed.
   */
  public void markPacketSessionsFlushed(LogPacket packet) {
    synchronized (app.database) {
      // Two passes run, one over the install's WaitingFlush sessions and one over its Logging
      // sessions. Each session with a lower id and the same trigger as the packet is set to
      // Flushed. For example, with a packet from Passive session 12, Passive session 10 is
      // flushed, while Feedback session 11 and Passive session 13 stay as they are.
      int packetSessionId = packet.getSessionId();

      Session clientSession = app.database.sessions.newEntity();
      clientSession.setInstallId(packet.getInstallId());
      clientSession.setStatus(WaitingFlush);
      List<Session> sessions = app.database.sessions.findMatching(clientSession);

      for (Session session : sessions) {
        Session dbSession = session;
        if (dbSession.getSessionId() < packetSessionId && packet.getSessionTrigger().equals(dbSession.getSessionTrigger())) {
          dbSession.setStatus(Flushed);
          app.database.sessions.stage(dbSession);
        }
        // Every matched session is passed to remove, whether it was flushed or not.
        app.database.sessions.remove(dbSession);
      }

      app.database.sessions.remove(clientSession);

      // A fresh template is built for the second pass because the first one was already passed to
      // remove.
      clientSession = app.database.sessions.newEntity();
      clientSession.setInstallId(packet.getInstallId());
      clientSession.setStatus(Logging);
      sessions = app.database.sessions.findMatching(clientSession);

      for (Session session : sessions) {
        Session dbSession = session;
        if (dbSession.getSessionId() < packetSessionId && packet.getSessionTrigger().equals(dbSession.getSessionTrigger())) {
          dbSession.setStatus(Flushed);
          app.database.sessions.stage(dbSession);
        }
        app.database.sessions.remove(dbSession);
      }

      app.database.sessions.remove(clientSession);
    }
  }

  public List<Session> getFlushedSessions(String clientId) {
    // Install id and Flushed status go in as and-clauses, and the Feedback, Passive and Sms
    // triggers as or-clauses. The selected rows are returned as they come, without copies or
    // removal.
    Selection selection = new Selection();

    Condition<Session> query = app.database.sessions.query();
    Condition<Session> installSel = query.equalTo(Session.INSTALL_ID, clientId);
    selection.andClauses.add(installSel);
    Condition<Session> statusSel =
      query.equalTo(Session.STATUS, SessionStatus.toDbValue(Flushed));
    selection.andClauses.add(statusSel);
    Condition<Session> feedbackSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Feedback));
    selection.orClauses.add(feedbackSel);
    Condition<Session> passiveSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Passive));
    selection.orClauses.add(passiveSel);
    Condition<Session> smsSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Sms));
    selection.orClauses.add(smsSel);
    selection.enabled = true;

    List<Session> sessions = app.database.sessions.select(selection);
    return sessions;
  }

  /**
   * Returns a copy of the first valid passive or feedback logging session once the send time is
   * reached, or null if there is none.
   */
  public Session findExpiredSession(Client client) {
    Selection selection = new Selection();

    Condition<Session> query = app.database.sessions.query();
    Condition<Session> installSel = query.equalTo(Session.INSTALL_ID, client.getInstallId());
    selection.andClauses.add(installSel);
    Condition<Session> statusSel =
      query.equalTo(Session.STATUS, SessionStatus.toDbValue(Logging));
    selection.andClauses.add(statusSel);
    Condition<Session> invalidSel = query.equalTo(Session.INVALIDATED, Boolean.FALSE);
    selection.andClauses.add(invalidSel);
    Condition<Session> passiveSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Passive));
    Condition<Session> feedbackSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Feedback));
    selection.orClauses.add(passiveSel);
    selection.orClauses.add(feedbackSel);
    selection.enabled = true;

    List<Session> sessions = app.database.sessions.select(selection);
    Session expiredSession = null;

    // Sessions without a start timestamp are skipped. isSessionValid accepts Feedback always and
    // Passive only on the same day, so the first such session is copied once isTimeUp holds.
    // isTimeUp does not depend on the session, so before the send time nothing is chosen.
    for (Session session : sessions) {
      if (session.getDailyTimestamp() == null) {
        continue;
      }

      boolean isValid = app.repositories.sessionManager.isSessionValid(session, 0L);
      if (isValid && isTimeUp()) {
        expiredSession = app.database.sessions.copy(session);
        break;
      }
    }

    // Every selected row is passed to remove, including the one whose copy is returned.
    for (Session session : sessions) {
      app.database.sessions.remove(session);
    }

    return expiredSession;
  }

  /**
   * Returns the start of tomorrow in the client's server time zone as epoch millis. The current
   * time is cut to 00:00:00.000 and one is added to the day of year; the lenient GregorianCalendar
   * rolls into the next year after the last day. For example, 15:20 on one day gives 00:00 of the
   * next.
   */
  public synchronized long getNextDayMidnight(Client client) {
    applyClientTimezone(client);
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
    return calendar.getTimeInMillis();
  }

  /**
   * Returns the flushed sessions with onebutton, manual or scheduled trigger.
   */
  public List<Session> getOneButtonSessions(String installId) {
    // Same selection shape as getFlushedSessions, but with the Onebutton, Manual and Scheduled
    // triggers as or-clauses.
    Selection selection = new Selection();

    Condition<Session> query = app.database.sessions.query();
    Condition<Session> installSel = query.equalTo(Session.INSTALL_ID, installId);
    selection.andClauses.add(installSel);
    Condition<Session> statusSel =
      query.equalTo(Session.STATUS, SessionStatus.toDbValue(Flushed));
    selection.andClauses.add(statusSel);
    Condition<Session> onebuttonSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Onebutton));
    Condition<Session> manualSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Manual));
    Condition<Session> scheduledSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Scheduled));
    selection.orClauses.add(onebuttonSel);
    selection.orClauses.add(manualSel);
    selection.orClauses.add(scheduledSel);
    selection.enabled = true;

    return app.database.sessions.select(selection);
  }

  public SessionPart getLastSessionPart(Session session) {
    // Selects the session's parts by install and session id, with the selection disabled and key
    // 1. It returns a copy of the first row, or null when there are no parts. rollOverPart,
    // expireSessionPart and assignPartTrigger all treat that row as the current part.
    Selection selection = new Selection();

    Condition<SessionPart> query = app.database.sessionParts.query();
    Condition<SessionPart> installSel = query.equalTo(SessionPart.INSTALL_ID, session.getInstallId());
    selection.andClauses.add(installSel);
    Condition<SessionPart> sessionSel =
      query.equalTo(SessionPart.SESSION_ID, session.getSessionId());
    selection.andClauses.add(sessionSel);
    selection.enabled = false;
    selection.setKey(1);

    List<SessionPart> parts = app.database.sessionParts.select(selection);

    if (parts.size() > 0) {
      return app.database.sessionParts.copy(parts.get(0));
    }

    return null;
  }

  public List<SessionPart> getLoggingParts(Session session) {
    Selection selection = new Selection();

    Condition<SessionPart> query = app.database.sessionParts.query();
    Condition<SessionPart> installSel = query.equalTo(SessionPart.INSTALL_ID, session.getInstallId());
    selection.andClauses.add(installSel);
    Condition<SessionPart> sessionSel =
      query.equalTo(SessionPart.SESSION_ID, session.getSessionId());
    selection.andClauses.add(sessionSel);
    Condition<SessionPart> statusSel =
      query.equalTo(SessionPart.STATUS, SessionStatus.toDbValue(Logging));
    selection.andClauses.add(statusSel);

    // These are the parts still in Logging status. The rows are collected into a new LinkedList;
    // the part entities themselves are the selected ones, not copies.
    List<SessionPart> dbSessionParts = app.database.sessionParts.select(selection);
    List<SessionPart> sessionParts = new LinkedList<>();

    for (SessionPart dbSessionPart : dbSessionParts) {
      sessionParts.add(dbSessionPart);
    }

    return sessionParts;
  }

  /**
   * Returns the next session to flush.
   */
  public Session getNextSessionToFlush(Client client, boolean uploadOneButtonSession) {
    // Picks up to two candidates: the first Logging, non-invalidated Passive, Feedback or Sms
    // session that has ended, and the first WaitingFlush session of the listed triggers. When both
    // exist, the one with the lower session id wins. uploadOneButtonSession lets both candidates
    // bypass the isTimeUp gate.
    Condition<Session> query;
    Selection selection;
    List<Session> querySessions;
    Session expiredSession = null;
    Session waitingSession = null;

    SessionTrigger feedback = SessionTrigger.Feedback;
    SessionTrigger passive = SessionTrigger.Passive;
    SessionTrigger sms = SessionTrigger.Sms;

    // query for expired sessions
    selection = new Selection();

    query = app.database.sessions.query();
    Condition<Session> installSel = query.equalTo(Session.INSTALL_ID, client.getInstallId());
    selection.andClauses.add(installSel);
    Condition<Session> statusSel =
      query.equalTo(Session.STATUS, SessionStatus.toDbValue(Logging));
    selection.andClauses.add(statusSel);
    Condition<Session> invalidSel = query.equalTo(Session.INVALIDATED, Boolean.FALSE);
    selection.andClauses.add(invalidSel);
    Condition<Session> passiveSel =
      query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(passive));
    Condition<Session> feedbackSel =
      query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(feedback));
    Condition<Session> smsSel = query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(sms));
    selection.orClauses.add(passiveSel);
    selection.orClauses.add(feedbackSel);
    selection.orClauses.add(smsSel);
    selection.enabled = true;

    querySessions = app.database.sessions.select(selection);

    for (Session session : querySessions) {
      if (session.getDailyTimestamp() == null) {
        continue;
      }

      // SMS session expired
      if (session.getSessionTrigger() == sms) {
        // The SMS check runs under this manager's monitor and reads the trigger again inside it.
        boolean isSmsExpired = false;
        synchronized (this) {
          if (session.getSessionTrigger() == sms) {
            Client activeClient = app.repositories.clientService.getCurrentClient();
            Config config = app.repositories.configService.getOrCreateConfig(activeClient.getInstallId());
            // The duration is configured in seconds; for example, 600 gives 600000 ms, so a
            // session started 700000 ms ago has expired. Using the absolute difference means a
            // start time later than now also counts by its distance.
            long smsSessionTime = config.getSmsSessionDuration() * 1000;
            // expired once the time since the session start reaches the configured duration
            String dailyTimestamp = session.getDailyTimestamp();
            if (dailyTimestamp != null) {
              long sessionStart = Long.parseLong(dailyTimestamp);
              if (smsSessionTime <= Math.abs(System.currentTimeMillis() - sessionStart)) {
                app.logManager.defaultTarget.log("Sms session expired. SessionID: " + session.getSessionId());
                isSmsExpired = true;
              }
            }
          }
        }
        // An expired SMS session is taken at once, without the isTimeUp gate. A non-expired one
        // falls through to isSessionValid, which reports Sms as valid, so it is not chosen.
        if (isSmsExpired) {
          expiredSession = app.database.sessions.copy(session);
          break;
        }
      }

      // For Passive this is false once the day has changed or expiry is forced, which also sets
      // the part trigger to Scheduled. Feedback is always valid, so this check never chooses it.
      boolean isValid = app.repositories.sessionManager.isSessionValid(session, 0L);
      if (!isValid && (isTimeUp() || uploadOneButtonSession)) {
        expiredSession = app.database.sessions.copy(session);
        break;
      }
    }

    // All rows of the first query are passed to remove before the second query runs; the chosen
    // one survives only as its copy.
    for (Session session : querySessions) {
      app.database.sessions.remove(session);
    }

    // query for waiting sessions, e.g. split session parts
    selection = new Selection();

    // The waiting query also admits the Onebutton, Scheduled and Manual triggers, which the
    // expired query leaves out.
    query = app.database.sessions.query();
    Condition<Session> waitingInstallSel = query.equalTo(Session.INSTALL_ID, client.getInstallId());
    selection.andClauses.add(waitingInstallSel);
    Condition<Session> waitingStatusSel =
      query.equalTo(Session.STATUS, SessionStatus.toDbValue(SessionStatus.WaitingFlush));
    selection.andClauses.add(waitingStatusSel);
    Condition<Session> waitingInvalidSel = query.equalTo(Session.INVALIDATED, Boolean.FALSE);
    selection.andClauses.add(waitingInvalidSel);
    Condition<Session> waitingPassiveSel =
      query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(passive));
    Condition<Session> waitingFeedbackSel =
      query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(feedback));
    Condition<Session> waitingSmsSel = query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(sms));
    selection.orClauses.add(waitingPassiveSel);
    selection.orClauses.add(waitingFeedbackSel);
    selection.orClauses.add(waitingSmsSel);
    selection.orClauses.add(query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Onebutton)));
    selection.orClauses.add(query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Scheduled)));
    selection.orClauses.add(query.equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Manual)));
    selection.enabled = true;

    querySessions = app.database.sessions.select(selection);
    // Only the first returned row is considered, and only when the send time has been reached or a
    // one-button upload is requested.
    if (querySessions.size() > 0) {
      Session session = querySessions.get(0);
      if (isTimeUp() || uploadOneButtonSession) {
        waitingSession = app.database.sessions.copy(session);
      }
    }
    for (Session session : querySessions) {
      app.database.sessions.remove(session);
    }

    // no expired session -> return the waiting one, if any
    if (expiredSession == null) {
       return waitingSession;
    } else if (waitingSession == null) {
      // return expired session
      return expiredSession;
    } else {
      // return oldest session
      if (expiredSession.getSessionId() < waitingSession.getSessionId()) {
        // For example, expired session 5 and waiting session 8 return 5. Equal ids return the
        // waiting session.
        return expiredSession;
      } else {
        return waitingSession;
      }
    }
  }

  public Session getOldestWaitingSession(Client client) {
    Selection selection = new Selection();

    Condition<Session> query = app.database.sessions.query();
    Condition<Session> installSel = query.equalTo(Session.INSTALL_ID, client.getInstallId());
    selection.andClauses.add(installSel);
    Condition<Session> statusSel =
      query.equalTo(Session.STATUS, SessionStatus.toDbValue(SessionStatus.WaitingFlush));
    selection.andClauses.add(statusSel);
    Condition<Session> invalidSel = query.equalTo(Session.INVALIDATED, Boolean.FALSE);
    selection.andClauses.add(invalidSel);
    Condition<Session> onebuttonSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Onebutton));
    Condition<Session> scheduledSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Scheduled));
    Condition<Session> manualSel = query
      .equalTo(Session.SESSION_TRIGGER, SessionTrigger.toValue(SessionTrigger.Manual));
    selection.orClauses.add(onebuttonSel);
    selection.orClauses.add(scheduledSel);
    selection.orClauses.add(manualSel);
    selection.enabled = true;

    List<Session> sessions = app.database.sessions.select(selection);
    Session session = null;

    // Keeps a copy of the lowest-id session seen so far; for example, ids 9, 4 and 6 leave 4. Each
    // row is passed to remove after the comparison, and null is returned when nothing matches.
    for (Session dbSession : sessions) {
      if (session == null || session.getSessionId() > dbSession.getSessionId()) {
        session = app.database.sessions.copy(dbSession);
      }
      app.database.sessions.remove(dbSession);
    }

    return session;
  }

  /**
   * Returns all parts from a session that are not marked as flushed.
   */
  public List<SessionPart> getFlushedParts(Session session) {
    Selection selection = new Selection();

    Condition<SessionPart> query = app.database.sessionParts.query();
    Condition<SessionPart> installSel = query.equalTo(SessionPart.INSTALL_ID, session.getInstallId());
    selection.andClauses.add(installSel);

    Condition<SessionPart> sessionSel =
      query.equalTo(SessionPart.SESSION_ID, session.getSessionId());
    selection.andClauses.add(sessionSel);
    // The not-equal test lets Logging parts through as well as WaitingFlush ones.
    Condition<SessionPart> statusSel =
      query.notEqualTo(SessionPart.STATUS, SessionStatus.toDbValue(Flushed));
    selection.andClauses.add(statusSel);

    List<SessionPart> dbSessionParts = app.database.sessionParts.select(selection);
    List<SessionPart> sessionParts = new LinkedList<>();

    for (SessionPart dbSessionPart : dbSessionParts) {
      sessionParts.add(dbSessionPart);
    }

    return sessionParts;
  }

  public synchronized Integer getFirstPartStartSec(Session session) {
    // Uses the same selection as getLastSessionPart, so it reads the start second of the same
    // first row. The value is returned without copying, or null when the session has no parts.
    Selection selection = new Selection();

    Condition<SessionPart> query = app.database.sessionParts.query();
    Condition<SessionPart> installSel = query.equalTo(SessionPart.INSTALL_ID, session.getInstallId());
    selection.andClauses.add(installSel);
    Condition<SessionPart> sessionSel =
      query.equalTo(SessionPart.SESSION_ID, session.getSessionId());
    selection.andClauses.add(sessionSel);
    selection.enabled = false;
    selection.setKey(1);

    List<SessionPart> parts = app.database.sessionParts.select(selection);
    return parts.size() > 0 ? parts.get(0).getStartSec() : null;
  }

  /**
   * Returns all session parts ready to flush.
   */
  public List<SessionPart> getWaitingParts(Session session) {
    Selection selection = new Selection();

    Condition<SessionPart> query = app.database.sessionParts.query();
    Condition<SessionPart> installSel = query.equalTo(SessionPart.INSTALL_ID, session.getInstallId());
    selection.andClauses.add(installSel);
    Condition<SessionPart> sessionSel =
      query.equalTo(SessionPart.SESSION_ID, session.getSessionId());
    selection.andClauses.add(sessionSel);
    Condition<SessionPart> statusSel =
      query.equalTo(SessionPart.STATUS, SessionStatus.toDbValue(SessionStatus.WaitingFlush));
    selection.andClauses.add(statusSel);

    // The selected list is returned as is. It holds the parts that rollOverPart moved to
    // WaitingFlush.
    List<SessionPart> dbSessionParts = app.database.sessionParts.select(selection);

    return dbSessionParts;
  }

  /**
   * Applies to passive sessions only; other triggers return -1. Counts the seconds from the
   * session start to 23:59:59 of the start day in the client's server time zone, that is, next
   * midnight minus one second. For example, a session starting at 22:00:00 gives 7199.
   */
  public synchronized long getSecondsUntilDayEnd(Session session) {
    if (session.getSessionTrigger() != SessionTrigger.Passive) {
      return -1;
    }

    String timestamp = session.getDailyTimestamp();

    applyCurrentClientTimezone();
    calendar.setTimeInMillis(Long.parseLong(timestamp));
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
    calendar.add(Calendar.SECOND, -1);
    long end = calendar.getTimeInMillis();

    SimpleDateFormat df = DateFormats.dateTimeFormat;
    // Both values are divided to whole seconds before subtracting. A dailyTimestamp from
    // createSession is already a whole second, so this division drops no fraction.
    return end / 1000 - Long.parseLong(timestamp) / 1000;
  }

  /**
   * Marks a session as invalidated and logs it.
   */
  public synchronized void invalidateSession(Session session) {
    // A null session does nothing.
    if (session == null) {
      return;
    }

    synchronized (app.database) {
      // The session is passed to update, then the flag is set and staged on that same object.
      app.database.sessions.update(session, session);
      app.logManager.defaultTarget.log("Invalidate session: " + session.getSessionId());
      session.setInvalidated(Boolean.TRUE);
      app.database.sessions.stage(session);
    }
  }

  /**
   * Marks all sessions of the client as invalidated.
   */
  public synchronized void invalidateClientSessions(Client client) {
    app.logManager.defaultTarget.log("Invalidate sessions for client: " + client.getInstallId());

    synchronized (app.database) {
      Session clientSession = app.database.sessions.newEntity();
      clientSession.setInstallId(client.getInstallId());

      // Matches every session of the install, whatever its status or trigger. Each one is
      // invalidated through invalidateSession, which logs its id.
      List<Session> sessions = app.database.sessions.findMatching(clientSession);

      for (Session session : sessions) {
        invalidateSession(session);
      }

      app.database.sessions.remove(clientSession);
    }
  }

  /**
   * True when any part of the packet's session that has left Logging starts after it ends. For
   * example, a part that started at second 501, after its predecessor ended at 500, and was then
   * closed with elapsedTime 400 has 501 > 400 and counts as inverted.
   */
  public boolean hasInvertedPart(LogPacket packet) {
    Selection selection = new Selection();

    Condition<SessionPart> query = app.database.sessionParts.query();
    Condition<SessionPart> installSel = query.equalTo(SessionPart.INSTALL_ID, packet.getInstallId());
    selection.andClauses.add(installSel);
    Condition<SessionPart> sessionSel =
      query.equalTo(SessionPart.SESSION_ID, packet.getSessionId());
    selection.andClauses.add(sessionSel);
    Condition<SessionPart> statusSel =
      query.notEqualTo(SessionPart.STATUS, SessionStatus.toDbValue(Logging));
    selection.andClauses.add(statusSel);

    List<SessionPart> parts = app.database.sessionParts.select(selection);

    for (SessionPart part : parts) {
      if (part.getStartSec() > part.getEndSec()) {
        return true;
      }
    }

    return false;
  }

  public void saveLastTimeFlushed(Session session, long lastTimeFlushed) {
    synchronized (app.database) {
      // The value is set on the given object, which is staged directly without the row being
      // reloaded.
      session.setLastTimeFlushed(lastTimeFlushed);
      app.database.sessions.stage(session);
    }
  }

  /**
   * Closes a session for the given reason: its last part takes the reason as trigger, then the
   * session waits to be flushed.
   */
  public void closeSession(Session session, TriggerReason reason) {
    // The order matters: the reason goes to the last part first, then updateSessionStatus chooses
    // between WaitingFlush and Flushed.
    assignPartTrigger(session, reason);
    updateSessionStatus(session);
  }

  /**
   * The last second of the session already flushed, as saved by saveLastTimeFlushed; null before
   * the first flush.
   */
  public Integer getLastSecsElapsed(Session session) {
    Long lastTimeFlushed = session.getLastTimeFlushed();
    // The stored Long is narrowed with intValue, so 43200 stays 43200, but a value outside the int
    // range would wrap.
    return lastTimeFlushed != null ? Integer.valueOf(lastTimeFlushed.intValue()) : null;
  }

  /**
   * Marks a session as flushed.
   */
  public void markSessionFlushed(Session session) {
    synchronized (app.database) {
      // Reloads the row by id and sets Flushed on it, then stages it and passes it to remove, as
      // markUpdateVersionDetected does.
      Session dbSession = app.database.sessions.findById(session);
      dbSession.setStatus(Flushed);
      app.database.sessions.stage(dbSession);
      app.database.sessions.remove(dbSession);
    }
  }
}
