/*
 * Reads, totals, prunes and writes per-day, per-app traffic rows in the event store's dayTraffic
 * table, and keeps one latest-snapshot row per app in kernelTraffic. saveTraffic either creates or
 * adds onto the row keyed by install id, day id, uid and roaming flag, then calls itself with uid
 * -1 so that a per-day aggregate row collects every app's totals. getAppTraffic reads only per-app
 * rows (uid not -1) and merges them by uid, while getTotalTraffic reads only the aggregate rows;
 * both encode a day as year*1000+dayOfYear. The Date-based variants and deleteOldTraffic share the
 * calendar field, and the two writing methods lock on the event store.
 */
package app.client.store;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import app.analytics.CommonUtils;
import app.call.model.ActivationMode;
import app.call.model.AppTraffic;
import app.call.model.TrafficCounters;
import app.core.SdkCore;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.entities.KernelProcessTraffic;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Every query and write is scoped to the current client's install id, and each method returns
 * early or empty when there is no current client.
 */
public class TrafficRepository {
	/**
	 * Shared scratch calendar that getAppTrafficForRange, getTotalTrafficForRange and
	 * deleteOldTraffic overwrite on every call, so its contents depend on whichever of them ran
	 * last.
	 */
	public GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Icons by uid, kept for the life of this repository so repeated getAppTraffic calls do not
	 * ask the package helper again for the same app.
	 */
	public HashMap<Integer, Drawable> iconCache = new HashMap<Integer, Drawable>();
	/**
	 * Used only to format the cutoff date in the log line written by deleteOldTraffic.
	 */
	public SimpleDateFormat dateFormat = CommonUtils.createGmtDateFormat("dd/MM/yyyy", Locale.US);
	public SdkCore host;

	public TrafficRepository(SdkCore host) {
		this.host = host;
	}

	/**
	 * Returns one AppTraffic per uid for the inclusive day range, with rows for the same uid
	 * summed through accumulate, sorted by download volume; it returns an empty list when there is
	 * no current client.
	 */
	public LinkedList<AppTraffic> getAppTraffic(int dayOfYearStart, int yearStart, int dayOfYearEnd,
			int yearEnd, ActivationMode activationMode, DisplayMetrics metrics) {
		LinkedList<AppTraffic> result = new LinkedList<>();

		Client client = host.repositories.clientService.getCurrentClient();
		if (client == null) return result;

		Selection selection = new Selection();

		Condition<DayProcessTraffic> conditions = host.defaultService.eventStore.dayTraffic.query();
		selection.andClauses.add(conditions.equalTo(DayProcessTraffic.INSTALL_ID, client.getInstallId()));
		// Day ids sort in calendar order because the year is scaled past any day-of-year: day 365
		// of year Y gives Y*1000+365, which is below Y*1000+1000+1 for day 1 of year Y+1.
		selection.andClauses.add(conditions.greaterOrEqual(DayProcessTraffic.DAY_ID, yearStart * 1000 + dayOfYearStart));
		selection.andClauses.add(conditions.lessOrEqual(DayProcessTraffic.DAY_ID, yearEnd * 1000 + dayOfYearEnd));
		// Rows with uid -1 are the per-day aggregates written by saveTraffic; leaving them out
		// keeps the summed totals from being counted once more as an extra app.
		selection.andClauses.add(conditions.notEqualTo(DayProcessTraffic.UID, -1));

		if(activationMode != ActivationMode.ALL) {
			// ON selects rows saved with roaming 1, and any mode other than ALL or ON selects
			// roaming 0; ALL adds no roaming clause, so both kinds are merged.
			int roaming = activationMode == ActivationMode.ON ? 1 : 0;
			selection.andClauses.add(conditions.equalTo(DayProcessTraffic.ROAMING, roaming));
		}

		// Looked up by the uid's decimal string; the same AppTraffic object is also held in
		// result, so accumulate calls on it change the returned list.
		HashMap<String, AppTraffic> foundApps = new HashMap<String, AppTraffic>();
		for(DayProcessTraffic traffic : host.defaultService.eventStore.dayTraffic.select(selection)) {
			// Uid 0 is folded into 1000 before the lookup, so rows stored under either uid end up
			// in one entry keyed "1000".
			if(traffic.getUid() == 0) {
				traffic.setUid(1000);
			}
			AppTraffic appTraffic = foundApps.get(traffic.getUid().toString());

			if(appTraffic == null) {
				// The first row seen for a uid seeds the entry and fixes its place in result
				// before sorting.
				appTraffic = new AppTraffic(traffic);
				foundApps.put(Integer.toString(appTraffic.uid), appTraffic);
				result.add(appTraffic);
			} else {
				appTraffic.accumulate(traffic);
			}

			Drawable icon = iconCache.get(appTraffic.uid);

			// An icon is fetched only when display metrics are given and components exist; with
			// null metrics, only icons already in the cache are attached.
			if(icon == null && metrics != null && host.components != null) {
				icon = host.components.packageHelper.getIcon(appTraffic.uid, metrics.densityDpi);
				iconCache.put(appTraffic.uid, icon);
			}

			appTraffic.icon = icon;
		}

		// Return traffic sorted by total data download
		Collections.sort(result, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				AppTraffic traffic1 = (AppTraffic) o1;
				AppTraffic traffic2 = (AppTraffic) o2;
				// Each total adds the five download counters; the comparator returns -1 for the
				// larger total, so the biggest downloader comes first, and Collections.sort is
				// stable, so equal totals keep their order of first appearance.
				long total1 = traffic1.bytesDownWifi + traffic1.bytesDown3g
						+ traffic1.bytesDown2g + traffic1.bytesDown4g + traffic1.bytesDownUnknown;
				long total2 = traffic2.bytesDownWifi + traffic2.bytesDown3g
						+ traffic2.bytesDown2g + traffic2.bytesDown4g + traffic2.bytesDownUnknown;

				if (total1 > total2)
					return -1;
				if (total1 < total2)
					return 1;
				return 0;
			}
		});

		return result;
	}

	/**
	 * Turns two Dates into day-of-year and year through the shared calendar in its default time
	 * zone, then delegates with null metrics, so no new icons are loaded.
	 */
	public LinkedList<AppTraffic> getAppTrafficForRange(Date startDate,
														Date endDate, DisplayMetrics metrics, ActivationMode activationMode) {
		// Start fields must be read before the calendar is reset to the end date, because both
		// values come from the same calendar object.
		calendar.setTime(startDate);
		int dayOfYearStart = calendar.get(GregorianCalendar.DAY_OF_YEAR);
		int yearStart = calendar.get(GregorianCalendar.YEAR);

		calendar.setTime(endDate);
		int dayOfYearEnd = calendar.get(GregorianCalendar.DAY_OF_YEAR);
		int yearEnd = calendar.get(GregorianCalendar.YEAR);

		return getAppTraffic(dayOfYearStart, yearStart, dayOfYearEnd, yearEnd, activationMode, null);
	}

	/**
	 * Sums the aggregate rows (uid -1) of the day range into a single TrafficCounters, returning
	 * an all-default instance when there is no current client.
	 */
	public TrafficCounters getTotalTraffic(int dayOfYearStart, int yearStart, int dayOfYearEnd,
			int yearEnd, ActivationMode activationMode) {

		Client client = host.repositories.clientService.getCurrentClient();
		if (client == null) return new TrafficCounters();

		Selection selection = new Selection();

		Condition<DayProcessTraffic> conditions = host.defaultService.eventStore.dayTraffic.query();
		selection.andClauses.add(conditions.equalTo(DayProcessTraffic.INSTALL_ID, client.getInstallId()));
		selection.andClauses.add(conditions.greaterOrEqual(DayProcessTraffic.DAY_ID, yearStart * 1000 + dayOfYearStart));
		selection.andClauses.add(conditions.lessOrEqual(DayProcessTraffic.DAY_ID, yearEnd * 1000 + dayOfYearEnd));
		// Only aggregate rows are read here, so totals do not depend on how many app rows exist
		// for a day.
		selection.andClauses.add(conditions.equalTo(DayProcessTraffic.UID, -1));

		if(activationMode != ActivationMode.ALL) {
			int roaming = activationMode == ActivationMode.ON ? 1 : 0;
			selection.andClauses.add(conditions.equalTo(DayProcessTraffic.ROAMING, roaming));
		}

		TrafficCounters totals = new TrafficCounters();
		for(DayProcessTraffic aggr : host.defaultService.eventStore.dayTraffic.select(selection)) {
			// A column that is null in the store counts as 0, so rows written before a column was
			// filled still add cleanly.
			long bytesDownWifi = aggr.getWifiDown() != null ? aggr.getWifiDown() : 0;
			long bytesUpWifi = aggr.getWifiUp() != null ? aggr.getWifiUp() : 0;
			long bytesDown2g = aggr.get2gDown() != null ? aggr.get2gDown() : 0;
			long bytesUp2g = aggr.get2gUp() != null ? aggr.get2gUp() : 0;
			long bytesDown3g = aggr.get3gDown() != null ? aggr.get3gDown() : 0;
			long bytesUp3g = aggr.get3gUp() != null ? aggr.get3gUp() : 0;
			long bytesDown4g = aggr.get4gDown() != null ? aggr.get4gDown() : 0;
			long bytesUp4g = aggr.get4gUp() != null ? aggr.get4gUp() : 0;
			long bytesDownUnknown = aggr.getUnknownDown() != null ? aggr.getUnknownDown() : 0;
			long bytesUpUnknown = aggr.getUnknownUp() != null ? aggr.getUnknownUp() : 0;
			long f2bDown = aggr.getBytesDownForegroundWifi() != null ? aggr.getBytesDownForegroundWifi() : 0;
			long f2cDown = aggr.getBytesDownForegroundCellular() != null ? aggr.getBytesDownForegroundCellular() : 0;
			long b2bDown = aggr.getBytesDownBackgroundWifi() != null ? aggr.getBytesDownBackgroundWifi() : 0;
			long b2cDown = aggr.getBytesDownBackgroundCellular() != null ? aggr.getBytesDownBackgroundCellular() : 0;

			long f2bUp = aggr.getBytesUpForegroundWifi() != null ? aggr.getBytesUpForegroundWifi() : 0;
			long f2cUp = aggr.getBytesUpForegroundCellular() != null ? aggr.getBytesUpForegroundCellular() : 0;
			long b2bUp = aggr.getBytesUpBackgroundWifi() != null ? aggr.getBytesUpBackgroundWifi() : 0;
			long b2cUp = aggr.getBytesUpBackgroundCellular() != null ? aggr.getBytesUpBackgroundCellular() : 0;

			// The ten network counters land in order: wifi, 2g, 3g, 4g and unknown uploads go to
			// bytesIn, bytesOut, packetsIn, packetsOut and errorsIn; the downloads in the same
			// network order go to errorsOut, dropsIn, dropsOut, retries and timeouts.
			totals.bytesIn += bytesUpWifi;
			totals.bytesOut += bytesUp2g;
			totals.packetsIn += bytesUp3g;
			totals.packetsOut += bytesUp4g;
			totals.errorsIn += bytesUpUnknown;
			totals.errorsOut += bytesDownWifi;
			totals.dropsIn += bytesDown2g;
			totals.dropsOut += bytesDown3g;
			totals.retries += bytesDown4g;
			totals.timeouts += bytesDownUnknown;

			// The foreground/background split fills the remaining eight counters, uploads first
			// (foreground wifi, foreground cellular, background wifi, background cellular), then
			// downloads in the same order.
			totals.sessions += f2bUp;
			totals.resets += f2cUp;
			totals.lateCount += b2bUp;
			totals.earlyCount += b2cUp;
			totals.totalTime += f2bDown;
			totals.idleTime += f2cDown;
			totals.peakCount += b2bDown;
			totals.totalCount += b2cDown;
		}

		return totals;
	}

	/**
	 * Date-based form of getTotalTraffic, converting both dates through the shared calendar just
	 * as getAppTrafficForRange does.
	 */
	public TrafficCounters getTotalTrafficForRange(Date startDate,
												   Date endDate, ActivationMode activationMode) {
		calendar.setTime(startDate);
		int dayOfYearStart = calendar.get(GregorianCalendar.DAY_OF_YEAR);
		int yearStart = calendar.get(GregorianCalendar.YEAR);

		calendar.setTime(endDate);
		int dayOfYearEnd = calendar.get(GregorianCalendar.DAY_OF_YEAR);
		int yearEnd = calendar.get(GregorianCalendar.YEAR);

		return getTotalTraffic(dayOfYearStart, yearStart, dayOfYearEnd, yearEnd, activationMode);
	}

	/**
	 * Removes every dayTraffic row of the current client, aggregate rows included, whose day id is
	 * earlier than three months before the given day.
	 */
	public void deleteOldTraffic(int dayOfYear, int year) {
		// Locking on the event store keeps this delete from interleaving with saveTraffic, which
		// locks on the same object.
		synchronized (host.defaultService.eventStore) {
			Client client = host.repositories.clientService.getCurrentClient();
			if (client == null) return;

			Date now = new Date(System.currentTimeMillis());

			// Keep last three months
			calendar.setTime(now);
			// Year is set before day-of-year so the day is resolved inside the requested year; the
			// time of day is kept from now.
			calendar.set(GregorianCalendar.YEAR, year);
			calendar.set(GregorianCalendar.DAY_OF_YEAR, dayOfYear);
			// Subtracting months can cross the year: day 1 of year Y becomes the first of October
			// of year Y-1, which is day 274 in a non-leap year, giving a cutoff id of
			// (Y-1)*1000+274.
			calendar.add(GregorianCalendar.MONTH, -3);

			int threeMonthsAgoDayOfYear = calendar.get(GregorianCalendar.DAY_OF_YEAR);
			int threeMonthsAgoYear = calendar.get(GregorianCalendar.YEAR);
			int dayId = threeMonthsAgoYear * 1000 + threeMonthsAgoDayOfYear;
			host.logManager.defaultTarget.log("Delete old traffic data until: " + dateFormat.format(calendar.getTime()));

			Selection selection = new Selection();
			Condition<DayProcessTraffic> conditions = host.defaultService.eventStore.dayTraffic.query();
			selection.andClauses.add(conditions.equalTo(DayProcessTraffic.INSTALL_ID, client.getInstallId()));
			// Strictly less than, so the cutoff day itself is kept.
			selection.andClauses.add(conditions.lessThan(DayProcessTraffic.DAY_ID, dayId));
			for(DayProcessTraffic trafficToRemove : host.defaultService.eventStore.dayTraffic.select(selection)) {
				host.defaultService.eventStore.dayTraffic.remove(trafficToRemove);
			}
		}
	}

	/**
	 * Stores the traffic of an app for the given day and adds it to the aggregate entry (uid -1).
	 */
	public void saveTraffic(int dayOfYear, int year, AppTraffic appTraffic, boolean roaming) {
		// The lock is reentrant, so the recursive call for the aggregate row at the end takes it
		// again without blocking.
		synchronized (host.defaultService.eventStore) {
			// The emptiness check below uses these sums, so an app with only RAM, CPU, disk or
			// version data is still saved even when it has no traffic.
			long totalDown = appTraffic.bytesDownWifi + appTraffic.bytesDown3g
					+ appTraffic.bytesDown2g + appTraffic.bytesDown4g
					+ appTraffic.bytesDownUnknown;
			long totalUp = appTraffic.bytesUpWifi + appTraffic.bytesUp3g
					+ appTraffic.bytesUp2g + appTraffic.bytesUp4g
					+ appTraffic.bytesUpUnknown;

			// Nothing to save without traffic or other collected data
			if (totalDown == 0 && totalUp == 0
					&& appTraffic.ramSampleCount == 0 && appTraffic.ramSampleSum == 0
					&& appTraffic.cpuSampleCount == 0 && appTraffic.cpuSampleSum == 0.0
					&& appTraffic.diskSpace == 0
					&& !appTraffic.firstInstallationNotified
					&& appTraffic.versionName == null)
				return;

			Client client = host.repositories.clientService.getCurrentClient();
			if (client == null) return;

			// One row per install, day, uid and roaming flag; for example uid 10050 on day 42 of
			// year Y, not roaming, gives installId/(Y*1000+42)/10050/0.
			String key = client.getInstallId() + "/" + ((year * 1000) + dayOfYear) + "/" + appTraffic.uid + "/" + (roaming ? 1 : 0);

			// A blank entity carrying only the key serves as the lookup probe, and it becomes the
			// row to insert when nothing is found.
			DayProcessTraffic traffic = host.defaultService.eventStore.dayTraffic.newEntity();
			traffic.setKey(key);
			DayProcessTraffic existingTraffic = host.defaultService.eventStore.dayTraffic.findById(traffic);

			// This app's own traffic is not stored
			int uid = host.context.getApplicationContext().getApplicationInfo().uid;
			// When the uid is this app's own, nothing is stored and no aggregate is updated for
			// it.
			if(appTraffic.uid != uid) {

				if (existingTraffic == null) {
					traffic.setInstallId(client.getInstallId());
					traffic.setDayId((year * 1000) + dayOfYear);
					traffic.setUid(appTraffic.uid);
					traffic.setRoaming(roaming ? 1 : 0);
					traffic.setPackageName(appTraffic.packageName);
					traffic.setWifiUp(appTraffic.bytesUpWifi);
					traffic.setWifiDown(appTraffic.bytesDownWifi);
					traffic.set3gUp(appTraffic.bytesUp3g);
					traffic.set3gDown(appTraffic.bytesDown3g);
					traffic.set2gUp(appTraffic.bytesUp2g);
					traffic.set2gDown(appTraffic.bytesDown2g);
					traffic.set4gUp(appTraffic.bytesUp4g);
					traffic.set4gDown(appTraffic.bytesDown4g);
					traffic.setUnknownUp(appTraffic.bytesUpUnknown);
					traffic.setUnknownDown(appTraffic.bytesDownUnknown);

					traffic.setBytesDownForegroundCellular(appTraffic.bytesDownForegroundCellular);
					traffic.setBytesUpForegroundCellular(appTraffic.bytesUpForegroundCellular);
					traffic.setBytesDownBackgroundCellular(appTraffic.bytesDownBackgroundCellular);
					traffic.setBytesUpBackgroundCellular(appTraffic.bytesUpBackgroundCellular);
					traffic.setSecondsForegroundCellular(appTraffic.secondsForegroundCellular);


					traffic.setDiskSpace(appTraffic.diskSpace);
					traffic.setRamUsageSampleCount(appTraffic.ramSampleCount);
					traffic.setRamUsageSampleSum(appTraffic.ramSampleSum);
					traffic.setCpuUsageSampleCount(appTraffic.cpuSampleCount);
					traffic.setCpuUsageSampleSum(appTraffic.cpuSampleSum);
					traffic.setCpuUsageMillis(appTraffic.cpuUsageMillis);

					traffic.setVersionName(appTraffic.versionName);
					traffic.setFirstInstallationNotified(appTraffic.firstInstallationNotified);
					traffic.setBytesDownForegroundWifi(appTraffic.bytesDownForegroundWifi);
					traffic.setBytesUpForegroundWifi(appTraffic.bytesUpForegroundWifi);
					traffic.setBytesDownBackgroundWifi(appTraffic.bytesDownBackgroundWifi);
					traffic.setBytesUpBackgroundWifi(appTraffic.bytesUpBackgroundWifi);
					traffic.setSecondsForegroundWifi(appTraffic.secondsForegroundWifi);

					// A new row is only staged here; it is written by the update after the kernel
					// step.
					host.defaultService.eventStore.dayTraffic.stage(traffic);
				} else {
					//aggregate data with existing
					existingTraffic.setWifiUp((existingTraffic.getWifiUp() != null ? existingTraffic.getWifiUp() : 0) + appTraffic.bytesUpWifi);
					existingTraffic.setWifiDown((existingTraffic.getWifiDown() != null ? existingTraffic.getWifiDown() : 0) + appTraffic.bytesDownWifi);
					existingTraffic.set3gUp((existingTraffic.get3gUp() != null ? existingTraffic.get3gUp() : 0) + appTraffic.bytesUp3g);
					existingTraffic.set3gDown((existingTraffic.get3gDown() != null ? existingTraffic.get3gDown() : 0) + appTraffic.bytesDown3g);
					existingTraffic.set2gUp((existingTraffic.get2gUp() != null ? existingTraffic.get2gUp() : 0) + appTraffic.bytesUp2g);
					existingTraffic.set2gDown((existingTraffic.get2gDown() != null ? existingTraffic.get2gDown() : 0) + appTraffic.bytesDown2g);
					existingTraffic.set4gUp((existingTraffic.get4gUp() != null ? existingTraffic.get4gUp() : 0) + appTraffic.bytesUp4g);
					existingTraffic.set4gDown((existingTraffic.get4gDown() != null ? existingTraffic.get4gDown() : 0) + appTraffic.bytesDown4g);
					existingTraffic.setUnknownUp((existingTraffic.getUnknownUp() != null ? existingTraffic.getUnknownUp() : 0) + appTraffic.bytesUpUnknown);
					existingTraffic.setUnknownDown((existingTraffic.getUnknownDown() != null ? existingTraffic.getUnknownDown() : 0) + appTraffic.bytesDownUnknown);

					existingTraffic.setBytesDownForegroundCellular((existingTraffic.getBytesDownForegroundCellular() != null ? existingTraffic.getBytesDownForegroundCellular() : 0) + appTraffic.bytesDownForegroundCellular);
					existingTraffic.setBytesUpForegroundCellular((existingTraffic.getBytesUpForegroundCellular() != null ? existingTraffic.getBytesUpForegroundCellular() : 0) + appTraffic.bytesUpForegroundCellular);
					existingTraffic.setBytesDownBackgroundCellular((existingTraffic.getBytesDownBackgroundCellular() != null ? existingTraffic.getBytesDownBackgroundCellular() : 0) + appTraffic.bytesDownBackgroundCellular);
					existingTraffic.setBytesUpBackgroundCellular((existingTraffic.getBytesUpBackgroundCellular() != null ? existingTraffic.getBytesUpBackgroundCellular() : 0) + appTraffic.bytesUpBackgroundCellular);
					existingTraffic.setSecondsForegroundCellular((existingTraffic.getSecondsForegroundCellular() != null ? existingTraffic.getSecondsForegroundCellular() : 0) + appTraffic.secondsForegroundCellular);
					// Disk space, version name and the first-installation flag replace the stored
					// values, while every counter and sample field is added, with null treated as
					// 0.
					existingTraffic.setDiskSpace(appTraffic.diskSpace);
					existingTraffic.setRamUsageSampleCount((existingTraffic.getRamUsageSampleCount() != null ? existingTraffic.getRamUsageSampleCount() : 0) + appTraffic.ramSampleCount);
					existingTraffic.setRamUsageSampleSum((existingTraffic.getRamUsageSampleSum() != null ? existingTraffic.getRamUsageSampleSum() : 0) + appTraffic.ramSampleSum);
					existingTraffic.setCpuUsageSampleCount((existingTraffic.getCpuUsageSampleCount() != null ? existingTraffic.getCpuUsageSampleCount() : 0) + appTraffic.cpuSampleCount);
					existingTraffic.setCpuUsageSampleSum((existingTraffic.getCpuUsageSampleSum() != null ? existingTraffic.getCpuUsageSampleSum() : 0) + appTraffic.cpuSampleSum);
					existingTraffic.setVersionName(appTraffic.versionName);
					existingTraffic.setFirstInstallationNotified(appTraffic.firstInstallationNotified);

					existingTraffic.setBytesDownForegroundWifi((existingTraffic.getBytesDownForegroundWifi() != null ? existingTraffic.getBytesDownForegroundWifi() : 0) + appTraffic.bytesDownForegroundWifi);
					existingTraffic.setBytesUpForegroundWifi((existingTraffic.getBytesUpForegroundWifi() != null ? existingTraffic.getBytesUpForegroundWifi() : 0) + appTraffic.bytesUpForegroundWifi);
					existingTraffic.setBytesDownBackgroundWifi((existingTraffic.getBytesDownBackgroundWifi() != null ? existingTraffic.getBytesDownBackgroundWifi() : 0) + appTraffic.bytesDownBackgroundWifi);
					existingTraffic.setBytesUpBackgroundWifi((existingTraffic.getBytesUpBackgroundWifi() != null ? existingTraffic.getBytesUpBackgroundWifi() : 0) + appTraffic.bytesUpBackgroundWifi);
					existingTraffic.setSecondsForegroundWifi((existingTraffic.getSecondsForegroundWifi() != null ? existingTraffic.getSecondsForegroundWifi() : 0) + appTraffic.secondsForegroundWifi);

					existingTraffic.setCpuUsageMillis((existingTraffic.getCpuUsageMillis() != null ? existingTraffic.getCpuUsageMillis() : 0) + appTraffic.cpuUsageMillis);

					host.defaultService.eventStore.dayTraffic.stage(existingTraffic);
					// An existing row is staged and updated right away, unlike a new row, which
					// waits until after the kernel step.
					host.defaultService.eventStore.dayTraffic.update(existingTraffic, existingTraffic);
				}

				// Do not add excluded apps to the kernel overview
				if (host.components != null && !host.components.packageHelper.isTetheringUid(appTraffic.uid)) {
					// Unless the package helper reports a tethering uid, this upserts one
					// kernelTraffic row per install and uid, with no day in its key.
					KernelProcessTraffic kernel = host.defaultService.eventStore.kernelTraffic.newEntity();
					kernel.setKey(client.getInstallId() + "/" + appTraffic.uid);
					KernelProcessTraffic existingKernel = host.defaultService.eventStore.kernelTraffic.findById(kernel);
					// Reusing the stored row keeps its other columns; the eight values below
					// overwrite rather than add, so the row holds only the latest snapshot.
					kernel = (existingKernel != null) ? existingKernel : kernel;
					kernel.setUid(appTraffic.uid);
					kernel.setPackageName(appTraffic.packageName);

					// Each kernel column takes the AppTraffic field named beside it, which differs
					// in name from the column: ramUsageMillis, foregroundCpuMillis, peakRamUsage
					// and backgroundCpuMillis fill the cellular columns, and the four snapshot
					// fields fill the wifi ones.
					kernel.setKernelBytesDownBackgroundCellular(appTraffic.ramUsageMillis);
					kernel.setKernelBytesDownForegroundCellular(appTraffic.foregroundCpuMillis);
					kernel.setKernelBytesUpBackgroundCellular(appTraffic.peakRamUsage);
					kernel.setKernelBytesUpForegroundCellular(appTraffic.backgroundCpuMillis);

					kernel.setKernelBytesDownBackgroundWifi(appTraffic.wifiDownloadSnapshot);
					kernel.setKernelBytesDownForegroundWifi(appTraffic.cellSecondsBackground);
					kernel.setKernelBytesUpBackgroundWifi(appTraffic.wifiTrafficSnapshot);
					kernel.setKernelBytesUpForegroundWifi(appTraffic.wifiSecondsBackground);

					host.defaultService.eventStore.kernelTraffic.stage(kernel);
					host.defaultService.eventStore.kernelTraffic.update(kernel, kernel);
				}

			}

			//was new
			if (appTraffic.uid != uid && existingTraffic == null) {
				// Persists a row that was created and staged above.
				host.defaultService.eventStore.dayTraffic.update(traffic, traffic);
			}

			//recurse for aggregate
			if(appTraffic.uid != uid && appTraffic.uid != -1) {
				// The copy keeps every counter and differs only in uid, so the aggregate row for
				// the day and roaming flag gains this app's amounts; an app with 300 wifi bytes
				// down adds 300 to that row's wifi down.
				AppTraffic to = new AppTraffic(appTraffic);
				to.uid = -1;
				// The nested call runs with uid -1, so it skips this branch and the recursion
				// stops after one level.
				saveTraffic(dayOfYear, year, to, roaming);
			}
		}
	}
}
