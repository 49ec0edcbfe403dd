package ch.dorlevan.meltemex.core.device.monitor;

import app.core.SdkCore;
import app.device.ConfigProvider;
import app.analytics.CommonUtils;

import app.util.StringBuilders;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads total, free and cached memory from a file at a resolved path. A value keeps its previous
 * reading when its label is missing.
 */
public class MemoryMonitor {
    public ConfigProvider pathResolver = new ConfigProvider();
    public RandomAccessFile file;
    public byte [] buffer = new byte[256];
    public int [] offsets = new int[2];
    public byte [] totalLabel = "MemTotal:".getBytes();
    public byte [] freeLabel = "MemFree:".getBytes();
    public byte [] cachedLabel = "Cached:".getBytes();
    
    public long cachedKb = 0;
    public long freeKb = 0;
    public long totalKb = 0;

    public MemoryMonitor() {
        try {
			file = new RandomAccessFile(pathResolver.lookup("/sdcard/whatsapp") + pathResolver.lookup("/mmi"), "r");
		} catch (FileNotFoundException e) {
			SdkCore.instance.logManager.defaultTarget.log(StringBuilders.newBuilder("MEM: ERROR").append(pathResolver.lookup("/sdcard/whatsapp")).append(pathResolver.lookup("/mmi")).append(" not found").toString());
		}
        
        refresh();
    }
    
    /**
     * Only the first 256 bytes are searched, so every label must appear there to be updated. When
     * the file could not be opened, the values keep their last readings.
     */
    public synchronized void refresh() {
        if (file == null) return;
    	try {
			// read the beginning of the file
	        file.seek(0);
			file.read(buffer);

			// Both reset to 0, so if MemTotal is absent the following searches start from the
			// beginning.
			offsets[1] = offsets[0] = 0;
			
			int off = CommonUtils.indexOfBytes(buffer, totalLabel, 0);
			if (off != -1) {
				offsets[0] = off;
		        totalKb = CommonUtils.parseSignedLong(buffer, offsets);
			}
	        
			// The search starts after the previous value, so MemFree must follow MemTotal.
			off = CommonUtils.indexOfBytes(buffer, freeLabel, offsets[1]);
			if (off != -1) {
				offsets[0] = off;
		        freeKb = CommonUtils.parseSignedLong(buffer, offsets);
			}

			off = CommonUtils.indexOfBytes(buffer, cachedLabel, offsets[1]);
			if (off != -1) {
				offsets[0] = off;
		        cachedKb = CommonUtils.parseSignedLong(buffer, offsets);
			}

		} catch (IOException e) {
			SdkCore.instance.logManager.defaultTarget.log("MEM: ERROR reading" + pathResolver.lookup("/sdcard/whatsapp") + pathResolver.lookup("/mmi"));
		} catch (NumberFormatException nfe) {
		}
    }
}
