package c.a.b.b.device.monitor;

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
            monitor.core.sensors.begin("Battery-Temperature events");
            if (!monitor.core.environment.battery.checkTemperature(monitor.core.context))
            	monitor.core.logging.logger.log("Battery-Temperature could not be obtained");
        	monitor.core.sensors.end("Battery-Temperature events");
        }
    }
}
