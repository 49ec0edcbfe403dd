/*
 * Reads configuration values from Preferences. The three data-plan getters return null unless
 * Preferences reports a configured data plan, and otherwise return the stored value. The install
 * timestamp is read unconditionally, falling back to 0.
 */
package app.monitor.stats;

import android.content.Context;

import app.core.Preferences;
import app.core.SdkCore;

/**
 * Default implementation for the ConfigValues interface.
 * Simple class used to read the configuration values from the SDK's preferences.
 */
public class ConfigValuesImpl implements ConfigValues {

    public final Context context;

    public ConfigValuesImpl(Context context) {
        this.context = context;
    }

    @Override
    public Long getInstallTimestamp() {
        return Preferences.getLong("install_timestamp", 0L, context);
    }

    @Override
    public Long getDataPlanWarningThreshold() {
        Long result = null;
        if (Preferences.isDataPlanConfigured()) {
            // When no threshold is stored, the value falls back to 90. The read uses
            // SdkCore.instance.context rather than this.context, so that singleton must be
            // initialized before this call.
            result = Preferences.getLong("data_plan_warning_threshold", 90L,
                    SdkCore.instance.context);
        }
        return result;
    }

    @Override
    public Integer getStartingDay() {
        Integer result = null;
        if (Preferences.isDataPlanConfigured()) {
            // The start day comes from a dedicated Preferences accessor rather than a keyed read,
            // but it is guarded by the same data-plan check.
            result = Preferences.getDataPlanStartDay();
        }
        return result;
    }


    @Override
    public Long getMonthlyLimit() {
        Long result = null;
        if (Preferences.isDataPlanConfigured()) {
            result = Preferences.getDataPlanLimit();
        }
        return result;
    }
}
