package ch.dorlevan.meltemex.lib;

import android.content.Context;
import android.content.Intent;

import app.core.Preferences;
import app.core.SdkCore;
import app.call.model.SessionTrigger;
import app.meltemex.util.NxUtils;

import ch.dorlevan.meltemex.core.NxConfig;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.subscribers.BackgroundMonitoringSubscriber;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static facade over Preferences keys and the running SdkCore. Setters always store the value
 * first. Live side effects such as broadcasts, session changes and rescheduling happen only when
 * SdkCore.instance is set, so before the core runs a call only stores the value.
 */
public class Settings {

	/**
	 * Check if the application starts all services with foreground priority.
	 *
	 * @param context application context
	 * @return true if all services start with foreground priority, false otherwise
	 */
	public static boolean getStartServiceWithForegroundPriority(Context context) {
		return Preferences.isStartServiceWithForegroundIn(context);
	}

	/**
	 * Enable or disable starting all services with foreground priority.
	 *
	 * @param enabled true if service should start with foreground priority
	 * @param context application context
	 */
	public static void setStartServiceWithForegroundPriority(boolean enabled, Context context) {
		Preferences.putBoolean("start_service_with_foreground_priority", enabled, context);

		// The preference is already written at this point, so without a running core the new value
		// is stored but no service is told about it.
		SdkCore c = SdkCore.instance;
		if (c != null) {
			Intent intent = new Intent();
			// setPackage limits delivery of this implicit broadcast to receivers in the
			// application's own package.
			intent.setAction("NxService.NXSERVICE_FOREGROUND").setPackage(c.context.getPackageName());
			c.context.sendBroadcast(intent);
		}
	}

	/**
	 * Get the SDK version name.
	 * 
	 * @return the version name
	 */
	public static String getVersion() {
		// Same source as getAppVersion; neither reads preferences, unlike getVersion(Context).
		return SdkCore.getServerVersion();
	}
	
	/**
	 * Get the version name built from the stored server version tag.
	 *
	 * @param context the application context
	 * @return the version name
	 */
	public static String getVersion(Context context) {
		// Passes null to buildVersionString when no tag has been stored.
		return SdkCore.buildVersionString(Preferences.getString("server_version_tag", null, context));
	}

	/**
	 * Get the SDK version name.
	 * 
	 * @return the version name
	 */
	public static String getAppVersion() {
		return SdkCore.getServerVersion();
	}

	/**
	 * Indicate whether trigger preconditions are used for scheduled jobs.
	 * 
	 * @return true if trigger preconditions are used
	 */
	public static boolean getScheduledConditionsEnabled() {
		return NxConfig.useTriggerPreconditions;
	}

	/**
	 * This method checks whether the feature set of the server is a valid alignment
	 * with the current SDK core implementation.
	 *
	 * @return true if the connected server uses a compatible feature set, false otherwise
	 */
	public static boolean getSupportsCallNotifications() {
		SdkCore c = SdkCore.instance;

		// A core without its service counts as unsupported.
		if (c == null || c.defaultService == null) {
			return false;
		}

		// Short-circuit order matters: the radio log check runs only when the device store has
		// neither the phone permission nor a usable call state provider.
		return c.deviceStore.hasPhonePermission || c.deviceStore.isUsable("callstate") ||
				(c.defaultService.analyticsSink != null && c.defaultService.analyticsSink.source != null);
	}

	/**
	 * This method checks whether the feature set of the server is a valid alignment
	 * with the current SDK core implementation. This runtime function is relevant for
	 * data plan / PDP alerts and notifications.
	 *
	 * @return true if the connected server uses a compatible feature set, false otherwise
	 */
	public static boolean getSupportsPDPNotifications() {
		SdkCore c = SdkCore.instance;

		if (c == null) {
			return false;
		}

		// Same rule as getSupportsCallNotifications but without the radio log check, so no service
		// is needed. This can be true while that method returns false because the service is null.
		return c.deviceStore.hasPhonePermission || c.deviceStore.isUsable("callstate");
	}

	/**
	 * Returns the expiration date stored in the shared preferences, or null
	 * if no valid date was stored.
	 */
	public static Date getExpirationDate(Context context) {
		// Create expiration calendar if a field was set in shared preferences.
		String expirationStr = Preferences.getString("server_expiration_date", null, context);

		// An empty string is treated like a missing value.
		if (expirationStr != null && !expirationStr.equals("")) {
			// Expects day-month-year joined by '-'; anything after the first space, such as a
			// time, is dropped. A first token without exactly three parts yields null.
			String[] expirationElements = expirationStr.split(" ")[0].split("-");
			if (expirationElements.length == 3) {
				// Integer.valueOf throws NumberFormatException on a non-numeric part, and nothing
				// here catches it.
				int day = Integer.valueOf(expirationElements[0]);
				int month = Integer.valueOf(expirationElements[1]);
				// GregorianCalendar is lenient by default, so an out-of-range day or month rolls
				// over instead of failing. The result is midnight in the default time zone.
				int year = Integer.valueOf(expirationElements[2]);
				// Calendar stores the month using 0-11 so that January is 0, February is 1, etc.
				return new GregorianCalendar(year, month - 1, day).getTime();
			}
		}

		return null;
	}

	/**
	 * Check whether log files have to be uploaded manually.
	 *
	 * @param context application context
	 * @return true if logs are not uploaded automatically, otherwise false
	 */
	public static boolean getManualUploadLogFiles(Context context) {
		// The key holds the opposite meaning. An unset key means automatic upload, so manual
		// upload defaults to false.
		return ! Preferences.getBoolean("automatically_upload_logs", true, context);
	}

	/**
	 * Enable or disable manual upload of log files.
	 *
	 * @param manual true if logs should not be uploaded automatically
	 * @param context application context
	 */
	public static void setManualUploadLogFiles(boolean manual, Context context) {
		// Stored inverted to match the key name.
		Preferences.putBoolean("automatically_upload_logs", !manual, context);
	}

	public static boolean getEnableNotificationsByDefault() {
		return false;
	}

	/**
	 * Check if user enabled or disabled background monitoring.
	 *
	 * @param context application context
	 * @return true if passive application mode is enabled
	 */
	public static boolean getBackgroundMonitoring(Context context) {
		// Reads through Preferences.isPassiveOrEulaAccepted, not the "passive_module" key the
		// setter writes, so the result need not equal the last value set.
		return Preferences.isPassiveOrEulaAccepted(context);
	}

	/**
	 * Set background monitoring mode.
	 *
	 * @param enabled if background monitoring should be enabled
	 * @param context application context
	 */
	public static void setBackgroundMonitoring(boolean enabled, Context context) {
		Preferences.putBoolean("passive_module", enabled, context);

		SdkCore c = SdkCore.instance;
		// Without a core or location source only the preference changes: no profiler event, subscriber
		// message or session stop happens.
		if (c == null || c.components == null || c.components.locationSource == null) {
			return;
		}

		if (c.profiler != null) {
			Object[] args = new Object[] {"BackgroundMonitoring",
					enabled ? "enable" : "disable"};
			c.profiler.queueEvent(NxUtils.createInstantEvent("Settings", args));
		}

		if (enabled) {
			c.subscribers.backgroundMonitoring
					.dispatchMonitoringMessage(BackgroundMonitoringSubscriber.Message.MSG_BACKGROUND_MONITORING_ENABLED);
		} else {
			c.subscribers.backgroundMonitoring
					.dispatchMonitoringMessage(BackgroundMonitoringSubscriber.Message.MSG_BACKGROUND_MONITORIN_DISABLED);

			// The passive session is stopped only when a client is registered; no reason string is
			// passed here.
			if (c.repositories.clientService.getCurrentClient() != null) {
				c.components.locationSource.stopIfNotNeeded(SessionTrigger.Passive, null);
			}
		}
	}

	/**
	 * Checks whether GPS is allowed in the settings.
	 *
	 * @return true if GPS is allowed
	 */
	public static boolean getGpsAllowed(Context context) {
		return Preferences.getBoolean("gps_allowed", true, context);
	}

	/**
	 * Allow or disallow GPS. Enabling it starts a passive session,
	 * disabling it stops the passive session.
	 *
	 * @param allowedGPS true if GPS is allowed
	 * @param context application context
	 */
	public static void setGpsAllowed(boolean allowedGPS, Context context) {
		SessionTrigger passiveTrigger = SessionTrigger.Passive;

		Preferences.putBoolean("gps_allowed", allowedGPS, context);

		SdkCore c = SdkCore.instance;
		// As in setBackgroundMonitoring, without a core or location source the flag is only stored.
		if (c == null || c.components == null || c.components.locationSource == null) {
			return;
		}

		if (allowedGPS) {
			// Start new session in passive mode when GPS got enabled.
			if (Preferences.isPassiveOrEulaAccepted(context)) {
				Client client = c.repositories.clientService.getCurrentClient();
				if (client != null) {
					// If passive sessions are allowed for this client, run passive recording.
					if (c.repositories.configService.getOrCreateConfig(client.getInstallId()).getPassiveSessionsAllowed()) {
						c.components.locationSource.requestUpdate(client, passiveTrigger,
								"Enabled GPS in Settings");

						// Report the setting change.
						if (c.profiler != null) {
							Object[] args = new Object[] {"GPSAllowed",
									"true"};
							c.profiler.queueEvent(NxUtils.createInstantEvent("Settings", args));
						}
					}
				}
			}
		} else {
			// Disabling stops the passive session and reports it whenever a client exists,
			// regardless of the passive setting.
			if (c.repositories.clientService.getCurrentClient() != null) {
				c.components.locationSource.stopIfNotNeeded(passiveTrigger,
						"Disabled GPS in Settings");

				// Report the setting change.
				if (c.profiler != null) {
					Object[] args = new Object[] {"GPSAllowed",
							"false"};
					c.profiler.queueEvent(NxUtils.createInstantEvent("Settings", args));
				}
			}
		}
	}
	
	/**
	 * Returns the persistent notification which is shown on screen while
	 * the application service is running in background.
	 * 
	 * @return the current persistent notification type
	 */
	public static Types.PersistentNotificationType getPersistentNotificationType(Context context) {
		app.call.model.AlertType type = 
				Preferences.getPermanentNotificationType(context);
		// Any core type other than None comes back as DataPlanUsage.
		return Types.PersistentNotificationType.fromCoreType(type);
	}
	
	/**
	 * Set the persistent notification type.
	 * 
	 * @param notificationType the new persistent notification type
	 */
	public static void setPersistentNotificationType(
			Types.PersistentNotificationType notificationType, Context context) {
		app.call.model.AlertType type = 
				Types.PersistentNotificationType.toCoreType(notificationType);
		Preferences.setPermanentNotificationType(type, context);

		SdkCore c = SdkCore.instance;
		if (c != null) {
			Intent intent = new Intent();
			// Uses the same action as setPersistentNotificationTouch, so receivers react to type
			// and touch changes alike.
			intent.setAction("NxService.PERSISTENT_NOTIFICATION").setPackage(c.context.getPackageName());
			c.context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Set the persistent notifications touch runnable. The content
	 * of this runnable depends on the selected notification type
	 * which can be set by using {@link #setPersistentNotificationType(Types.PersistentNotificationType, Context)}.
	 * 
	 * @param touchRunnable the touch runnable
	 */
	public static void setPersistentNotificationTouch(String touchRunnable, Context context) {
		// A null runnable is ignored completely: nothing is stored and no broadcast is sent. An
		// empty string is stored.
		if (touchRunnable != null) {
			Preferences.putString("permanent_notification_touch", touchRunnable, context);
			
			SdkCore c = SdkCore.instance;
			if (c != null) {
				Intent intent = new Intent();
				intent.setAction("NxService.PERSISTENT_NOTIFICATION").setPackage(c.context.getPackageName());
				c.context.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Set the mobile data plan. The daily data plan is set to the
	 * monthly plan divided by 31 and the reached flags are reset.
	 * 
	 * @param dataPlan mobile data plan in bytes
	 * @param dataPlanStartDay data plan start day
	 */
	public static void setMobileDataPlan(long dataPlan, int dataPlanStartDay, Context context) {
		Preferences.putLong("data_plan", dataPlan, context);
		Preferences.putInt("data_plan_start_day", dataPlanStartDay, context);
		// Integer division by 31 whatever the month length, e.g. 2147483648 / 31 = 69273666 bytes
		// with the remainder dropped. This overwrites any value set through setDayMobileDataPlan.
		Preferences.putLong("cellular_day_data_plan", dataPlan / 31, context);
		// Both reached flags are cleared so a new plan starts with neither threshold nor limit
		// marked as reached.
		Preferences.putBoolean("data_plan_threshold_reached", false, context);
		Preferences.putBoolean("data_plan_limit_reached", false, context);
		Preferences.putBoolean("data_plan_configured", true, context);
		
		SdkCore c = SdkCore.instance;
		if (c != null) {
			// The subscriber is updated only with a running core, and its first argument is always
			// null here.
			c.subscribers.appSettings.dispatchMonthlyPlanMessage(null, dataPlan, dataPlanStartDay);
		}
	}
	
	/**
	 * Returning false indicates that no data plan is set. Use
	 * #setMobileDataPlan for setting a mobile data plan.
	 * 
	 * @return true if mobile data plan is configured, otherwise false
	 */
	public static boolean getDataPlanConfigured(Context context) {
		return Preferences.getBoolean("data_plan_configured", false, context);
	}
	
	/**
	 * Returns the data plan for a single day in bytes.
	 * 
	 * @return the cellular data plan for a day
	 */
	public static long getDayMobileDataPlan(Context context) {
		// Used until a plan is set. This default is not the default monthly plan divided by 31,
		// which would be 69273666.
		return Preferences.getLong("cellular_day_data_plan", 69206016L, context);
	}
	
	/**
	 * Set the data plan for a single day in bytes.
	 * 
	 * @param dataPlanDay the data plan of a single day in bytes
	 */
	public static void setDayMobileDataPlan(long dataPlanDay, Context context) {
		Preferences.putLong("cellular_day_data_plan", dataPlanDay, context);
	}
	
	/**
	 * Get the mobile data plan in bytes for a full month.
	 * 
	 * @return the data plan in bytes
	 */
	public static long getMobileDataPlan(Context context) {
		// Default is 2^31 bytes.
		return Preferences.getLong("data_plan", 2147483648L, context);
	}
	
	/**
	 * Get the data plans common start day in current month.
	 * 
	 * @return the data plans start day
	 */
	public static int getMobileDataPlanStartDay(Context context) {
		// setMobileDataPlan does not range-check the start day, so it comes back as given.
		return Preferences.getInt("data_plan_start_day", 1, context);
	}
	
	/**
	 * Get mobile data plan used threshold. Default value is 90, meaning that
	 * 90% of data plan have been used before warning is triggered.
	 * 
	 * @return integer between 0-100 presenting usage threshold
	 */
	public static long getMobileDataPlanThreshold(Context context) {
		// A percentage of the monthly plan, but the setter does not enforce 0-100.
		return Preferences.getLong("data_plan_warning_threshold", 90L, context);
	}
	
	/**
	 * Set mobile data plan used threshold.
	 * 
	 * @param dataPlanThreshold threshold for mobile data plan warning
	 */
	public static void setMobileDataPlanThreshold(long dataPlanThreshold, Context context) {
		Preferences.putLong("data_plan_warning_threshold", dataPlanThreshold, context);
	}

	/**
	 * Set the data plan of roaming in bytes.
	 *
	 * @param roamingDataPlan roaming data plan in bytes
	 */
	public static void setRoamingDataPlan(long roamingDataPlan, Context context) {
		Preferences.putLong("roaming_month_cell_data_plan", roamingDataPlan, context);
	}

	/**
	 * Get the current roaming data plan.
	 *
	 * @return the roaming data plan
	 */
	public static long getRoamingDataPlan(Context context) {
		// Default is 20971520 bytes, i.e. 20 * 1024 * 1024.
		return Preferences.getLong("roaming_month_cell_data_plan", 20971520L, context);
	}

	/**
	 * Whether uploaded data is counted in the data plan.
	 * 
	 * @return true if uploaded data is counted in the data plan
	 */
	public static boolean getCountUploadInDataPlan() {
		return true;
	}
	
	/**
	 * If the map views are hidden throughout the SDK.
	 * 
	 * @return true if all map views must be removed
	 */
	public static boolean getHideAllMapViews() {
		return false;
	}
	
	/**
	 * Whether the technology tab on the my network screen is hidden.
	 * 
	 * @return true if the technology tab is hidden, otherwise false
	 */
	public static boolean getHideTechnologyTabOnMyNetwork() {
		return false;
	}
	
	/**
	 * Whether a warning is shown when GPS is turned off.
	 * 
	 * @return true if warnings should be shown when GPS is disabled
	 */
	public static boolean getShowGpsWarning() {
		return false;
	}

	/**
	 * Show MO/MT call status or PDP/HTTP error code raw within report.
	 *
	 * @return true if error descriptions shall be shown otherwise false
	 */
	public static boolean getShowServerErrorDescription() {
		return false;
	}

	/**
	 * Whether further job information is shown.
	 * 
	 * @return true if further job information and details should be shown
	 */
	public static boolean getShowExtraJobInfo() {
		return false;
	}

	/**
	 * Returns the maximum signal value a network cell can provide.
	 * 
	 * @return the maximum signal value of a GSM, UMTS or LTE network
	 */
	public static int getMaxSignalStrengthValue() {
		// Together with getMinSignalStrengthValue this spans the range -140 to -50.
		return -50;
	}
	
	/**
	 * Returns the minimum signal value a network cell can provide.
	 * 
	 * @return the minimum signal value of a GSM, UMTS or LTE network
	 */
	public static int getMinSignalStrengthValue() {
		return -140;
	}

	/**
	 * Checks preferences whether to enable diagnostic information within logs.
	 *
	 * @param context application context
	 * @return true if logging is enabled, false otherwise
	 */
	public static Boolean getDiagnosticInformationEnabled(Context context) {
		return Preferences.getBoolean("debug_logs", false, context);
	}

	/**
	 * Sets the shared preferences enable or disable of diagnostic logs.
	 *
	 * @param enabled enable or disable diagnostic information
	 * @param context application context
	 */
	public static void setDiagnosticInformationEnabled(Boolean enabled, Context context) {
		// Reads the cached time of the last log check.
		Long lastChecked = Preferences.lastSendLogCheckCache;
		// Store the logging preference key.
		Preferences.putBoolean("debug_logs", enabled, context);
		// Toggle debug logging instantly!
		SdkCore c = SdkCore.instance;
		if (c != null) {
			// The second flag is on only when logging is enabled and "profile_default_activated"
			// is set. That key is read through SdkCore.instance.context, not the passed context.
			// enabled is unboxed here, so null throws NullPointerException.
			c.setDebugEnabled(
					enabled, enabled &&
					Preferences.getBoolean("profile_default_activated", false, SdkCore.instance.context));
		}
	}

	/**
	 * Returns the scheduled tests value of Settings.
	 *
	 * @param context application context
	 * @return boolean value of static setting
	 */
	public static boolean getScheduledTestsEnabled(Context context) {
		return Preferences.getBoolean("triggers_enabled", false, context);
	}

	/**
	 * Setter for scheduled tests value in shared preferences.
	 * 
	 * @param enable set or unset the scheduled tests
	 * @param context application context
	 */
	public static void setScheduledTestsEnabled(boolean enable, Context context) {
		Preferences.putBoolean("triggers_enabled", enable, context);
		SdkCore c = SdkCore.instance;
		// If the core, the scheduler or its sink is missing, the flag is only stored and nothing
		// is rescheduled.
		if (c != null &&
				c.defaultService != null &&
				c.defaultService.gpsSink != null) {
			// Reschedules the scheduled tests instantaneously.
			c.defaultService.gpsSink.scheduleNextAlarm(true);
		}
	}

	/**
	 * Returns whether scheduled jobs are cancelled during a call.
	 */
	public static boolean getCancelScheduledJobsDuringCallEnabled(Context context) {
		// When unset, the default follows NxConfig.useTriggerPreconditions, the same value
		// getScheduledConditionsEnabled returns.
		return Boolean.valueOf(Preferences.getBoolean("trigger_precondition_cancel_jobs",
							   NxConfig.useTriggerPreconditions, context));

	}

	/**
	 * Sets the value for scheduled test cancellation during call determination.
	 * @param enable set or unset the scheduled tests
	 * @param context application context
	 */
	public static void setCancelScheduledJobsDuringCallEnabled(boolean enable, Context context) {
		Preferences.putBoolean("trigger_precondition_cancel_jobs", enable, context);
	}
	
	public static int getJobScheduleBatteryLevel(Context context) {
		// Defaults to 15 when unset; the setter enforces no range.
		return Integer.valueOf(Preferences.getInt("trigger_precondition_battery_level", 15, context));
	}
	
	public static void setJobScheduleBatteryLevel(int batteryLevel, Context context) {
		Preferences.putInt("trigger_precondition_battery_level", batteryLevel, context);
	}
}
