/*
 * Passive session manager whose per-tick KPI logging runs as one block under the database lock. It
 * writes activity, IP, location, location summary, operator, radio and system samples. Its open
 * and close hooks do nothing; BackgroundSessionManager extends it and replaces them.
 */
package app.sdk.core.engine.session.writer;

import app.device.agent.PassiveSessionManager;

import ch.dorlevan.meltemex.core.persistence.entities.Session;

public class SynchronizedSessionManager extends PassiveSessionManager {
    @Override
    public void logCustomKpis(long timeElapsed, long timeDelta, long bytesDelta, boolean didUserScreenActivity) {
        // Holding the database lock keeps these seven writes together relative to other code
        // synchronizing on the same database object.
        synchronized (database) {
            logPassiveActivity(database.sessionState.activities, timeElapsed, didUserScreenActivity);
            logIp(database.sessionState.ips, timeElapsed, timeDelta, bytesDelta);
            logLocation(database.sessionState.locations, timeElapsed);
            logLocationSummary(database.sessionState.locationSummaries, timeDelta);
            logOperator(database.sessionState.operators, timeElapsed);
            logRadioSample(database.sessionState.radios, timeElapsed, timeDelta, bytesDelta);
            logSystemSample(database.sessionState.systems, timeElapsed, timeDelta, bytesDelta);
        }
    }

    @Override
    public void onSessionClosed(Session session, long timeElapsed) {

    }

    @Override
    public void onSessionOpened(Session session) {

    }
}
