/*
 * Enumerates non-fatal conditions a connectivity test can report alongside its errors, such as
 * roaming, VPN, tethering, hotspot or 2G use.
 */
package app.connectivity;

public enum ConnectivityWarning {
	Warning2gDetected,
	WarningVpnDetected,
	WarningTetheringEnabled,
	WarningDataRoamingDetected,
	WarningRATchanged,
	WarningWifiHotSpotDetected,
	WarningNoApnDetected,
	WarningPoorCoverage,
	WarningDataRoamingDisabled,
	
	WarningNetworkSelectionManual
}
