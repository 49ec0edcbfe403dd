/*
 * Enumerates the error codes that connectivity tests collect and report, grouped as SIM and
 * service state, device settings, PDP events, and Wi-Fi or data detection.
 */
package app.connectivity;

public enum ConnectivityError {
	ErrorEmergencyOnly,
	ErrorNoService,
	ErrorNoSim,
	ErrorSimLocked,
	ErrorSimStatusUnknown,

	ErrorSimPinRequired,
	ErrorSimPukRequired,

	ErrorDataDisabled,
	ErrorAirplaneMode,
	ErrorNoIpAllocated,
	ErrorNoNetOperatorName,

	ErrorDataTransfer,
	ErrorPdpDrop,
	ErrorPdpFail,

	ErrorNoConnectivity,
	ErrorNoWifiEstablish,
	
	ErrorNoWifiSSIDDetected,
	
	ErrorNoDataTechnologyDetected
}
