/*
 * Records a single user feedback as a complete, already closed session. startFeedbackSession opens
 * a passive session with the Feedback trigger, writes initial KPIs, and stores the feedback as one
 * located event. It then flushes location summaries, takes a copy of the session and closes it,
 * returning the copy. logCustomKpis marks every activity flag true, and the open and close hooks
 * do nothing.
 */
package app.sdk.core.engine.session.writer;

import android.os.SystemClock;

import app.events.GeneralEventReport;
import app.events.UserFeedbackEvent;
import app.call.model.SessionTrigger;
import app.device.agent.PassiveSessionManager;
import app.persistence.Repository;

import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivity;

import java.util.LinkedList;

public class FeedbackSessionManager extends PassiveSessionManager {
    public Session startFeedbackSession(UserFeedbackEvent event) {
        //Create session
        createPassiveSession(SessionTrigger.Feedback);

        //Write initial kpis
        try {
            // Milliseconds since boot converted to whole seconds: 125400 ms gives 125. Failures
            // here are swallowed so the feedback event is still written.
            long ts = SystemClock.elapsedRealtime() / 1000;
            logPeriodicKpis(1, true, false, ts);
        } catch(Exception e) { }

        //Write feedback event
        GeneralEventReport evt = new GeneralEventReport(event);
        LinkedList evtList = new LinkedList<>();
        evtList.add(evt);
        // A single-element list, so exactly one event is logged against the event and
        // located-event tables.
        logLocatedEventList(evtList, database.sessionState.events, database.sessionState.locatedEvents, 0);

        //Close session
        flushSummaries(database.sessionState.locationSummaries);
        // Taken before closePassiveSession, so the caller gets the session as it stood before
        // closing.
        Session session = this.nxState.database.sessions.copy(this.session);
        closePassiveSession(1, false, true, false);

        return session;
    }

    @Override
    public void logCustomKpis(long timeElapsed, long timeDelta, long bytesDelta, boolean didUserScreenActivity) {
        Repository<LogActivity> repository = database.sessionState.activities;
        // Feedback sessions record every activity flag as true. The row is staged and then removed
        // from the repository right away.
        LogActivity entity = repository.newEntity();
        entity.setSecsElapsed((int)timeElapsed);
        entity.setSessionId(this.session.getSessionId());
        entity.setActivityIpUp(true);
        entity.setActivityIpDown(true);
        entity.setActivityRadioUp(true);
        entity.setActivityRadioDown(true);
        entity.setUserActivity(true);
        repository.stage(entity);
        repository.remove(entity);

        logIp(database.sessionState.ips, timeElapsed, timeDelta, bytesDelta);
        logLocation(database.sessionState.locations, timeElapsed);
        logLocationSummary(database.sessionState.locationSummaries, timeDelta);
        logOperator(database.sessionState.operators, timeElapsed);
        logRadioSample(database.sessionState.radios, timeElapsed, timeDelta, bytesDelta);
        logSystemSample(database.sessionState.systems, timeElapsed, timeDelta, bytesDelta);
    }

    @Override
    public void onSessionClosed(Session session, long timeElapsed) {

    }

    @Override
    public void onSessionOpened(Session session) {

    }
}
