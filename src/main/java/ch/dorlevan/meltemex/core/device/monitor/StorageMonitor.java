package ch.dorlevan.meltemex.core.device.monitor;

import android.os.Environment;
import android.os.StatFs;

import app.core.SdkCore;

import app.util.StringBuilders;

public class StorageMonitor {
	public SdkCore core = SdkCore.instance;
	
	// public
	public long freeKb = 0;
	public long totalKb = 0;

	public StorageMonitor() {
		refresh();
	}
	
	public void refresh() {
		// Reports the volume holding the data directory.
		StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
		long iBlocks = stats.getBlockSize();
		long iFreeBlocks = stats.getAvailableBlocks();
		long iTotalBlocks = stats.getBlockCount();
		// Uses 1000-byte units with long arithmetic, e.g. 4096-byte blocks times 250,000 free
		// gives 1,024,000.
		freeKb = iBlocks * iFreeBlocks / 1000;
		totalKb = iBlocks * iTotalBlocks / 1000;
		core.logManager.defaultTarget.log(StringBuilders.newBuilder("Internal space available (free/total): ").append(freeKb).append("/").append(totalKb).toString());
	}
}
