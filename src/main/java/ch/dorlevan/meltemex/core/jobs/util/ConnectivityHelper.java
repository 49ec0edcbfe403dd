/*
 * Tracks the active network through connectivity broadcasts and reports a bearer type and a coarse
 * radio generation. The constructor registers the helper for CONNECTIVITY_ACTION, so networkInfo
 * stays null, and getConnectionType returns null, until the first broadcast arrives. The
 * generation comes from the telephony network type at call time, not from the stored networkInfo.
 */
package ch.dorlevan.meltemex.core.jobs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.call.model.BearerType;
import app.call.model.RadioTech;

public class ConnectivityHelper extends BroadcastReceiver {
	public ConnectivityManager connectivityManager;
	public TelephonyManager telephonyManager;
	public NetworkInfo networkInfo;

	public ConnectivityHelper(Context context){
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public BearerType getConnectionType(){
		if (networkInfo == null)
			return null;
		return BearerType.fromValue(networkInfo.getType());
	}

	/**
	 * GPRS and EDGE give 2G, the UMTS and HSPA family give 3G and LTE gives 4G; any other type,
	 * including newer ones, gives Unknown.
	 */
	public RadioTech getNetworkGeneration(){
		int type = telephonyManager.getNetworkType();
		switch (type) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return RadioTech._2g;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case 30: // raw network type value, also treated as 3G
				return RadioTech._3g;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return RadioTech._4g;
			default:
				return RadioTech.Unknown;
		}
	}

	public int getRadioNetworkType(){
		return telephonyManager.getNetworkType();

	}
    @Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
			// Can be null when no network is active, which makes getConnectionType return null
			// again.
			networkInfo = connectivityManager.getActiveNetworkInfo();
        }
	}
}
