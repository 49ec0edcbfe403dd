/*
 * Writes OS name, OS version, kernel version and build number into the ticker's device info on
 * every call. It also looks up the package that handles a web link and reports it as host name,
 * but only on the first call and then once every 3600 calls. Any exception is logged and
 * swallowed.
 */
package app.call;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import app.core.SdkCore;
import app.device.PackageHelper;

import java.util.List;

public class DeviceInfoReporter {

	public SdkCore app = SdkCore.instance;
	/**
	 * Starts at 0, so the first call looks up the host name.
	 */
	public int refreshCountdown = 0;

	public void reportDeviceInfo() {
		try {
			// report device info
			synchronized (app.ticker) {app.ticker.deviceInfo.osName = "android";}
			synchronized (app.ticker) {app.ticker.deviceInfo.osVersion = Build.VERSION.RELEASE;}
			synchronized (app.ticker) {app.ticker.deviceInfo.kernelVersion = System.getProperty("os.version");}
			synchronized (app.ticker) {app.ticker.deviceInfo.buildNumber = Build.DISPLAY;}

			// refresh host name once every 3600 calls
			if (refreshCountdown <= 0) {
				// Set before the lookup and decremented in the same call, so it reaches 0 again
				// after 3600 calls: 3599 after call 1, 0 after call 3600, and call 3601 looks up
				// again.
				refreshCountdown = 3600;

				// get the application that handles web links
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
				String hostAppPackage = null;
				ApplicationInfo applicationInfo = null;
				ActivityInfo activityInfo = null;
				ServiceInfo serviceInfo = null;

				PackageHelper packageHelper = app.components.packageHelper;
				List<ResolveInfo> hostApps;
				try {
					hostApps = packageHelper.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				} catch (RuntimeException ex) {
					// renew the package manager after a failure
					packageHelper.packageManager = packageHelper.app.context.getPackageManager();
					hostApps = null;
				}
				if (hostApps != null && hostApps.size() > 0) {
					// Only the first match is used. When both activity and service info exist, the
					// service's application info wins.
					ResolveInfo hostApp = hostApps.get(0);
					activityInfo = hostApp.activityInfo;
					serviceInfo = hostApp.serviceInfo;

					if (activityInfo != null)
						applicationInfo = activityInfo.applicationInfo;

					if (serviceInfo != null)
						applicationInfo = serviceInfo.applicationInfo;

					if (applicationInfo != null) {
						hostAppPackage = applicationInfo.packageName;
						app.ticker.setHostName(hostAppPackage);
					}
				}
			}
			refreshCountdown--;
		} catch (Exception ex) {
			try {
				app.logManager.defaultTarget.logError(ex);
			} catch (Exception ignored) { /* nop */ }
		}
	}
}
