/*
 * Job session writer with empty start and end hooks. On each tick onSecondsElapsed writes an
 * activity row with all flags true, then operator, system, radio, IP, location and location
 * summary samples.
 */
package app.sdk.core.engine.session.writer;

import app.device.agent.JobSessionBase;
import app.persistence.Repository;

import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivity;

public class JobSessionWriter extends JobSessionBase {
    @Override
    public void writeSessionStart(Session session, long timeElapsed) {
    }

    @Override
    public void recordSessionEnd(Session session, long timeElapsed) {
    }

    @Override
    public void onSecondsElapsed(long timeElapsed, long timeDelta) {
        //Update user activity
        Repository<LogActivity> repository = database.activityTable;
        // Staged and then removed from the repository right away, so no activity entity is kept
        // between ticks.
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

        logOperator(database.operatorTable, timeElapsed);
        logSystemDetails(database.systemTable, timeElapsed, timeDelta);
        logRadioDetails(database.radioTable, timeElapsed, timeDelta);
        logIpDetails(database.ipTable, timeElapsed, timeDelta);
        logLocation(database.locationTable, timeElapsed);
        logLocationSummary(database.locationSummaryTable, timeDelta);
    }
}
