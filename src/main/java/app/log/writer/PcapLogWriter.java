/*
 * Session hooks that decide from the install's config which packet capture applies.
 * onSessionStarted returns early when neither IP nor layer-3 capture is active. Otherwise it takes
 * the IP capture path, or the layer-3 path when IP capture is off; each path requires the pcap KPI
 * poller and resolves a dump path for the session. onElapsedUpdate records an extended activity
 * entry with every flag set, logs operator, system and basic radio details, then branches on
 * whether a diag KPI task exists.
 */
package app.log.writer;

import app.meltemex.util.NxUtils;
import app.device.agent.SmsSessionAgent;
import app.persistence.Repository;

import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.meltemex.core.persistence.logentities.LogIpPcap;
import ch.dorlevan.meltemex.core.persistence.logentities.LogL3Pcap;

import java.util.Objects;

public class PcapLogWriter extends SmsSessionAgent {

	@Override
	public void onSessionStarted(Session session, long timestamp) {
		// The config is looked up, or created, by the session's install id, so its flags are
		// always available to test.
		Config currentConfig = nxState.repositories.configService.getOrCreateConfig(session.getInstallId());

		// IP capture takes precedence: the layer-3 checks run only when IP capture is off.
		if (!currentConfig.getActiveIpPcap()) {

			if (!currentConfig.getActiveLayer3Pcap()) {
				return;
			}

			Objects.requireNonNull(nxState.components.kpiTasks.pcapKpiPoller);
			NxUtils.getL3DumpPath(session);

			Repository<LogL3Pcap> l3Pcaps = daos.l3Pcaps;
			session.getSessionId().intValue();
			throw null;

		}

		Objects.requireNonNull(nxState.components.kpiTasks.pcapKpiPoller);
		NxUtils.getIpDumpPath(session);

		Repository<LogIpPcap> ipPcaps = daos.ipPcaps;
		session.getSessionId().intValue();
		throw null;

	}

	@Override
	public void onElapsedUpdate(long totalSecs, long elapsedSecs) {
		// ensure activity log is written
		LogActivityPlus activity = daos.activityPlus
				.newEntity();
		// The elapsed field takes totalSecs cast to int, as in the plain activity writer.
		activity.setSecsElapsed((int) totalSecs);
		activity.setSessionId(session.getSessionId());
		activity.setActivityIpUp(true);
		activity.setActivityIpDown(true);
		activity.setActivityRadioUp(true);
		activity.setActivityRadioDown(true);
		activity.setUserActivity(true);
		daos.activityPlus.stage(activity);
		daos.activityPlus.remove(activity);

		logOperator(daos.operators, totalSecs);
		logSystemDetails(daos.systems, totalSecs, elapsedSecs);
		logRadioBasic(daos.radios, totalSecs, elapsedSecs);

		initRayLog(daos.nxRays);

		// With a diag KPI task, extended radio details are logged; without one, IP, location and
		// location-summary details are logged instead.
		if (nxState.components.kpiTasks.diagKpiTask != null) {
			logRadioExtended(daos.radioExtended, totalSecs, elapsedSecs);
			throw null;
		} else {
			logIpDetails(daos.ips, totalSecs, elapsedSecs);
			logLocation(daos.locations, totalSecs);
			logLocationSummary(daos.locationSummaries, elapsedSecs);

			Objects.requireNonNull(nxState.components.kpiTasks.pcapKpiPoller);
			NxUtils.getIpDumpPath(session);
			throw null;
		}

	}

	@Override
	public void onSessionClosing(Session session, long timestamp) {
		// Closing requires the pcap KPI poller; requireNonNull throws NullPointerException if it
		// is missing.
		Objects.requireNonNull(nxState.components.kpiTasks.pcapKpiPoller);
		NxUtils.getIpDumpPath(session);
		throw null;
	}
}
