/*
 * On each elapsed-time update, records an activity entry with every activity flag set. It then
 * writes operator, system, radio, IP, location and location-summary details through the inherited
 * helpers and finally initialises the ray log. Session start and session close do nothing here.
 */
package app.log.writer;

import app.device.agent.SmsSessionAgent;

import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivity;

public class ActivityLogWriter extends SmsSessionAgent {

	@Override
	public void onElapsedUpdate(long totalSecs, long elapsedSecs) {
		// ensure activity log is written
		LogActivity activity = daos.activities
				.newEntity();
		// The elapsed field takes totalSecs, not elapsedSecs, cast to int.
		activity.setSecsElapsed((int) totalSecs);
		activity.setSessionId(session.getSessionId());
		activity.setActivityIpUp(true);
		activity.setActivityIpDown(true);
		activity.setActivityRadioUp(true);
		activity.setActivityRadioDown(true);
		activity.setUserActivity(true);
		daos.activities.stage(activity);
		daos.activities.remove(activity);

		logOperator(daos.operators, totalSecs);
		logSystemDetails(daos.systems, totalSecs, elapsedSecs);
		logRadioDetails(daos.radios, totalSecs, elapsedSecs);
		logIpDetails(daos.ips, totalSecs, elapsedSecs);
		logLocation(daos.locations, totalSecs);
		logLocationSummary(daos.locationSummaries, elapsedSecs);
		
		initRayLog(daos.nxRays);
	}

	@Override
	public void onSessionStarted(Session session, long timestamp) {
	}

	@Override
	public void onSessionClosing(Session session, long timestamp) {
	}

}
