/*
 * Tracks whether the screen is on through a broadcast receiver registered at construction, keeping
 * the state in the static SdkCore.forceOn. Each on or off broadcast updates that flag, refreshes
 * the doze state, logs the change and queues an open or close event to the profiler.
 * syncScreenState copies the current flag into the traffic tracker's bucket.
 */
package app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import app.core.SdkCore;
import app.profiling.Profiler;
import app.traffic.stats.TrafficTracker;
import app.meltemex.util.NxUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ScreenStateMonitor {
	
	public SdkCore hub = SdkCore.instance;
	public ScreenReceiver screenReceiver;
	
	public ScreenStateMonitor() {
		// the executor is created but not kept
		Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r);
			}
		});
		
		// The receiver's constructor reads the current screen state, so forceOn is valid before
		// the first broadcast arrives.
		screenReceiver = new ScreenReceiver(hub.context);
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		hub.context.registerReceiver(screenReceiver, screenFilter);
		
	}
	
	public void syncScreenState() {
		try {
			TrafficTracker ticker = hub.ticker;
			boolean screenOn = SdkCore.forceOn;
			// Writes to the tracker bucket are made under the tracker's lock, the same lock
			// SystemKpisTask takes for its bucket fields.
			synchronized (ticker) {
				ticker.bucket.pendingFlag = screenOn;
			}
		}
		catch (Exception e) {
			// A failure while logging is swallowed, so this method never throws.
			try {
				hub.logManager.defaultTarget.logError(e);
			}
			catch (Exception ee) { }
		}
	}
	
	public class ScreenReceiver extends BroadcastReceiver {
		
		public ScreenReceiver(Context ctx) {
			//get the ambient state of the screen
			PowerManager pw = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			
			SdkCore.forceOn = pw.isScreenOn();
			SdkCore.updateDozeState();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean notify = false;
			boolean eventState = false;
			SdkCore obj = SdkCore.instance;
			// Only the two filtered actions set notify, so any other action changes nothing.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				SdkCore.forceOn = true;
				if (obj != null && obj.logManager != null) SdkCore.instance.logManager.defaultTarget.log(">>> SCREEN ON");
				SdkCore.updateDozeState();
				notify = true;
				eventState = true;
			}
			else
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				SdkCore.forceOn = false;
				if (obj != null && obj.logManager != null) SdkCore.instance.logManager.defaultTarget.log(">>> SCREEN OFF");
				SdkCore.updateDozeState();
				notify = true;
				eventState = false;
			}
			
			if (notify) {
				Profiler sensors = SdkCore.instance.profiler;
				// Both states use the same event name; eventState true marks the screen coming on
				// and false marks it going off.
				if (sensors != null) sensors.queueEvent(NxUtils.createOpenCloseEvent(eventState, "SCREEN ON", 99, "main", null));
			}
		}
	}
}
