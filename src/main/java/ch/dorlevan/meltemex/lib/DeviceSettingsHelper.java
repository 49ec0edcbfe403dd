/*
 * Static helpers that read or switch device settings through the SDK core's connectivity monitor
 * and device info, plus the Android default Bluetooth adapter. Each method first reads
 * SdkCore.instance; when it is null, queries return false and setters do nothing, so callers
 * cannot tell a disabled setting from a core that is not running.
 */
package ch.dorlevan.meltemex.lib;

import android.bluetooth.BluetoothAdapter;

import app.core.SdkCore;

public class DeviceSettingsHelper
{

	/**
	 * Only queries whether tethering is off. No setting is changed here.
	 */
	public static boolean disableTethering()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			// Boolean.FALSE.equals maps a null tethering state to false, so the result is true
			// only when the monitor reports tethering definitely off.
			return Boolean.FALSE.equals(core.environment.connectivityMonitor.isTetheringEnabled());
		}
		return false;
	}
	
	public static boolean isAirplaneModeEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.connectivityMonitor.isAirplaneModeEnabled();
		}
		return false;
	}
	
	public static boolean isBluetoothEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			// getDefaultAdapter returns null on devices without Bluetooth, which is reported as
			// disabled.
			return bluetooth != null && bluetooth.isEnabled();
		}
		return false;
	}
	
	public static boolean isDeviceRooted()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			// rooted is a nullable Boolean; an unknown state counts as not rooted.
			return core.ticker.deviceInfo.rooted != null ? core.ticker.deviceInfo.rooted : false;
		}
		return false;
	}
	
	public static boolean isMobileDataEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.connectivityMonitor.isDataEnabled();
		}
		return false;
	}
	
	public static boolean isTetheringEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			// A null tethering state counts as not enabled, so for a null reading both this and
			// disableTethering return false.
			return Boolean.TRUE.equals(core.environment.connectivityMonitor.isTetheringEnabled());
		}
		return false;
	}
	
	public static boolean isWifiConnected()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.connectivityMonitor.isWifiConnected();
		}
		return false;
	}
	
	public static boolean isWifiEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.connectivityMonitor.wifiManager.isWifiEnabled();
		}
		return false;
	}
	
	public static void setBluetoothEnabled(boolean enabled)
	{
		final SdkCore core = SdkCore.instance;
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// The adapter is fetched before the core check, and the switch is skipped if either is
		// missing. Android's enable and disable only start the state change and return before the
		// radio has switched.
		if(core != null && bluetooth != null){
			if ( enabled ) bluetooth.enable();
			else bluetooth.disable();
		}
	}
	
	public static void setMobileDataEnabled(boolean enabled)
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			core.environment.connectivityMonitor.telephonyManager.setDataEnabled(enabled);
		}
	}
	
	public static void setWifiEnabled(boolean enabled)
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			core.environment.connectivityMonitor.wifiManager.setWifiEnabled(enabled);
		}
	}
	
}
