/*
 * Wraps per-app traffic, CPU, memory and disk figures from AppTraffic records read from the
 * traffic repository for a day range. Its getters split or sum those figures by Wi-Fi or mobile,
 * radio technology, foreground or background, and direction. queryStats turns the two dates into
 * day-of-year and year pairs and, when the range reaches today, first asks the passive session
 * manager to save pending traffic, throttled to once per 30 seconds across all callers.
 * getProcessInfo returns every app in the range, while getCurrentProcessInfo keeps only apps whose
 * uid matches a running process.
 */
package ch.dorlevan.meltemex.lib;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import app.core.SdkCore;
import app.device.agent.PassiveSessionManager;
import app.device.AppRef;
import app.device.BackgroundKiller;
import app.call.model.ActivationMode;
import app.call.model.AppTraffic;
import app.call.usage.TrafficHost;

import ch.dorlevan.meltemex.lib.Types.NetDirection;
import ch.dorlevan.meltemex.lib.Types.RadioAccessTechnology;
import ch.dorlevan.meltemex.lib.Types.RoamingStatus;
import ch.dorlevan.meltemex.lib.util.TypesHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class ProcessInfo
{

	public int uid;
	public String name;
	public String packageName;
	public Drawable processIcon;
	public long wifiTrafficDown;
	public long wifiTrafficUp;
	public long otherDown;
	public long otherUp;
	public long gprsDown;
	public long gprsUp;
	public long umtsDown;
	public long umtsUp;
	public long lteDown;
	public long lteUp;
	public float averageCpuUsage;
	public long averageMemoryUsage;
	public long usedDiskStorage;
	public long foregroundMobileDown;
	public long foregroundMobileUp;
	public long backgroundMobileUp;
	public long backgroundMobileDown;
	public long foregroundWiFiDown;
	public long foregroundWiFiUp;
	public long backgroundWiFiUp;
	public long backgroundWiFiDown;
	public long cpuUsageTimeMillis;
	
	/**
	 * Display height the current processIcon was loaded for; null until the first getProcessIcon
	 * call.
	 */
	public Integer cachedIconUid;

	public ProcessInfo(AppTraffic info) {
		this.uid = info.uid;
		this.name = info.appName;
		this.packageName = info.packageName;
		this.wifiTrafficDown = info.bytesDownWifi;
		this.wifiTrafficUp = info.bytesUpWifi;
		this.gprsDown = info.bytesDown2g;
		this.gprsUp = info.bytesUp2g;
		this.umtsDown = info.bytesDown3g;
		this.umtsUp = info.bytesUp3g;
		this.lteDown = info.bytesDown4g;
		this.lteUp = info.bytesUp4g;
		this.otherDown = info.bytesDownUnknown;
		this.otherUp = info.bytesUpUnknown;
		// The division happens before the cast, so the cast only converts its result. A zero
		// sample count gives 0 instead of dividing by zero; averageMemoryUsage below follows the
		// same rule.
		this.averageCpuUsage = info.cpuSampleCount > 0 ? (float) (info.cpuSampleSum / info.cpuSampleCount) : 0f;
		this.averageMemoryUsage = info.ramSampleCount > 0 ? (info.ramSampleSum / info.ramSampleCount) : 0;
		this.usedDiskStorage = info.diskSpace;
		this.foregroundMobileDown = info.bytesDownForegroundCellular;
		this.foregroundMobileUp = info.bytesUpForegroundCellular;
		this.backgroundMobileUp = info.bytesUpBackgroundCellular;
		this.backgroundMobileDown = info.bytesDownBackgroundCellular;
		this.foregroundWiFiDown = info.bytesDownForegroundWifi;
		this.foregroundWiFiUp = info.bytesUpForegroundWifi;
		this.backgroundWiFiUp = info.bytesUpBackgroundWifi;
		this.backgroundWiFiDown = info.bytesDownBackgroundWifi;
		this.cpuUsageTimeMillis = info.cpuUsageMillis;
	}

	public Float getAverageCpuUsage() { return averageCpuUsage; }

	public Long getAverageMemoryUsage() { return averageMemoryUsage; }

	/**
	 * Download and Upload each return one side; any other direction, including null, returns the
	 * sum of both. The foreground variants below follow the same rule.
	 */
	public Long getBackgroundMobileTraffic(NetDirection direction) {
		if (direction == NetDirection.Download)
			return backgroundMobileDown;
		if (direction == NetDirection.Upload)
			return backgroundMobileUp;
		return backgroundMobileDown + backgroundMobileUp;
	}

	public Long getBackgroundWiFiTraffic(NetDirection direction) {
		if (direction == NetDirection.Download)
			return backgroundWiFiDown;
		if (direction == NetDirection.Upload)
			return backgroundWiFiUp;
		return backgroundWiFiDown + backgroundWiFiUp;
	}

	public Long getCpuUsageTimeMillis() { return cpuUsageTimeMillis; }

	public static LinkedList<ProcessInfo> getCurrentProcessInfo(Date startDate, Date endDate, boolean refresh) {
		if (refresh)
			TrafficHost.refreshRequested.set(true);
		final LinkedList<ProcessInfo> list = new LinkedList<ProcessInfo>();
		final LinkedList<AppTraffic> infos = queryStats(startDate, endDate, ActivationMode.ALL);

		// Requires SdkCore.instance to be set. getRunningAppProcesses may return null, and in that
		// case the result list is empty.
		final ActivityManager am = (ActivityManager) SdkCore.instance.context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		
		// Each app is compared with each running process, and break stops at the first uid match,
		// so an app with several processes is added only once.
		if ( runningApps != null )
			for ( AppTraffic appInfo : infos )
				for ( RunningAppProcessInfo runningInfo : runningApps )
					if ( appInfo.uid == runningInfo.uid )
					{
						final ProcessInfo process = new ProcessInfo(appInfo);
						list.add(process);
						break;
					}

		return list;
	}

	public Long getForegroundMobileTraffic(NetDirection direction) {
		if (direction == NetDirection.Download)
			return this.foregroundMobileDown;
		if (direction == NetDirection.Upload)
			return this.foregroundMobileUp;
		return this.foregroundMobileDown + this.foregroundMobileUp;
	}

	public Long getForegroundWiFiTraffic(NetDirection direction) {
		if (direction == NetDirection.Download)
			return this.foregroundWiFiDown;
		if (direction == NetDirection.Upload)
			return this.foregroundWiFiUp;
		return this.foregroundWiFiDown + this.foregroundWiFiUp;
	}

	public static LinkedList<ProcessInfo> getProcessInfo(boolean roamingOngoing, Date startDate, Date endDate) {
		// true maps to Enabled and false to Disabled before delegating to the RoamingStatus
		// overload.
		return getProcessInfo(roamingOngoing == true ? RoamingStatus.Enabled : RoamingStatus.Disabled, startDate, endDate);
	}

	public long getMobileTraffic(RadioAccessTechnology rat, NetDirection direction) {
		// Chooses counters by the RadioAccessTechnology ordinal: 0 the 2G (gprs) fields, 1 3G
		// (umts), 2 4G (lte), 5 the unknown-technology fields and 4 the sum of all four. Ordinal 3
		// or any other value, and a null direction, return 0. For example, ordinal 4 with Upload
		// gives gprsUp + umtsUp + lteUp + otherUp. A null rat throws a NullPointerException.
		switch (rat.ordinal()) {
		case 0:
			if (direction == NetDirection.Download)
				return this.gprsDown;
			if (direction == NetDirection.Upload)
				return this.gprsUp;
			if (direction == NetDirection.Unknown)
				return this.gprsDown + this.gprsUp;
			break;
		case 1:
			if (direction == NetDirection.Download)
				return this.umtsDown;
			if (direction == NetDirection.Upload)
				return this.umtsUp;
			if (direction == NetDirection.Unknown)
				return this.umtsDown + this.umtsUp;
			break;
		case 2:
			if (direction == NetDirection.Download)
				return this.lteDown;
			if (direction == NetDirection.Upload)
				return this.lteUp;
			if (direction == NetDirection.Unknown)
				return this.lteDown + this.lteUp;
			break;
		case 5:
			if (direction == NetDirection.Download)
				return this.otherDown;
			if (direction == NetDirection.Upload)
				return this.otherUp;
			if (direction == NetDirection.Unknown)
				return this.otherDown + this.otherUp;
			break;
		case 4:
			// all mobile technologies combined
			if (direction == NetDirection.Download)
				return this.gprsDown + this.umtsDown + this.lteDown + this.otherDown;
			if (direction == NetDirection.Upload)
				return this.gprsUp + this.umtsUp + this.lteUp + this.otherUp;
			if (direction == NetDirection.Unknown)
				return this.gprsDown + this.umtsDown + this.lteDown + this.otherDown + this.gprsUp + this.umtsUp + this.lteUp + this.otherUp;
			break;
		}

		return 0;
	}

	public String getName() { return name; }

	public String getPackageName() { return packageName; }

	public Drawable getProcessIcon(int displayHeightPx) {

		// cache once so the app doesn't have to materialize the icon several times
		if (cachedIconUid == null || (cachedIconUid != null && displayHeightPx != cachedIconUid)) {
			final SdkCore core = SdkCore.instance;
			cachedIconUid = displayHeightPx;
			if (core.components != null)
				processIcon = core.components.packageHelper.getIcon(uid, displayHeightPx);
		}

		return processIcon;
	}

	public int getUid() { return uid; }

	public Long getUsedDiskStorage() { return usedDiskStorage; }

	public long getWifiTraffic(NetDirection direction) {
		if (direction == NetDirection.Download)
			return wifiTrafficDown;
		if (direction == NetDirection.Upload)
			return wifiTrafficUp;
		if (direction == NetDirection.Unknown)
			return wifiTrafficDown + wifiTrafficUp;

		return 0;
	}

	/**
	 * Kills the application in a background thread, requires the
	 * android.permission.KILL_BACKGROUND_PROCESSES permission.
	 */
	public void killApplication() {
		// check whether we have permissions to call killBackgroundProcesses
		if (SdkCore.instance.context.checkCallingOrSelfPermission(android.Manifest.permission.KILL_BACKGROUND_PROCESSES) == PackageManager.PERMISSION_GRANTED) {
			// Nothing happens without the permission or with a null or empty package name. The
			// kill runs on a new thread, so this call returns at once.
			if ( packageName != null && packageName.length() > 0 )
			{
				new Thread(new BackgroundKiller(new AppRef(), packageName)).start();
			}
		}
	}

	/**
	 * Returns selected process info between provided dates.
	 * 
	 * @param roamingStatus
	 *            Roaming filter which can return all or only roaming/non-roaming data.
	 * @param startDate
	 *            Start date of selected period.
	 * @param endDate
	 *            End date of selected period.
	 * @return List of found processo infos
	 */
	public static LinkedList<ProcessInfo> getProcessInfo(RoamingStatus roamingStatus, Date startDate, Date endDate) {
		// The roaming filter is converted to the SDK's ActivationMode for queryStats. Every record
		// in the range is returned, whether or not the app is running.
		final LinkedList<AppTraffic> infos = queryStats(startDate, endDate, TypesHelper.getRoamingStatusFromSdk(roamingStatus));
		final LinkedList<ProcessInfo> list = new LinkedList<ProcessInfo>();
		for (AppTraffic info : infos)
			list.add(new ProcessInfo(info));
		return list;
	}

	/**
	 * Elapsed-realtime timestamp of the last successful traffic save, shared by all callers and
	 * guarded by the lock on ProcessInfo.class. Starting at zero lets the first call through once
	 * the device has been up for more than 30 seconds.
	 */
	public static long lastRefresh = 0L;
	public static LinkedList<AppTraffic> queryStats(Date startDate, Date endDate, ActivationMode activationMode) {

		// Only the calendar day and year of each date are kept, so the time of day is ignored; a
		// late hour on day-of-year 10 still gives 10.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(startDate);
		final int startDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		final int startYear = cal.get(Calendar.YEAR);
		cal.setTime(endDate);
		final int endDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		final int endYear = cal.get(Calendar.YEAR);
		
		// check whether the requested model is recent enough to require a refresh
		cal.setTime(new Date());
		// cal now holds the start of today in the default time zone. An endDate at or after it
		// means the range includes today, whose traffic may not be saved yet.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		final SdkCore core = SdkCore.instance;
		if(endDate.before(cal.getTime()) == false) {
			try
			{
				synchronized (ProcessInfo.class)
				{	
					// A save runs only if more than 30000 ms of elapsed realtime have passed since
					// the last one. lastRefresh is updated only after saveTraffic returns, so a
					// skipped save, or one that throws and is swallowed below, lets the next call
					// try again.
					if(SystemClock.elapsedRealtime() - 30000L > lastRefresh) // 30 sec throttle
					{
						final SdkCore innerCore = SdkCore.instance;
						if( innerCore != null ) {
							PassiveSessionManager passiveManager = innerCore.defaultService.flushTarget;
							if( passiveManager != null ) {
								passiveManager.saveTraffic(null);
								lastRefresh = SystemClock.elapsedRealtime();
							}
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
		// This uses the core read before the refresh block and is not null-checked, so it throws
		// when SdkCore.instance is null, unlike the guarded save.
		return core.repositories.trafficRepository.getAppTraffic(startDayOfYear, startYear, endDayOfYear, endYear, activationMode, null);
		
	}


}
