package app.monitor.stats;

/**
 * Provides access to the configuration values from the SDK's preferences.
 */
public interface ConfigValues {
    /**
     * @return the timestamp corresponding to when the SDK was installed.
     */
    Long getInstallTimestamp();

    /**
     * @return the percentage of the monthly quota that if reached triggers a data plan warning. This value is only
     * returned if a data plan has been set up (see {@link ConfigValues#getMonthlyLimit()}), otherwise a null value
     * will be returned.
     */
    Long getDataPlanWarningThreshold();

    /**
     * @return the day of the month when a new data plan starts. This value is only returned if a data plan has been
     * setup (see {@link ConfigValues#getMonthlyLimit()}), otherwise a null value will be returned.
     */
    Integer getStartingDay();


    /**
     * @return the monthly quota of the data plan. A null value is returned if a data plan has
     * not been setup in the application's preferences.
     */
    Long getMonthlyLimit();
}
