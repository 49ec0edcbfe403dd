package app.sdk.core.engine.session.writer;

import app.device.agent.PassiveSessionManager;

import ch.dorlevan.meltemex.core.persistence.entities.Session;

/**
 * Passive session manager whose per-tick samples are all written under a lock on database. Other
 * code holding that lock sees either none or all of one tick's rows.
 */
public class SynchronizedSessionManager extends PassiveSessionManager {
    @Override
    public void logCustomKpis(long timeElapsed, long timeDelta, long bytesDelta, boolean didUserScreenActivity) {
        synchronized (database) {
            logPassiveActivity(database.logDatabase.activities, timeElapsed, didUserScreenActivity);
            logIp(database.logDatabase.ips, timeElapsed, timeDelta, bytesDelta);
            logLocation(database.logDatabase.locations, timeElapsed);
            logLocationSummary(database.logDatabase.locationSummaries, timeDelta);
            logOperator(database.logDatabase.operators, timeElapsed);
            logRadioSample(database.logDatabase.radios, timeElapsed, timeDelta, bytesDelta);
            logSystemSample(database.logDatabase.systems, timeElapsed, timeDelta, bytesDelta);
        }
    }

    @Override
    public void closeSession(Session session, long timeElapsed) {

    }

    @Override
    public void onSessionOpened(Session session) {

    }
}
