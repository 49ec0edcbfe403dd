package ch.dorlevan.meltemex.lib;

import app.core.SdkCore;

/**
 * Static pass-throughs to SdkCore. With SdkCore.instance null every query returns false and every
 * setter does nothing, so false can also mean there is no core.
 */
public class DeviceSettingsHelper
{

	/**
	 * Only queries the tether detector. No setting is changed here.
	 */
	public static boolean disableTethering()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.tetherDetector.isTetherInactive();
		}
		return false;
	}
	
	public static boolean isAirplaneModeEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.tetherDetector.isAirplaneModeOn();
		}
		return false;
	}
	
	public static boolean isBluetoothEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.tetherDetector.bluetooth.isEnabled();
		}
		return false;
	}
	
	public static boolean isDeviceRooted()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			// rooted is a nullable Boolean. Null is reported as false rather than unboxed, which
			// would throw.
			return core.ticker.deviceInfo.rooted != null ? core.ticker.deviceInfo.rooted : false;
		}
		return false;
	}
	
	public static boolean isMobileDataEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.tetherDetector.readServiceState();
		}
		return false;
	}
	
	public static boolean isTetheringEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.tetherDetector.hasTetherInterfaces();
		}
		return false;
	}
	
	public static boolean isWifiConnected()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.tetherDetector.isWifiConnected();
		}
		return false;
	}
	
	public static boolean isWifiEnabled()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			return core.environment.tetherDetector.wifi.isWifiEnabled();
		}
		return false;
	}
	
	public static void setBluetoothEnabled(boolean enabled)
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			if ( enabled ) core.environment.tetherDetector.bluetooth.enable();
			else core.environment.tetherDetector.bluetooth.disable();
		}
	}
	
	public static void setMobileDataEnabled(boolean enabled)
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			core.environment.tetherDetector.setGpsFailure(enabled);
		}
	}
	
	public static void setWifiEnabled(boolean enabled)
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			core.environment.tetherDetector.wifi.setWifiEnabled(enabled);
		}
	}
	
}
