/*
 * Keeps one Config row per install id. getOrCreateConfig creates the row with default values on
 * first access, and every other method goes through it. Setters change fields and stage the row
 * but leave it pending until commitConfigs applies the cached repository. Only row creation and
 * updateQosStatus apply changes themselves. All work runs under core.database's lock. The
 * should-reload checks pass when an explicit flag is set or a stored timestamp plus a period in
 * seconds has passed.
 */
package app.client.store;

import app.core.SdkCore;
import app.persistence.cache.CachedRepository;
import app.version.PackageVersionChecker;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;

public class ConfigService {

    public SdkCore core = SdkCore.instance;

    /**
     * Periods are in seconds, since isRefreshDue multiplies by 1000. The "0" timestamps make both
     * refreshes due on the first check after creation. A new row is applied at once, so later
     * lookups find it.
     */
    public Config getOrCreateConfig(String installId) {
        synchronized (core.database) {
            Config config = core.database.configRepository.findById(installId);
            if (config == null) {
                config = core.database.configRepository.newEntity();
                config.setInstallId(installId);
                config.setReloadDynamicConfig(false);
                config.setReloadStaticConfig(false);
                config.setLastDynamicRefreshTimestamp(String.valueOf(0));
                config.setLastStaticRefreshTimestamp(String.valueOf(0));
                config.setDynamicRefreshPeriod(3600);
                config.setStaticRefreshPeriod(1200);
                config.setActivityRadioUploadThreshold(10000);
                config.setActivityRadioDownloadThreshold(20000);
                config.setActivityIpUploadThreshold(10000);
                config.setActivityIpDownloadThreshold(20000);
                config.setActiveIpPcap(false);
                config.setActiveLayer3Pcap(false);
                config.setGpsQuotaEnabled(true);
                config.setGpsHourQuota(180);
                config.setGpsDayQuota(1200);
                config.setGpsLowBatteryValue(15);
                config.setAllowHeatMapRequests(Config.HeatMapRequest.NotAllowed);
                config.setQosStatus(null);
                config.setQoeStatus(null);
                config.setBatteryDrainageEventPercentage(null);
                config.setBatteryDrainageEventPeriod(120);
                config.setSmsSessionDuration(300);
                core.database.configRepository.stage(config);
                ((CachedRepository) core.database.configRepository).applyPending();

                core.logManager.defaultTarget.log("Creating DEFAULT config");
            }

            return config;
        }
    }

    /**
     * Only stages the change; commitConfigs must follow to apply it, as resolveClient does.
     */
    public void setReloadDynamicConfig(String installId, Boolean reload) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            config.setReloadDynamicConfig(reload);
            core.database.configRepository.stage(config);
        }
    }

    public void setReloadStaticConfig(String installId, Boolean reload) {
        synchronized (core.database) {
            // An IllegalStateException is ignored, leaving the flag unchanged.
            try {
                Config config = getOrCreateConfig(installId);
                config.setReloadStaticConfig(reload);
                core.database.configRepository.stage(config);
            } catch (IllegalStateException ex){
            }
        }
    }

    public Boolean getReloadDynamicConfig(String installId) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            Boolean value = config.getReloadDynamicConfig();
            // A flag that was never stored reads as false.
            if (value == null)
                return false;

            return value;
        }
    }

    public Boolean getReloadStaticConfig(String installId) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            Boolean value = config.getReloadStaticConfig();
            if (value == null)
                return false;

            return value;
        }
    }

    /**
     * True when the reload flag is set or the dynamic refresh period has passed since the last
     * dynamic refresh.
     */
    public boolean shouldReloadDynamicConfig(String installId) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            // getReloadDynamicConfig takes the same lock again, which Java monitors allow, and
            // fetches the same row.
            return getReloadDynamicConfig(installId)
                    || isRefreshDue(config.getLastDynamicRefreshTimestamp(), config.getDynamicRefreshPeriod());
        }
    }

    public boolean shouldReloadStaticConfig(String installId) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            return getReloadStaticConfig(installId)
                    || isRefreshDue(config.getLastStaticRefreshTimestamp(), config.getStaticRefreshPeriod());
        }
    }

    /**
     * A period or timestamp that was never stored never falls due.
     */
    private static boolean isRefreshDue(String lastRefreshTimestamp, Integer refreshPeriod) {
        if (lastRefreshTimestamp == null || refreshPeriod == null)
            return false;

        // The 1000L keeps the product in long arithmetic. For example, a last refresh at 1000000
        // ms with period 3600 falls due at 4600000 ms. A non-numeric stored timestamp makes
        // Long.parseLong throw.
        return System.currentTimeMillis() >= Long.parseLong(lastRefreshTimestamp) + refreshPeriod * 1000L;
    }

    /**
     * Each null argument leaves its field unchanged.
     */
    public void updateGpsQuota(String installId, Boolean stateQuotaGPS, Integer hourQuota, Integer dayQuota, Integer batteryLevelGPS) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            if (stateQuotaGPS != null) {
                config.setGpsQuotaEnabled(stateQuotaGPS);
            }
            if (hourQuota != null) {
                config.setGpsHourQuota(hourQuota);
            }
            if (dayQuota != null) {
                config.setGpsDayQuota(dayQuota);
            }
            if (batteryLevelGPS != null) {
                config.setGpsLowBatteryValue(batteryLevelGPS);
            }
            core.database.configRepository.stage(config);
        }
    }

    /**
     * The value is stored as a decimal string and compared with System.currentTimeMillis in
     * isRefreshDue, so callers pass epoch milliseconds.
     */
    public void setLastStaticRefresh(String installId, long timestamp) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            config.setLastStaticRefreshTimestamp(String.valueOf(timestamp));
            core.database.configRepository.stage(config);
        }
    }

    public void setLastDynamicRefresh(String installId, long timestamp) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            config.setLastDynamicRefreshTimestamp(String.valueOf(timestamp));
            core.database.configRepository.stage(config);
        }
    }

    public void setAllowHeatMapRequests(String installId, Config.HeatMapRequest allow) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            config.setAllowHeatMapRequests(allow);
            core.database.configRepository.stage(config);
        }
    }

    public void setUserProfile(String installId, String userProfile) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            config.setUserProfile(userProfile);
            core.database.configRepository.stage(config);
        }
    }

    public void setSmsSessionDuration(String installId, Integer smsSessionDuration) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            config.setSmsSessionDuration(smsSessionDuration);
            core.database.configRepository.stage(config);
        }
    }

    /**
     * Returns 0 when no current client resolves; otherwise it widens the stored duration to long.
     */
    public long getSmsSessionDuration() {
        synchronized (core.database) {
            Client client = core.repositories.clientService.getCurrentClient();
            return client != null ? getOrCreateConfig(client.getInstallId()).getSmsSessionDuration().intValue() : 0L;
        }
    }

    /**
     * Returns null when no current client resolves.
     */
    public String getClientId() {
        synchronized (core.database) {
            Client client = core.repositories.clientService.getCurrentClient();
            return client != null ? getOrCreateConfig(client.getInstallId()).getClientId() : null;
        }
    }

    /**
     * Besides the statuses, it recomputes the slave flag from PackageVersionChecker. It then
     * applies every pending config change, not just this row, and logs the session flags.
     */
    public void updateQosStatus(String installId, Integer qosStatus, Integer qoeStatus) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            config.setQoeStatus(qoeStatus);
            config.setQosStatus(qosStatus);
            config.setSlave(PackageVersionChecker.isAppUpdateRequired(core.context));
            core.database.configRepository.stage(config);
            core.repositories.configService.commitConfigs();
            core.logManager.defaultTarget.log("Passive allowed: " + config.getPassiveSessionsAllowed() +
                    " - Is SLAVE: " + config.getSlave() + " - Feedback allowed: " + config.getFeedbackSessionsAllowed() +
                    " - One button allowed: " + config.getOneButtonTestAllowed() +
                    " - QoS status: " + config.getActiveTestAllowed());
        }
    }

    public void setBatteryDrainage(String installId, Integer percentage, Integer period) {
        synchronized (core.database) {
            Config config = getOrCreateConfig(installId);
            config.setBatteryDrainageEventPercentage(percentage);
            config.setBatteryDrainageEventPeriod(period);
            core.database.configRepository.stage(config);
        }
    }

    /**
     * Does nothing without a current client. The recomputed slave flag is only staged.
     */
    public void refreshSlaveStatus() {
        synchronized (core.database) {
            Client client = core.repositories.clientService.getCurrentClient();
            if (client != null) {
                Config config = getOrCreateConfig(client.getInstallId());
                config.setSlave(PackageVersionChecker.isAppUpdateRequired(core.context));
                core.database.configRepository.stage(config);
                core.logManager.defaultTarget.log(" - Is SLAVE: " + config.getSlave());
            }
        }
    }

    /**
     * Applies every staged config row, including changes from the setters above.
     */
    public void commitConfigs() {
        synchronized (core.database) {
            ((CachedRepository) core.database.configRepository).applyPending();
        }
    }
}
