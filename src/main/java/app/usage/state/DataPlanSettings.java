/*
 * Reads data plan configuration from the mock store's value map. Only getInstallTimestamp has a
 * default, 0 when the key is absent; the other getters return null for a missing key. Each cast
 * throws ClassCastException if the stored value has another boxed type.
 */
package app.usage.state;

import app.mock.MockSource;
import app.monitor.stats.ConfigValues;

public class DataPlanSettings implements ConfigValues {
    public MockSource store;

    public DataPlanSettings(MockSource store) {
        this.store = store;
    }

    @Override
    public Long getInstallTimestamp() {
        Long value = (Long) store.values.get("INSTALL_TIMESTAMP");
        return value != null ? value : 0L;
    }

    @Override
    public Long getDataPlanWarningThreshold() {
        return (Long) store.values.get("DATA_PLAN_WARNING_THRESHOLD");
    }

    @Override
    public Integer getStartingDay() {
        return (Integer) store.values.get("DATA_PLAN_START_DAY");
    }

    @Override
    public Long getMonthlyLimit() {
        return (Long) store.values.get("CELLULAR_MONTH_DATA_PLAN");
    }
}
