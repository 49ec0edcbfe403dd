/*
 * Turns broadcasts into notifications by matching the intent action and passing its extras to the
 * matching NotificationHelper method. It covers new cards and events, the update lifecycle
 * (available, started, ready, failed), content provider availability, permission requests,
 * usage-stats access and remote notifications. An action that matches no branch does nothing. Any
 * exception, such as from missing extras or a wrong extra type, is caught and printed so the
 * receiver itself never throws.
 */
package ch.dorlevan.meltemex.app.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.notification.NotificationHelper;

import ch.dorlevan.meltemex.lib.reports.EventReport;
import ch.dorlevan.meltemex.lib.util.UsageStatsPermissions;

/*
 * PROVIDER_URI -> String
 * CARD_REPORT -> Bundle
 * UPDATE_SIZE -> int
 * VERSION_NAME, UPDATE_URL, UPDATE_FILENAME -> String
 * 
 */

public class MelteMexBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Extras can be null; the first extras read in any branch would then throw
		// NullPointerException, which the catch below absorbs.
		Bundle extras = intent.getExtras();
		
		try {
			if ("NxService.MELTEMEX_NEW_CARD".equals(intent.getAction())) {
				Bundle report = extras.getBundle("CARD_REPORT");
				NotificationHelper.getInstance(context).showCardNotification(report);
				
			} else if ("NxService.MELTEMEX_NEW_EVENT".equals(intent.getAction())) {
				// The event report is read untyped and cast; an extra of another type throws
				// ClassCastException and no notification is shown.
				EventReport report = (EventReport)extras.get("EVENT_REPORT");
				NotificationHelper.getInstance(context).showEventNotification(report);
				
			} else if ("NxService.MELTEMEX_UPDATE_AVAILABLE".equals(intent.getAction())) {
				String versionName = extras.getString("VERSION_NAME");
				String updateUrl = extras.getString("UPDATE_URL");
				// getInt yields 0 when UPDATE_SIZE is absent, so a missing size is passed on as 0.
				int updateSize =  extras.getInt("UPDATE_SIZE");
				NotificationHelper.getInstance(context).showUpdateAvailableNotification(versionName, updateUrl, updateSize);
				
			} else if ("NxService.MELTEMEX_UPDATE_READY".equals(intent.getAction())) {
				String versionName = extras.getString("VERSION_NAME");
				String updateFilename = extras.getString("UPDATE_FILENAME");
				NotificationHelper.getInstance(context).showUpdateReadyNotification(versionName, updateFilename);
				
			} else if ("NxService.MELTEMEX_UPDATE_FAILED".equals(intent.getAction())) {
				String versionName = extras.getString("VERSION_NAME");
				NotificationHelper.getInstance(context).showUpdateFailNotification(versionName);
				
			} else if ("NxService.MELTEMEX_UPDATE_STARTED".equals(intent.getAction())) {
				String versionName = extras.getString("VERSION_NAME");
				NotificationHelper.getInstance(context).showUpdateDownloadingNotification(versionName);
				
			} else if ("NxService.MELTEMEX_CONTENT_PROVIDER_AVAILABLE".equals(intent.getAction())) {
				String providerUri = extras.getString("PROVIDER_URI");
				NotificationHelper.getInstance(context).showProviderNotification(providerUri);
				
			} else if ("NxService.MELTEMEX_PERMISSION_REQUEST".equals(intent.getAction())) {
				// PERMISSION_TYPE must hold a String array; null passes through to the helper
				// unchanged.
				String[] permissionTypes = (String[])extras.get("PERMISSION_TYPE");
				NotificationHelper.getInstance(context).showPermissionNotification(permissionTypes);
			} else if ("NxService.MELTEMEX_USAGE_STATS".equals(intent.getAction())) {
				final String packageName = (String)extras.get("PACKAGE_NAME");
				// Only a broadcast naming this app's own package is handled; a null or foreign
				// package name is ignored.
				if (packageName != null && packageName.equals(context.getPackageName())) {
					if (UsageStatsPermissions.isUsageStatsSettingAvailable(context)
							&& UsageStatsPermissions.isUsageStatsSettingRequired(context)) {
						// When access is still missing the usage-access prompt is shown; once
						// granted, notification 2009 is cancelled instead.
						if(!UsageStatsPermissions.isUsageStatsSettingGranted(context)) NotificationHelper.getInstance(context).showUsageAccessNotification();
						else NotificationHelper.getInstance(context).notificationManager.cancel(2009);
					}	
				} 
			}
			else if ("NxService.MELTEMEX_REMOTE_NOTIFICATION".equals(intent.getAction())) {

				final String remoteNotificationTitle = extras.getString("REMOTE_NOTIFICATION_TITLE");
				final String remoteNotificationBody = extras.getString("REMOTE_NOTIFICATION_BODY");
				NotificationHelper.getInstance(context).showInfoNotification(remoteNotificationTitle, remoteNotificationBody);

			}
		} catch (Exception e) {
			// Failures are only printed, so a bad broadcast is dropped without a notification.
			e.printStackTrace();
		}
		
	}

}
