package ch.dorlevan.meltemex.core.device.monitor;

import android.os.SystemClock;

/**
 * Stamps the check time and runs the temperature check while holding the monitor's lock. Logs when
 * no reading could be obtained.
 */
public class TemperatureTask implements Runnable {
    public final BatteryMonitor monitor;
    public TemperatureTask(BatteryMonitor monitor) {
    	this.monitor = monitor;
    }
    
    @Override
    public void run() {
    	synchronized(monitor) {
            monitor.lastTemperatureTime = SystemClock.elapsedRealtime();
            monitor.core.profiler.beginEvent("Battery-Temperature events");
            if (!monitor.core.environment.batteryMonitor.checkTemperature(monitor.core.context))
            	monitor.core.logManager.defaultTarget.log("Battery-Temperature could not be obtained");
        	monitor.core.profiler.endEvent("Battery-Temperature events");
        }
    }
}
