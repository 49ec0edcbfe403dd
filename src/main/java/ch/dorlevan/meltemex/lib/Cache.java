/*
 * Holds a snapshot of signal, cell, operator, traffic, storage and device readings, copied from
 * one traffic bucket and, when the SDK core is running, from its live connectivity, battery and
 * device-info objects. The constructor calls populate once, and later calls to populate overwrite
 * the same fields in place from a newer bucket. Most getters just return the stored fields, so
 * their values only change when populate runs again.
 */
package ch.dorlevan.meltemex.lib;

import app.core.SdkCore;
import app.call.model.RadioTech;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.lib.util.TypesHelper;

public final class Cache
{

	public Integer signalStrength;
	public String mobileIpAddress;
	public String imsi;
	public Integer batteryLevel;
	public Integer cpuLoad;
	public Integer ramUsage;
	public long secsDelta;
	public Location location;
	public String operatorName;
	public Integer mcc;
	public Integer mnc;
	public Integer lac;
	public Types.RadioAccessTechnology rat;

	public Integer cellId;
	public Integer psc;
	public String simOperatorName;
	public Integer simMcc;
	public Integer simMnc;
	public Integer runningProcesses;
	public Types.ConnectivityType connectivityType;
	public Types.DataTechnology downlinkDataTechnology;

	public Long mobileTrafficDown;
	public Long mobileTrafficUp;
	public Long wifiTrafficDown;
	public Long wifiTrafficUp;
	public Long totalThroughputDown;
	public Long totalThroughputUp;
	public Long freeStorageSpace;
	public Long totalStorageSpace;
	public Long deviceMemory;
	public Boolean acPlugged;

	public Cache(TrafficTracker.Bucket latestModel)
	{
		populate(latestModel);
	}

	/**
	 * updates stats based on bucket
	 * @param latestModel bucket to read the values from
	 */
	public void populate(TrafficTracker.Bucket latestModel)
	{
		RadioTech radioType = latestModel.stable.radioType;
		if (radioType != null) {
            // the signal value depends on the radio type
            switch ( radioType.ordinal() )
            {
                // Ordinal 0 takes the bucket's signalStrength, 1 its band and 2 its accuracyClass;
                // any later ordinal falls to default and clears the value. Reordering the
                // RadioTech constants would silently change which bucket field is picked.
                case 0:
                    signalStrength = latestModel.signalStrength;
                    break;
                case 1:
                    signalStrength = latestModel.band;
                    break;
                case 2:
                    signalStrength = latestModel.accuracyClass;
                    break;
                default:
                    signalStrength = null;
                    break;
            }
        } else {
            signalStrength = null;
        }

        imsi = latestModel.networkName;
        cpuLoad = latestModel.sessionCount;
        ramUsage = latestModel.nrLevel;
        secsDelta = latestModel.bytesTotal;

		operatorName = latestModel.stable.networkName;
		mcc = latestModel.stable.signalLevel;
		mnc = latestModel.stable.signalStrength;
		lac = latestModel.stable.signalQuality;
		cellId = latestModel.stable.technologyId;
		psc = latestModel.stable.band;
		simOperatorName = latestModel.stable.deviceId;
		simMcc = latestModel.stable.clientKey;
		simMnc = latestModel.stable.cellDensity;
		runningProcesses = latestModel.wifiCount;
		// rat and downlinkDataTechnology are only assigned when their source is non-null, so on a
		// repeated populate they keep the value from an earlier bucket instead of being cleared,
		// unlike signalStrength and location.
		if ( latestModel.stable.radioType != null )
			rat = TypesHelper.getConnectivityFromCore(latestModel.stable.radioType);
		if ( latestModel.stable.accuracyClass != null ) downlinkDataTechnology = TypesHelper.getDataTechnologyFromCore(latestModel.stable.accuracyClass);
		
		mobileTrafficDown = latestModel.uploadBytes;
		mobileTrafficUp = latestModel.downloadBytes;
		wifiTrafficDown = latestModel.lastTxBytes;
		wifiTrafficUp = latestModel.lastRxBytes;
		totalThroughputDown = (long)latestModel.downloadStreak;
		totalThroughputUp = (long)latestModel.uploadStreak;
		freeStorageSpace = latestModel.sessionRx;
		totalStorageSpace = latestModel.sessionTx;

		// Both fields are reset before the core check, so when no core is running they hold an
		// empty string and Unknown rather than values left over from an earlier populate.
		mobileIpAddress = "";
		connectivityType = Types.ConnectivityType.Unknown;
		// Without a location fix the previous location is dropped and the field becomes null.
		if ( latestModel.locationFix != null ) location = new Location(latestModel.locationFix.latitude, latestModel.locationFix.longitude, latestModel.locationFix.accuracy);
		else location = null;

		// SdkCore.instance is read once into a local so all following reads use the same core
		// object. Without a core, deviceMemory, batteryLevel and acPlugged keep whatever populate
		// last stored, which is null on the first call.
		final SdkCore core = SdkCore.instance;
		if(core != null){
			deviceMemory =  core.ticker.deviceInfo.totalRam; 
			connectivityType = TypesHelper.getConnectivityTypeFromCore(core.environment.connectivityMonitor.getActiveConnectionType());
			// The IP is only copied for mobile connections; for any other connection type it stays
			// the empty string set above.
			if ( connectivityType == Types.ConnectivityType.Mobile ) mobileIpAddress = core.environment.connectivityMonitor.ipAddress;
	
			batteryLevel = core.environment.batteryMonitor.getBatteryLevel();
			acPlugged = core.environment.batteryMonitor.isPlugged();
		}
	}

	public Integer getBatteryLevel() { return batteryLevel; }
	public Integer getCellId() { return cellId; }
	public Types.ConnectivityType getConnectivityType() { return connectivityType; }
	public Integer getCpuLoad() { return cpuLoad; }
	/**
	 * Unlike the field getters, this one and the IMEI, manufacturer, model and OS version getters
	 * read the live core on every call and are not guarded, so they throw a NullPointerException
	 * while SdkCore.instance is null.
	 */
	public String getDefaultWebBrowser() { return SdkCore.instance.ticker.deviceInfo.defaultWebBrowser; }
	public Long getDeviceMemory() { return deviceMemory; }
	public Types.DataTechnology getDownlinkDataTechnology() { return downlinkDataTechnology; }
	public Long getFreeStorageSpace() { return freeStorageSpace; }
	public String getImei() { return SdkCore.instance.ticker.deviceInfo.imei; }
	public String getImsi() { return imsi; }
	public Integer getLac() { return lac; }
	public Location getLocation() { return location; }

	public String getManufacturer() { return SdkCore.instance.ticker.deviceInfo.manufacturer; }
	public Integer getMcc() { return mcc; }
	public Integer getMnc() { return mnc; }
	public String getMobileIpAddress() { return mobileIpAddress; }
	public Long getMobileTrafficDown() { return mobileTrafficDown; }
	public Long getMobileTrafficUp() { return mobileTrafficUp; }
	public String getModel() { return SdkCore.instance.ticker.deviceInfo.model; }
	public String getOperatorName() { return operatorName; }
	public String getOsVersion() { return SdkCore.instance.ticker.deviceInfo.osVersion; }
	public Integer getPsc() { return psc; }
	public Integer getRamUsage() { return ramUsage; }
	public Types.RadioAccessTechnology getRat() { return rat; }
	public Integer getRunningProcesses() { return runningProcesses; }
	public long getSecsDelta() { return secsDelta; }
	public Integer getSignalStrength() { return signalStrength; }
	public Integer getSimMcc() { return simMcc; }
	public Integer getSimMnc() { return simMnc; }
	public String getSimOperatorName() { return simOperatorName; }
	public Long getTotalStorageSpace() { return totalStorageSpace; }
	public Long getTotalThroughputDown() { return totalThroughputDown; }
	public Long getTotalThroughputUp() { return totalThroughputUp; }
	public Long getWifiTrafficDown() { return wifiTrafficDown; }
	public Long getWifiTrafficUp() { return wifiTrafficUp; }
	public Boolean isAcPlugged() { return acPlugged; }

}
