/*
 * Keeps one process-wide clock based on an SNTP query. getInstance returns a single shared
 * instance. syncTime refreshes it from pool.ntp.org when an hour has passed since the last
 * success. now adds the elapsed realtime since that sync to the network time. now, syncTime and
 * syncTimeWithTimeout synchronize on the instance, so a sync and a read never interleave. Before
 * any successful sync the client's fields are zero, and now returns only the elapsed realtime
 * since boot.
 */
package app.format;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.analytics.CommonUtils;
import app.log.Logger;

public class NtpTimeSync {
    /**
     * Elapsed realtime of the last successful sync. A value of 0 means never synced or the last
     * attempt failed, which forces a request on the next call.
     */
    public long lastSyncElapsed;
    public static NtpTimeSync instance;
    public final SntpClient client;
    public final SimpleDateFormat timeFormat;

    public boolean synced;

    public NtpTimeSync() {
        this.synced = false;
        this.timeFormat = CommonUtils.createGmtDateFormat("yy-MM-dd HH:mm:ss", Locale.US);
        this.client = new SntpClient();
    }

    public synchronized static NtpTimeSync getInstance() {
        if (instance == null) {
            instance = new NtpTimeSync();
        }

        NtpTimeSync result = instance;

        return result;
    }

    /**
     * NTP-based time in milliseconds: the last synced NTP time advanced by
     * SystemClock.elapsedRealtime since the sync, so changes of the system
     * time (System.currentTimeMillis) do not affect it.
     */
    public synchronized long now() {
        long ntpTime = client.ntpTimeMillis;
        long timerTime = SystemClock.elapsedRealtime();

        long result = ntpTime + timerTime - client.elapsedAtSync;

        return  result;
    }

    public synchronized boolean syncTime(Logger logger) {
        return syncTimeWithTimeout(logger, 60*60*1000);
    }

    public synchronized boolean syncTimeWithTimeout(Logger logger, long timoutMillis) {
        long thisTimeElapsed = SystemClock.elapsedRealtime();
        // Example: with the one-hour default, a call 30 minutes after a success skips the network
        // and returns true.
        boolean needUpdate = lastSyncElapsed == 0 || thisTimeElapsed - lastSyncElapsed > timoutMillis;
        boolean result = true;

        if (needUpdate) {
            String NTP_SERVER = "pool.ntp.org";
            // A socket timeout of 1000 ms bounds the wait for the server's reply.
            result = client.requestTime(NTP_SERVER, 1000);

            if (result) {
                this.lastSyncElapsed = thisTimeElapsed;
                this.synced = true;

                if (logger != null) logger.log("[#SNtpTimeClient] " + NTP_SERVER + " request success. Timestamp: " + timeFormat.format(new Date(client.ntpTimeMillis + SystemClock.elapsedRealtime() - client.elapsedAtSync)));
            }
            else {
                this.lastSyncElapsed = 0;
                if (logger != null) logger.log("[# SNtpTimeClient] " + NTP_SERVER + " request fail.");
            }
        }

        return result;
    }
}
