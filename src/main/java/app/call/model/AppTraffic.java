/*
 * Per-app traffic and resource record: it is built from one DayProcessTraffic row and later rows
 * are folded in through accumulate. accumulate sums byte counters per network technology and per
 * foreground/background state on Wi-Fi and cellular, plus CPU and RAM sample sums and counts. The
 * two totals are rebuilt from the five per-technology buckets on each accumulate call, so they
 * hold -1 until accumulate first runs. The copy constructor gives a separate set of counters.
 * reset zeroes most counters so the object can be refilled.
 */
package app.call.model;

import android.graphics.drawable.Drawable;

import app.traffic.cache.UidTrafficStats;
import app.core.SdkCore;
import ch.dorlevan.meltemex.core.persistence.entities.DayProcessTraffic;

public class AppTraffic {
    /**
     * Latest day id seen by accumulate; it starts at 0, so the first row with a positive day id
     * counts as a newer day.
     */
    public int dayId = 0;
    public int uid = -1;
    public String packageName = null;

    public String appName = null;
    public Drawable icon;
    public String versionName = null;
    public boolean firstInstallationNotified = false;
    /**
     * -1 marks that nothing has been accumulated yet; accumulate overwrites both with the sum of
     * the Wi-Fi, 2G, 3G, 4G and unknown buckets.
     */
    public long totalBytesUp = -1, totalBytesDown = -1;
    public UidTrafficStats nameResolver = null;

    /**
     * Per-technology byte buckets; only these feed totalBytesUp and totalBytesDown.
     */
    public long bytesUpWifi = 0, bytesDownWifi = 0;
    public long bytesUp3g = 0, bytesDown3g = 0, bytesUp2g = 0, bytesDown2g = 0, bytesUp4g = 0, bytesDown4g = 0, bytesUpUnknown = 0, bytesDownUnknown = 0;

    public int secondsForegroundWifi = 0, secondsForegroundCellular = 0;

    /**
     * Foreground/background split by bearer, summed separately and not part of the totals.
     */
    public long bytesUpForegroundWifi = 0, bytesDownForegroundWifi = 0, bytesUpForegroundCellular = 0, bytesDownForegroundCellular = 0;
    public long bytesUpBackgroundWifi = 0, bytesDownBackgroundWifi = 0, bytesUpBackgroundCellular = 0, bytesDownBackgroundCellular = 0;

    public long backgroundCpuMillis = 0;
    public long foregroundCpuMillis = 0;
    public long peakRamUsage = 0;
    public long ramUsageMillis = 0;
    public long wifiSecondsBackground = 0;
    public long cellSecondsBackground = 0;
    public long wifiTrafficSnapshot = 0;
    public long wifiDownloadSnapshot = 0;

    /**
     * CPU and RAM usage are kept as sample sums and counts so an average can be taken later;
     * accumulate never sets cpuAverage, cpuPeak or cpuSampleCountPeak.
     */
    public long cpuSampleCount = 0, cpuSampleCountPeak = 0;
    public double cpuSampleSum = 0, cpuAverage = 0, cpuPeak = 0;
    public long cpuUsageMillis = 0;
    public long ramSampleSum = 0, ramSampleCount = 0;
    public long diskSpacePrevious = 0;
    public long ramPeakSnapshot = 0;
    public long diskSpace = 0;

    /**
     * Adds every nullable counter of the row, treating null as 0, so the sums do not depend on row
     * order. diskSpace is replaced, not summed, so it depends on the order in which rows arrive.
     */
    public void accumulate(DayProcessTraffic tm) {
        bytesUp2g += tm.get2gUp() != null ? tm.get2gUp() : 0;
        bytesDown2g += tm.get2gDown() != null ? tm.get2gDown() : 0;
        bytesUp3g += tm.get3gUp() != null ? tm.get3gUp() : 0;
        bytesDown3g += tm.get3gDown() != null ? tm.get3gDown() : 0;
        bytesUp4g += tm.get4gUp() != null ? tm.get4gUp() : 0;
        bytesDown4g += tm.get4gDown() != null ? tm.get4gDown() : 0;
        bytesUpUnknown += tm.getUnknownUp() != null ? tm.getUnknownUp() : 0;
        bytesDownUnknown += tm.getUnknownDown() != null ? tm.getUnknownDown() : 0;
        bytesUpWifi += tm.getWifiUp() != null ? tm.getWifiUp() : 0;
        bytesDownWifi += tm.getWifiDown() != null ? tm.getWifiDown() : 0;
        cpuSampleCount += tm.getCpuUsageSampleCount() != null ? tm.getCpuUsageSampleCount() : 0;
        cpuSampleSum += tm.getCpuUsageSampleSum() != null ? tm.getCpuUsageSampleSum() : 0;
        cpuUsageMillis += tm.getCpuUsageMillis() != null ? tm.getCpuUsageMillis() : 0;
        ramSampleSum += tm.getRamUsageSampleSum() != null ? tm.getRamUsageSampleSum() : 0;
        ramSampleCount += tm.getRamUsageSampleCount() != null ? tm.getRamUsageSampleCount() : 0;

        // A newer day keeps the previous disk value when the row has null or 0. Example: dayId 7
        // with diskSpace 300, then a row for day 8 with disk 0, leaves 300 and sets dayId to 8.
        if ((tm.getDayId() != null) && (tm.getDayId() > dayId)) {
            this.diskSpace = (tm.getDiskSpace() != null) && (tm.getDiskSpace()) != 0 ? tm.getDiskSpace() : diskSpace;
            dayId = tm.getDayId();

        } else if (tm.getDayId() != null) {
            // Same or older day: the row's value always wins, and null becomes 0. Example: a
            // second day-8 row with null disk sets diskSpace to 0.
            diskSpace = tm.getDiskSpace() != null ? tm.getDiskSpace() : 0;
            dayId = tm.getDayId();

        }

        bytesDownForegroundCellular += tm.getBytesDownForegroundCellular() != null ? tm.getBytesDownForegroundCellular() : 0;
        bytesUpForegroundCellular += tm.getBytesUpForegroundCellular() != null ? tm.getBytesUpForegroundCellular() : 0;

        bytesDownBackgroundCellular += tm.getBytesDownBackgroundCellular() != null ? tm.getBytesDownBackgroundCellular() : 0;
        bytesUpBackgroundCellular += tm.getBytesUpBackgroundCellular() != null ? tm.getBytesUpBackgroundCellular() : 0;

        secondsForegroundCellular += tm.getSecondsForegroundCellular() != null ? tm.getSecondsForegroundCellular() : 0;

        bytesDownForegroundWifi += tm.getBytesDownForegroundWifi() != null ? tm.getBytesDownForegroundWifi() : 0;
        bytesUpForegroundWifi += tm.getBytesUpForegroundWifi() != null ? tm.getBytesUpForegroundWifi() : 0;

        bytesDownBackgroundWifi += tm.getBytesDownBackgroundWifi() != null ? tm.getBytesDownBackgroundWifi() : 0;
        bytesUpBackgroundWifi += tm.getBytesUpBackgroundWifi() != null ? tm.getBytesUpBackgroundWifi() : 0;

        secondsForegroundWifi += tm.getSecondsForegroundWifi() != null ? tm.getSecondsForegroundWifi() : 0;

        // Totals are recomputed from the buckets rather than added, so repeated calls cannot count
        // a row twice in them.
        totalBytesUp = bytesUpWifi + bytesUp3g + bytesUp2g + bytesUp4g + bytesUpUnknown;
        totalBytesDown = bytesDownWifi + bytesDown3g + bytesDown2g + bytesDown4g + bytesDownUnknown;
    }

    public AppTraffic(DayProcessTraffic tm) {
        this.uid = tm.getUid();

        this.packageName = tm.getPackageName();
        // Without a package name the uid's decimal text is used, e.g. uid 10123 gives "10123".
        if (this.packageName == null) {
            this.packageName = Integer.toString(this.uid);
        }

        // When SdkCore has no components the name lookup is skipped; a missing or empty name falls
        // back to the package name.
        SdkCore.Components components = SdkCore.instance.components;
        String appName = components != null ? components.packageHelper.getNameForUid(uid) : null;
        if ((appName == null) || (appName.isEmpty())) {
            appName = this.packageName; // fall back on package
        }
        this.appName = appName;
        this.versionName = tm.getVersionName();
        if (tm.getFirstInstallationNotified() != null) {
            this.firstInstallationNotified = tm.getFirstInstallationNotified();
        }

        // Counters are zeroed before accumulate so that this row's values become the starting
        // sums.
        bytesUp2g = 0;
        bytesDown2g = 0;
        bytesUp3g = 0;
        bytesDown3g = 0;
        bytesUp4g = 0;
        bytesDown4g = 0;
        bytesUpUnknown = 0;
        bytesDownUnknown = 0;
        bytesUpWifi = 0;
        bytesDownWifi = 0;
        cpuSampleCount = 0;
        cpuSampleCountPeak = 0;
        cpuSampleSum = 0;
        cpuAverage = 0;
        cpuPeak = 0;
        cpuUsageMillis = 0;
        ramSampleSum = 0;
        ramSampleCount = 0;
        diskSpacePrevious = 0;
        ramPeakSnapshot = 0;
        diskSpace = 0;

        bytesDownForegroundCellular = 0;
        bytesUpForegroundCellular = 0;
        bytesDownBackgroundCellular = 0;
        bytesUpBackgroundCellular = 0;

        bytesDownForegroundWifi = 0;
        bytesUpForegroundWifi = 0;
        bytesDownBackgroundWifi = 0;
        bytesUpBackgroundWifi = 0;

        foregroundCpuMillis = 0;
        backgroundCpuMillis = 0;

        ramUsageMillis = 0;
        peakRamUsage = 0;
        cellSecondsBackground = 0;
        wifiSecondsBackground = 0;
        wifiDownloadSnapshot = 0;
        wifiTrafficSnapshot = 0;

        // Cellular/wifi seconds and bytes for foreground/background, will be accumulated (+=) hereafter
        secondsForegroundCellular = 0;
        secondsForegroundWifi = 0;

        // Besides the counters, this first accumulate call sets dayId, diskSpace and both totals.
        accumulate(tm);
    }

    /**
     * Leaves the totals at -1 and all names null until a caller fills them.
     */
    public AppTraffic() {
    }

    /**
     * Named record with no traffic yet; the totals stay -1 and dayId stays 0.
     */
    public AppTraffic(int uid, String name, String packageName) {
        this.uid = uid;
        this.appName = name;
        this.packageName = packageName;
        this.icon = null;
    }

    /**
     * Field-by-field copy: the counters are independent afterwards, but icon and nameResolver
     * refer to the same objects as org.
     */
    public AppTraffic(AppTraffic org) {
        dayId = org.dayId;
        uid = org.uid;
        packageName = org.packageName;
        appName = org.appName;
        icon = org.icon;
        versionName = org.versionName;
        firstInstallationNotified = org.firstInstallationNotified;
        totalBytesUp = org.totalBytesUp;
        totalBytesDown = org.totalBytesDown;
        nameResolver = org.nameResolver;

        bytesUpWifi = org.bytesUpWifi;
        bytesDownWifi = org.bytesDownWifi;
        bytesUp3g = org.bytesUp3g;
        bytesDown3g = org.bytesDown3g;
        bytesUp2g = org.bytesUp2g;
        bytesDown2g = org.bytesDown2g;
        bytesUp4g = org.bytesUp4g;
        bytesDown4g = org.bytesDown4g;
        bytesUpUnknown = org.bytesUpUnknown;
        bytesDownUnknown = org.bytesDownUnknown;

        secondsForegroundWifi = org.secondsForegroundWifi;
        secondsForegroundCellular = org.secondsForegroundCellular;
        bytesUpForegroundWifi = org.bytesUpForegroundWifi;
        bytesDownForegroundWifi = org.bytesDownForegroundWifi;
        bytesUpForegroundCellular = org.bytesUpForegroundCellular;
        bytesDownForegroundCellular = org.bytesDownForegroundCellular;
        bytesUpBackgroundWifi = org.bytesUpBackgroundWifi;
        bytesDownBackgroundWifi = org.bytesDownBackgroundWifi;
        bytesUpBackgroundCellular = org.bytesUpBackgroundCellular;
        bytesDownBackgroundCellular = org.bytesDownBackgroundCellular;
        backgroundCpuMillis = org.backgroundCpuMillis;
        foregroundCpuMillis = org.foregroundCpuMillis;
        wifiSecondsBackground = org.wifiSecondsBackground;
        cellSecondsBackground = org.cellSecondsBackground;
        peakRamUsage = org.peakRamUsage;
        ramUsageMillis = org.ramUsageMillis;
        wifiTrafficSnapshot = org.wifiTrafficSnapshot;
        wifiDownloadSnapshot = org.wifiDownloadSnapshot;

        cpuSampleCount = org.cpuSampleCount;
        cpuSampleCountPeak = org.cpuSampleCountPeak;
        cpuSampleSum = org.cpuSampleSum;
        cpuAverage = org.cpuAverage;
        cpuPeak = org.cpuPeak;
        cpuUsageMillis = org.cpuUsageMillis;
        ramSampleSum = org.ramSampleSum;
        ramSampleCount = org.ramSampleCount;
        diskSpacePrevious = org.diskSpacePrevious;
        ramPeakSnapshot = org.ramPeakSnapshot;
        diskSpace = org.diskSpace;
    }

    /**
     * Zeroes the per-technology, foreground/background and CPU/RAM sample counters. It leaves
     * totalBytesUp/Down, dayId, diskSpace, the CPU millis split, peakRamUsage, ramUsageMillis, the
     * background seconds and the Wi-Fi snapshots at their old values. Those keep their values
     * until accumulate recomputes or overwrites them.
     */
    public void reset() {
        this.bytesDownWifi = 0;
        this.bytesUpWifi = 0;
        this.bytesDown3g = 0;
        this.bytesUp3g = 0;
        this.bytesDown2g = 0;
        this.bytesUp2g = 0;
        this.bytesDown4g = 0;
        this.bytesUp4g = 0;
        this.bytesDownUnknown = 0;
        this.bytesUpUnknown = 0;

        this.bytesUpForegroundWifi = 0;
        this.bytesDownForegroundWifi = 0;
        this.bytesUpBackgroundWifi = 0;
        this.bytesDownBackgroundWifi = 0;
        this.secondsForegroundCellular = 0;
        this.secondsForegroundWifi = 0;
        this.bytesUpForegroundCellular = 0;
        this.bytesDownForegroundCellular = 0;
        this.bytesUpBackgroundCellular = 0;
        this.bytesDownBackgroundCellular = 0;

        this.cpuSampleCount = 0;
        this.cpuPeak = 0;
        this.cpuAverage = 0;
        this.cpuSampleSum = 0;
        this.diskSpacePrevious = 0;
        this.ramSampleSum = 0;
        this.ramSampleCount = 0;
        this.cpuSampleCountPeak = 0;
        this.ramPeakSnapshot = 0;
        this.cpuUsageMillis = 0;
    }

    @Override
    public String toString() {

        // Each traffic pair prints download first, then upload.
        String msg = String.format("%s (%d, %s) version %s\n", packageName, uid, appName, versionName);
        msg += String.format("Total(%d, %d) Wifi(%d, %d) 4G(%d, %d) 3G(%d, %d) 2G(%d, %d) Unknwon(%d, %d)\n", totalBytesDown, totalBytesUp,
                bytesDownWifi, bytesUpWifi, bytesDown4g, bytesUp4g, bytesDown3g, bytesUp3g, bytesDown2g, bytesUp2g,
                bytesDownUnknown, bytesUpUnknown);
        msg += String.format("Foreground Wifi(%d secs, Down %d, Up %d)\n", secondsForegroundWifi, bytesDownForegroundWifi, bytesUpForegroundWifi);
        // Background lines show -- for seconds because no seconds value is passed for them.
        msg += String.format("Background Wifi(-- secs, Down %d, Up %d)\n", bytesDownBackgroundWifi, bytesUpBackgroundWifi);
        msg += String.format("Foreground Cell(%d secs, Down %d, Up %d)\n", secondsForegroundCellular, bytesDownForegroundCellular, bytesUpForegroundCellular);
        msg += String.format("Background Cell(-- secs, Down %d, Up %d)\n", bytesDownBackgroundCellular, bytesUpBackgroundCellular);
        // CPU prints as sample count / sample sum, not as an average; %.2f uses the default
        // locale's decimal separator.
        msg += String.format("Cpu(%d/%.2f, %.2f peak, %d millis) Ram(%d/%d)\n", cpuSampleCount, cpuSampleSum, cpuPeak, cpuUsageMillis, ramSampleCount, ramSampleSum);
        msg += String.format("DiskSpace %d\n", diskSpace);

        return msg;
    }
}
