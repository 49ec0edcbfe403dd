/*
 * Each call to collect samples RAM, CPU and storage figures and writes them into the shared
 * traffic tracker. CPU use is the change in user, nice and system time against the previous
 * sample. The first call therefore only stores a baseline and reports null. RAM use comes from
 * MemoryMonitor totals. Storage is refreshed at most once an hour, and otherwise the last
 * refreshed values are reused. An active memory warning is ended when available memory recovers.
 * Any exception is logged and skips the remaining writes.
 */
package app.call;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import app.core.SdkCore;
import ch.dorlevan.meltemex.core.device.monitor.CpuMonitor;
import ch.dorlevan.meltemex.core.device.monitor.MemoryWarningMonitor;
import ch.dorlevan.meltemex.core.device.monitor.MemoryMonitor;
import ch.dorlevan.meltemex.core.device.monitor.UpdateSink;
import app.traffic.stats.TrafficTracker;

@SuppressLint("NewApi")
public class SystemKpisTask {
	
	public SdkCore hub = SdkCore.instance;
	/**
	 * Holds the previous CPU sample; it stays null until the first collect call.
	 */
	public CpuMonitor.CpuStats previous = null;
	public long previousTotal;
	public Long lastCheckTime;
	public MemoryMonitor memInfo = new MemoryMonitor();
	public CpuMonitor cpuInfo = new CpuMonitor();
	public UpdateSink elapsedCounter;
	
	public SystemKpisTask() {
		if (hub != null)
			elapsedCounter = new MemoryWarningMonitor(hub);
		// Starting the clock here means the first storage refresh happens only after more than an
		// hour has passed.
		lastCheckTime = SystemClock.elapsedRealtime();
	}

	public void collect() {
		try {
			//RAM
			memInfo.refresh();
			//CPU
			CpuMonitor.CpuStats current = cpuInfo.readStats();
			Integer cpuReport = null;
			// The first sample only seeds the baseline, so cpuReport stays null on this call.
			if (previous == null) {
				previous = new CpuMonitor.CpuStats(current);
				previousTotal = previous.user + previous.nice + previous.system + previous.idle + previous.iowait + previous.irq + previous.softirq;
			}
			else {
				long nowTotal = current.user + current.nice + current.system + current.idle + current.iowait + current.irq + current.softirq;
				long dif = nowTotal - previousTotal;
				previousTotal = nowTotal;
				
				if (dif > 0) {
					long userDif = current.user + current.nice - (previous.user + previous.nice);
					long systemDif = current.system - previous.system;
					// Each term is truncated separately. Example: previous user+nice 100, system
					// 50, total 1000; now user+nice 160, system 70, total 1200. That gives dif
					// 200, so 60*100/200 + 20*100/200 = 30 + 10 = 40.
					cpuReport = (int) (userDif * 100 / dif + systemDif * 100 / dif);
					
					if (cpuReport > 100) cpuReport = 100;
				}
				else
					cpuReport = 0;
				
				// The previous sample is updated in place, so the next call measures from this
				// one.
				previous.copyFrom(current);
			}
			
			//RAM usage %
			Integer ramReport = null;
			// The guard avoids dividing by zero. Example: total 4000, free 1000, cached 1000 gives
			// 2000 / 4000 * 100 = 50.
			if (memInfo.totalKb > 0)
				ramReport = (int)((float) (memInfo.totalKb - memInfo.freeKb - memInfo.cachedKb) / (float) memInfo.totalKb * 100f);
			
			MemoryWarningMonitor tracker = (MemoryWarningMonitor) elapsedCounter;
			long currentValue = tracker.getAvailableMemory();
			// An active warning (nonzero threshold) ends once available memory rises above it.
			if (tracker.warningThreshold.get() != 0L && currentValue > tracker.warningThreshold.get())
				tracker.onMemoryWarningOut(currentValue);
			
			// check every hour
			long nowTime = SystemClock.elapsedRealtime();
			if (lastCheckTime == null || (nowTime - lastCheckTime) > 3600 * 1000) {
				hub.environment.storage.refresh();
				lastCheckTime = nowTime;
			}
			
			long extValue = hub.environment.storage.freeKb, extSize = hub.environment.storage.totalKb;
			
			// On API 26 and above, a reading of exactly 0 is reported as no value (null).
			if (Build.VERSION.SDK_INT >= 26 && cpuReport != null && cpuReport == 0)
				cpuReport = null;
			
			TrafficTracker ticker = hub.ticker;
			// Each field is written under the tracker's lock, and the tracker is read again from
			// hub before each block.
			synchronized (ticker) {
				ticker.bucket.sessionCount = cpuReport;
				// Removing before adding keeps sampleHistory at a fixed length. On an empty list
				// removeFirst throws, and the catch below logs it.
				ticker.history.sampleHistory.removeFirst();
				ticker.history.sampleHistory.add(cpuReport);
			}
			ticker = hub.ticker;
			synchronized (ticker) {
				ticker.bucket.nrLevel = ramReport;
			}
			ticker = hub.ticker;
			synchronized (ticker) {
				ticker.bucket.sessionRx = extValue;
			}
			ticker = hub.ticker;
			synchronized (ticker) {
				ticker.bucket.sessionTx = extSize;
			}
		}
		catch (Exception ex) {
			// The exception is logged first, followed by a fixed marker line naming the task.
			hub.logManager.defaultTarget.logError(ex);
			hub.logManager.defaultTarget.log("EXCEPTION: ObtainSystemKpisTask.obtain()");
		}
	}
}
