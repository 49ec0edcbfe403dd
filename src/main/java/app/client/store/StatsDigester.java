/*
 * Aggregates device statistics held in the current task's caches. Per-second rows roll up into a
 * minute digest and DeviceStats rows into an hourly digest. The update methods write rows keyed by
 * a timestamp floored to the minute or the hour. Digest carries the summed counters and a single
 * battery level. Both digest methods select rows in the half-open range [from, to) and return null
 * when it is empty. The update and delete methods synchronize on the digester instance.
 */
package app.client.store;

import android.text.format.DateFormat;

import app.core.SdkCore;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.DeviceStats;
import ch.dorlevan.meltemex.core.persistence.entities.HourlyDeviceStats;
import ch.dorlevan.meltemex.core.persistence.entities.SecondsDeviceStats;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class StatsDigester {

	/**
	 * An inner, non-static class, so instances are made with this.new from a StatsDigester. Every
	 * field starts at 0, not null.
	 */
	public class Digest {
		public Integer cpuSamples = 0;
		public Integer cpu = 0;
		public Integer batteryLevel = 0;
		public Integer rxLevSeconds = 0;
		public Integer rscpSeconds = 0;
		public Integer rsrpSeconds = 0;
		public Integer noServiceSeconds  =0;
	}

	/**
	 * Sums cpu, cpu samples and the four signal-state second counters over the DeviceStats rows,
	 * skipping null fields.
	 */
	public final Digest getHourlyDigest(Date from, Date to) {
		LinkedList<DeviceStats> deviceStats = getDeviceStats(from, to);
		if (deviceStats.size() == 0) return null;

		int minBattery = Integer.MAX_VALUE;
		int maxBattery = Integer.MIN_VALUE;

		int cpuSamples = 0;
		int cpu = 0;

		int batteryLevelAvg = 0;
		int rxLev = 0;
		int rscp = 0;
		int rsrp = 0;
		int noService = 0;


		for(DeviceStats deviceStatsElement : deviceStats) {
			if (deviceStatsElement.getCpu() != null) {
				cpu += deviceStatsElement.getCpu();
			}
			if (deviceStatsElement.getCpuSamples() != null) {
				cpuSamples += deviceStatsElement.getCpuSamples();
			}
			// batteryLevelAvg ends up holding the last non-null reading, while min and max track
			// the extremes.
			if (deviceStatsElement.getBatteryLevel() != null) {
				batteryLevelAvg = deviceStatsElement.getBatteryLevel().intValue();
				minBattery = Math.min(batteryLevelAvg, minBattery);
				maxBattery = Math.max(batteryLevelAvg, maxBattery);
			}

			if (deviceStatsElement.getRxLevSeconds() != null) rxLev += deviceStatsElement.getRxLevSeconds();
			if (deviceStatsElement.getRscpSeconds() != null) rscp += deviceStatsElement.getRscpSeconds();
			if (deviceStatsElement.getRsrpSeconds() != null) rsrp += deviceStatsElement.getRsrpSeconds();
			if (deviceStatsElement.getNoServiceSeconds() != null) noService += deviceStatsElement.getNoServiceSeconds();

		}

		// Example: readings 80, 60, 70 end at 70, which is above 50, so 80 is reported. Readings
		// 40, 20, 30 end at 30, so 20 is reported. A final reading of exactly 50 is kept, and with
		// no readings the level stays 0.
		if (batteryLevelAvg > 50 && maxBattery != Integer.MIN_VALUE) batteryLevelAvg = maxBattery;
		if (batteryLevelAvg < 50 && minBattery != Integer.MAX_VALUE) batteryLevelAvg = minBattery;

		Digest rv = this.new Digest();
		rv.batteryLevel = batteryLevelAvg;
		rv.cpu = cpu;
		rv.cpuSamples = cpuSamples;
		rv.rxLevSeconds = rxLev;
		rv.rscpSeconds = rscp;
		rv.rsrpSeconds = rsrp;
		rv.noServiceSeconds = noService;

		String.format(
				Locale.US,
				"Hour digest [%d] from: %s -> %s, Total: %d",
				deviceStats.size(), DateFormat.format("HH:mm:ss", from), DateFormat.format("HH:mm:ss", to),
				rxLev + rscp + rsrp + noService
		);

		return rv;
	}

	/**
	 * Rows come from the per-second cache, and each *Samples field is summed into the matching
	 * *Seconds field of the Digest. The battery level is the last non-null reading, with no min or
	 * max adjustment.
	 */
	public final Digest getMinuteDigest(Date from, Date to) {

		Selection selection = new Selection();
		Condition<SecondsDeviceStats> whereSecondsDeviceInFromTo = SdkCore.instance.defaultService.currentTask.secondsDeviceStatsCache.query();
		selection.andClauses.add(whereSecondsDeviceInFromTo.greaterOrEqual(SecondsDeviceStats.TIMESTAMP, from.getTime()));
		selection.andClauses.add(whereSecondsDeviceInFromTo.lessThan(SecondsDeviceStats.TIMESTAMP, to.getTime()));
		// The cast needs select to return a LinkedList; any other List type throws
		// ClassCastException here.
		LinkedList<SecondsDeviceStats> secondsDeviceStats = (LinkedList<SecondsDeviceStats>) SdkCore.instance.defaultService.currentTask.secondsDeviceStatsCache.select(selection);

		if (secondsDeviceStats.size() == 0) return null;

		int batteryLevelLatest = 0;

		int cpuSamples = 0;
		int cpu = 0;

		int rxLev = 0;
		int rscp = 0;
		int rsrp = 0;
		int noService = 0;


		for (SecondsDeviceStats secondsDeviceStatsElement : secondsDeviceStats) {
			// Cpu samples are added only for rows that carry a cpu value.
			if (secondsDeviceStatsElement.getCpu() != null) {
				cpuSamples += secondsDeviceStatsElement.getCpuSamples();
				cpu += secondsDeviceStatsElement.getCpu();
			}
			if (secondsDeviceStatsElement.getBatteryLevel() != null) {
				batteryLevelLatest = secondsDeviceStatsElement.getBatteryLevel();
			}

			if (secondsDeviceStatsElement.getRxLevSamples() != null) rxLev += secondsDeviceStatsElement.getRxLevSamples();
			if (secondsDeviceStatsElement.getRscpSamples() != null) rscp += secondsDeviceStatsElement.getRscpSamples();
			if (secondsDeviceStatsElement.getRsrpSamples() != null) rsrp += secondsDeviceStatsElement.getRsrpSamples();
			if (secondsDeviceStatsElement.getNoServiceSamples() != null) noService += secondsDeviceStatsElement.getNoServiceSamples();

		}

		Digest rv = this.new Digest();
		rv.batteryLevel = batteryLevelLatest;
		rv.cpu = cpu;
		rv.cpuSamples = cpuSamples;
		rv.rxLevSeconds = rxLev;
		rv.rscpSeconds = rscp;
		rv.rsrpSeconds = rsrp;
		rv.noServiceSeconds = noService;

		String.format(
				Locale.US,
				"Minute digest [%d] from: %s -> %s, Total: %d",
				secondsDeviceStats.size(), DateFormat.format("HH:mm:ss", from), DateFormat.format("HH:mm:ss", to),
				rxLev + rscp + rsrp + noService
		);

		return rv;
	}

	/**
	 * The from bound is inclusive and the to bound exclusive, and the same LinkedList cast
	 * requirement on select applies.
	 */
	public LinkedList<DeviceStats> getDeviceStats(Date from, Date to) {
		Selection selection = new Selection();
		Condition<DeviceStats> whereDeviceStatsInFromTo = SdkCore.instance.defaultService.currentTask.deviceStatsCache.query();
		selection.andClauses.add(whereDeviceStatsInFromTo.greaterOrEqual(DeviceStats.TIMESTAMP, from.getTime()));
		selection.andClauses.add(whereDeviceStatsInFromTo.lessThan(DeviceStats.TIMESTAMP, to.getTime()));
		List<DeviceStats> deviceStats = SdkCore.instance.defaultService.currentTask.deviceStatsCache.select(selection);
		return (LinkedList<DeviceStats>) deviceStats;
	}

	public final synchronized void deleteHourlyStats(long now, long keepOnlyLast) {
		Selection selection = new Selection();
		Condition<HourlyDeviceStats> whereHourlyDevice = SdkCore.instance.defaultService.currentTask.hourlyDeviceStatsCache.query();
		selection.orClauses.add(whereHourlyDevice.lessThan(HourlyDeviceStats.TIMESTAMP, now - keepOnlyLast));
		selection.orClauses.add(whereHourlyDevice.greaterThan(HourlyDeviceStats.TIMESTAMP, now));
		SdkCore.instance.defaultService.currentTask.hourlyDeviceStatsCache.setOrdering(selection);
		selection.buildWhere();

	}
	public final synchronized void deleteDeviceStats(long now, long keepOnlyLast) {
		Selection selection = new Selection();
		Condition<DeviceStats> whereHourlyDevice = SdkCore.instance.defaultService.currentTask.deviceStatsCache.query();
		selection.orClauses.add(whereHourlyDevice.lessThan(DeviceStats.TIMESTAMP, now - keepOnlyLast));
		selection.orClauses.add(whereHourlyDevice.greaterThan(DeviceStats.TIMESTAMP, now));
		SdkCore.instance.defaultService.currentTask.deviceStatsCache.setOrdering(selection);
		selection.buildWhere();
	}
	public final synchronized void deleteSecondsStats(Date from, Date to) {
		Selection selection = new Selection();
		Condition<SecondsDeviceStats> whereSecondsDeviceInFromTo = SdkCore.instance.defaultService.currentTask.secondsDeviceStatsCache.query();
		selection.andClauses.add(whereSecondsDeviceInFromTo.greaterOrEqual(SecondsDeviceStats.TIMESTAMP, from.getTime()));
		selection.andClauses.add(whereSecondsDeviceInFromTo.lessThan(SecondsDeviceStats.TIMESTAMP, to.getTime()));

		SdkCore.instance.defaultService.currentTask.secondsDeviceStatsCache.setOrdering(selection);
		selection.buildWhere();
	}

	/**
	 * Overwrites rather than adds: each non-null argument replaces the stored value of the hour
	 * row, and each null argument keeps it.
	 */
	public synchronized void updateHourlyStats(long rawTimestamp, Integer cpu, Integer cpuSamples, Integer batteryLevel, Integer rxLevSeconds, Integer rscpSeconds, Integer rsrpSeconds, Integer noServiceSeconds  ) {

		// Example: a raw value of 7,384,500 ms divided by 3,600,000 is 2 in integer division,
		// giving 7,200,000, the start of that hour.
		long timestamp = (rawTimestamp / (60L*60L*1000L)) * (60L*60L*1000L);

		// The floored timestamp serves as the id, so every call within the same hour updates one
		// row.
		HourlyDeviceStats hdsEntity = SdkCore.instance.defaultService.currentTask.hourlyDeviceStatsCache.findById(timestamp);
		if (hdsEntity == null) {
			hdsEntity = SdkCore.instance.defaultService.currentTask.hourlyDeviceStatsCache.newEntity();
		}

		// If any of the three radio counters is given, all three are cleared first. Passing only
		// rscpSeconds of 12 therefore leaves rxLev and rsrp null rather than keeping their older
		// values. noServiceSeconds is not part of this reset.
		if (rxLevSeconds != null || rscpSeconds != null || rsrpSeconds != null ) {
			hdsEntity.setRxLevSeconds(null);
			hdsEntity.setRscpSeconds(null);
			hdsEntity.setRsrpSeconds(null);
		}

		hdsEntity.setTimestamp(timestamp);
		hdsEntity.setRxLevSeconds(rxLevSeconds == null ? hdsEntity.getRxLevSeconds() : rxLevSeconds);
		hdsEntity.setRscpSeconds(rscpSeconds == null ? hdsEntity.getRscpSeconds() : rscpSeconds);
		hdsEntity.setRsrpSeconds(rsrpSeconds == null ? hdsEntity.getRsrpSeconds() : rsrpSeconds);
		hdsEntity.setNoServiceSeconds(noServiceSeconds == null ? hdsEntity.getNoServiceSeconds() : noServiceSeconds);

		hdsEntity.setCpu(cpu == null ? hdsEntity.getCpu() : cpu);
		hdsEntity.setCpuSamples(cpuSamples == null ? hdsEntity.getCpu() : cpuSamples);
		hdsEntity.setBatteryLevel(batteryLevel == null ? hdsEntity.getBatteryLevel() : batteryLevel);

		SdkCore.instance.defaultService.currentTask.hourlyDeviceStatsCache.stage(hdsEntity);


	}

	/**
	 * Same merge rules as updateHourlyStats, applied to the per-minute DeviceStats cache.
	 */
	public synchronized void updateDeviceStats(long rawTimestamp, Integer cpu, Integer cpuSamples, Integer batteryLevel,
											   Integer rxLevSeconds, Integer rscpSeconds, Integer rsrpSeconds, Integer noServiceSeconds) {

		// Example: a raw value of 125,000 ms floors to 120,000, the start of its minute.
		long timestamp = rawTimestamp / (60L*1000L) * (60L*1000L);

		DeviceStats dsEntity = SdkCore.instance.defaultService.currentTask.deviceStatsCache.findById(timestamp);
		if (dsEntity == null) {
			dsEntity = SdkCore.instance.defaultService.currentTask.deviceStatsCache.newEntity();
		}

		// Same three-way reset as the hourly update, so counters not passed are cleared when any
		// one of them is given.
		if (rxLevSeconds != null || rscpSeconds != null || rsrpSeconds != null ) {
			dsEntity.setRxLevSeconds(null);
			dsEntity.setRscpSeconds(null);
			dsEntity.setRsrpSeconds(null);
		}

		dsEntity.setTimestamp(timestamp);
		dsEntity.setCpu(cpu == null ? dsEntity.getCpu() : cpu);
		dsEntity.setCPUSamples(cpuSamples == null ? dsEntity.getCpuSamples() : cpuSamples);
		dsEntity.setBatteryLevel(batteryLevel == null ? dsEntity.getBatteryLevel() : batteryLevel);
		dsEntity.setRxLevSeconds(rxLevSeconds == null ? dsEntity.getRxLevSeconds() : rxLevSeconds);
		dsEntity.setRscpSeconds(rscpSeconds == null ? dsEntity.getRscpSeconds() : rscpSeconds);
		dsEntity.setRsrpSeconds(rsrpSeconds == null ? dsEntity.getRsrpSeconds() : rsrpSeconds);
		dsEntity.setNoServiceSeconds(noServiceSeconds == null ? dsEntity.getNoServiceSeconds() : noServiceSeconds);

		SdkCore.instance.defaultService.currentTask.deviceStatsCache.stage(dsEntity);
	}
}
