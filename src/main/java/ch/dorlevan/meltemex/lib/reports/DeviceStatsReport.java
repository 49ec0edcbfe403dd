/*
 * Turns stored device statistics rows into immutable reports that can travel across Android
 * Parcels. The rows are either two-minute samples or hourly aggregates. Each of the two
 * constructors copies one kind of row, sets the period to 120 or 3600 seconds, replaces missing
 * counters with 0 and derives an average CPU from a total and a sample count. findFromDateToDate
 * uses its daily flag to pick the source, either the current task's hourly cache or the device
 * stats repository, and wraps every row it gets back. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package ch.dorlevan.meltemex.lib.reports;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SdkCore;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.DeviceStats;
import ch.dorlevan.meltemex.core.persistence.entities.HourlyDeviceStats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A DeviceStatsReport holds statistics on the device execution and performance:
 * this information is collected on every device every 2 minutes.
 *
 */
public class DeviceStatsReport implements Parcelable {

	public DeviceStatsReport(DeviceStats deviceStats) {

		this.timestamp = deviceStats.getTimestamp();
		// Fixed length in seconds of a two-minute sample window. The hourly constructor uses 3600
		// instead.
		this.period = 120;

		// Average CPU is the stored total divided by the sample count. A missing total, a missing
		// count or a zero count gives 0, which avoids both a null and a division by zero. For
		// example, 300 over 4 samples gives 75 and 300 over 0 gives 0.
		this.cpu = (deviceStats.getCpu() == null || deviceStats.getCpuSamples() == null || (deviceStats.getCpu() != null && deviceStats.getCpuSamples() == 0)) ? 0 : (deviceStats.getCpu() / deviceStats.getCpuSamples());
		// Each counter below falls back to 0 when the row has none, so in a report built from a
		// row only timestamp can be null.
		this.batteryLevel = (deviceStats.getBatteryLevel() == null ? 0 : deviceStats.getBatteryLevel());
		this.rxLevSeconds = (deviceStats.getRxLevSeconds() == null ? 0 : deviceStats.getRxLevSeconds());
		this.rscpSeconds = (deviceStats.getRscpSeconds() == null ? 0 : deviceStats.getRscpSeconds());
		this.rsrpSeconds = (deviceStats.getRsrpSeconds() == null ? 0 : deviceStats.getRsrpSeconds());
		this.noServiceSeconds = (deviceStats.getNoServiceSeconds() == null ? 0 : deviceStats.getNoServiceSeconds());

	}
	
	/**
	 * Same mapping for an hourly aggregate row, including the same guarded CPU average.
	 */
	public DeviceStatsReport(HourlyDeviceStats hourlyDeviceStats) {
		
		this.timestamp = hourlyDeviceStats.getTimestamp();
		this.period = 3600;

		this.cpu = (hourlyDeviceStats.getCpu() == null || hourlyDeviceStats.getCpuSamples() == null || (hourlyDeviceStats.getCpu() != null && hourlyDeviceStats.getCpuSamples() == 0)) ? 0 : (hourlyDeviceStats.getCpu() / hourlyDeviceStats.getCpuSamples());
		this.batteryLevel = (hourlyDeviceStats.getBatteryLevel() == null ? 0 : hourlyDeviceStats.getBatteryLevel());
		this.rxLevSeconds = (hourlyDeviceStats.getRxLevSeconds() == null ? 0 : hourlyDeviceStats.getRxLevSeconds());
		this.rscpSeconds = (hourlyDeviceStats.getRscpSeconds() == null ? 0 : hourlyDeviceStats.getRscpSeconds());
		this.rsrpSeconds = (hourlyDeviceStats.getRsrpSeconds() == null ? 0 : hourlyDeviceStats.getRsrpSeconds());
		this.noServiceSeconds = (hourlyDeviceStats.getNoServiceSeconds() == null ? 0 : hourlyDeviceStats.getNoServiceSeconds());
	}

	/**
	 * The average cpu usage collected during gathering period
	 */
	public final Integer cpu;

	/**
	 * The device battery level value collected during
	 * gathering period
	 */
	public final Integer batteryLevel;

	/**
	 * Time (in sec) reported for the RxLev signal measure.
	 */
	public final Integer rxLevSeconds;

	/**
	 * Time (in sec) reported for the RSCP signal measure.
	 */
	public final Integer rscpSeconds;

	/**
	 * Time (in sec) reported for the RSRP signal measure.
	 */
	public final Integer rsrpSeconds;

	/**
	 * Time (in sec) during which the device had no service.
	 */
	public final Integer noServiceSeconds;

	/**
	 * The statistics gathering period in seconds
	 */
	public final Integer period;

	/**
	 * The device statistics UTC timestamp in milliseconds
	 */
	public final Long timestamp;

	/* Getter */

	public Integer getBatteryLevel() {
		return this.batteryLevel;
	}

	public Integer getCpu() {
		return this.cpu;
	}

	public Integer getNoServiceSeconds() {
		return this.noServiceSeconds;
	}

	public Integer getPeriod() {
		return this.period;
	}

	public Integer getRscpSeconds() {
		return this.rscpSeconds;
	}

	public Integer getRsrpSeconds() {
		return this.rsrpSeconds;
	}

	public Integer getRxLevSeconds() {
		return this.rxLevSeconds;
	}

	public Long getTimestamp() {
		return this.timestamp;
	}

	/* Model */

	// Parcel integration

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// writeValue also carries null boxed values. The private Parcel constructor must read
		// these eight values back in exactly this order, or the fields will shift.
		dest.writeValue(this.timestamp);
		dest.writeValue(this.period);

		dest.writeValue(this.cpu);
		dest.writeValue(this.batteryLevel);

		dest.writeValue(this.rxLevSeconds);
		dest.writeValue(this.rscpSeconds);
		dest.writeValue(this.rsrpSeconds);
		dest.writeValue(this.noServiceSeconds);
	}

	private DeviceStatsReport(Parcel in) {

		// Values are read in the same order as written by writeToParcel.
		this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
		this.period = (Integer) in.readValue(Integer.class.getClassLoader());

		this.cpu = (Integer) in.readValue(Integer.class.getClassLoader());
		this.batteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());

		this.rxLevSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
		this.rscpSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
		this.rsrpSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
		this.noServiceSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * Android uses this creator to rebuild reports and arrays of reports from a Parcel.
	 */
	public static final Parcelable.Creator<DeviceStatsReport> CREATOR = new Parcelable.Creator<DeviceStatsReport>() {

		@Override
		public DeviceStatsReport createFromParcel(Parcel in) {
			return new DeviceStatsReport(in);
		}

		@Override
		public DeviceStatsReport[] newArray(int size) {
			return new DeviceStatsReport[size];
		}
	};

	/*	Local statistics retrieval routines	*/

	public static List<DeviceStatsReport> findFromDateToDate(Date fromDate, Date toDate, boolean daily) {

		SdkCore melteMex = SdkCore.instance;

		List<DeviceStatsReport> deviceStatsReportList = new ArrayList<DeviceStatsReport>();


		// Without an SdkCore instance the method returns the empty list.
		if(melteMex != null) {

			// A true daily flag reads the hourly aggregates from the current task's cache.
			// Otherwise the two-minute rows are read.
			if(daily) {

				Selection hourlyStatsQuery = new Selection();

				Condition<HourlyDeviceStats> hourlyStatsExpr = SdkCore.instance.defaultService.currentTask.hourlyDeviceStatsCache.query();
				// Both bounds are strict, so a row stamped exactly at fromDate or toDate is left
				// out. Neither date may be null here, because getTime is called on both.
				hourlyStatsQuery.andClauses.add(hourlyStatsExpr.greaterThan(HourlyDeviceStats.TIMESTAMP, fromDate.getTime()));
				hourlyStatsQuery.andClauses.add(hourlyStatsExpr.lessThan(HourlyDeviceStats.TIMESTAMP, toDate.getTime()));

				List<HourlyDeviceStats> hourlyDeviceStatsList = SdkCore.instance.defaultService.currentTask.hourlyDeviceStatsCache.select(hourlyStatsQuery);

				for(HourlyDeviceStats hourlyDeviceStats: hourlyDeviceStatsList) {
					deviceStatsReportList.add(new DeviceStatsReport(hourlyDeviceStats));
				}

			}
			else {

				// Each two-minute row from the repository becomes a 120-second report.
				for(DeviceStats deviceStats: melteMex.repositories.deviceStatsRepository.getDeviceStats(fromDate, toDate)) {
					deviceStatsReportList.add(new DeviceStatsReport(deviceStats));
				}

			}

		}

		// Reports keep the order in which the cache or the repository returned their rows.
		return deviceStatsReportList;
	}

}
