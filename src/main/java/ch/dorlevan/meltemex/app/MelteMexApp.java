/*
 * Keeps process-wide state shared with MainActivity: the initialized flag checked before starting
 * MelteMex, and the job, connectivity and cache holders that receive listeners after
 * initialization. onCreate sets up the analytics tracker and registers PermissionReceiver for the
 * "NxService.NXSERVICE_PERMISSIONS" action, and onTerminate unregisters it. When that broadcast
 * arrives while READ_PHONE_STATE is denied, the receiver clears the initialized flag and opens
 * PermissionsActivity, as long as the stored preference still allows it.
 */
package ch.dorlevan.meltemex.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import app.analytics.CommonUtils;
import ch.dorlevan.meltemex.app.ui.selfcare.connectivity.ConnectivityTestState;
import app.monitor.CacheStats;
import app.monitor.SettingsStore;

import com.google.android.gms.analytics.GoogleAnalytics;

import net.valvitec.TaskReportHolder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import pe.com.claro.qoe.selfcare.R;

public class MelteMexApp extends MultiDexApplication {
	public Bundle extras = new Bundle();
	/**
	 * Read by MainActivity.onCreate, set at the end of its successful initialization, and reset to
	 * false by PermissionReceiver.
	 */
	public AtomicBoolean initialized = new AtomicBoolean(false);
	public TaskReportHolder jobExecutor = new TaskReportHolder();
	public ConnectivityTestState connectivityTester = new ConnectivityTestState();
	public CacheStats cacheManager = new CacheStats();	
	public PermissionReceiver permissionReceiver;

	public TimerTask timerTask;
	public Timer timer;
	public boolean started;


	/**
	 * Acts only on intents that name this app's package and carry the permissions action, and only
	 * while READ_PHONE_STATE is not granted.
	 */
	public class PermissionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Make sure it is the right application
			if(intent == null || !context.getPackageName().equals(intent.getPackage())) return;

			String action = intent.getAction();
			if(action!=null && action.equals("NxService.NXSERVICE_PERMISSIONS")){
				//new permission check
				if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
					SettingsStore.get(getApplicationContext());
					SettingsStore settingsStore = SettingsStore.Holder.INSTANCE;
					SharedPreferences preferences = settingsStore.prefs;
					// A missing preference counts as true; a missing preferences object also lets
					// the screen open, but then nothing records that it was shown, so the next
					// broadcast opens it again.
					if(preferences != null ? preferences.getBoolean("permissions_should_show_activity", true) : true){
						// If it is set to show the activity afterwards
						if(preferences != null){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("permissions_should_show_activity", false);
							editor.commit();
						}
						// Not initialized to ensure it tries to initialize again if the user accepts the permissions
						initialized.set(false);
						// Construir el intent para solicitar los permisos
						Intent permisosIntent = new Intent(MelteMexApp.this.getApplicationContext(), PermissionsActivity.class);
						// NEW_TASK is required because the start comes from the application
						// context rather than from an activity.
						permisosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						MelteMexApp.this.startActivity(permisosIntent);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(){
		super.onCreate();

		// Analytics: local dispatch period of 30 s and a tracker built from its XML configuration
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(30);
		CommonUtils.tracker = analytics.newTracker(R.xml.tracker_config);

		this.permissionReceiver = new PermissionReceiver();
		IntentFilter filters = new IntentFilter();
		filters.addAction("NxService.NXSERVICE_PERMISSIONS");
		this.getApplicationContext().registerReceiver(this.permissionReceiver, filters);
	}
	
	@Override
	public void onTerminate() {
		this.getApplicationContext().unregisterReceiver(permissionReceiver);
		super.onTerminate();
	}
}
