package ch.dorlevan.meltemex.lib.util;

import app.analytics.CommonUtils;

import java.util.Calendar;

/**
 * Helper methods to handle data plan cycles.
 */
public class DataPlanUtils {

    /**
     * Get the day into a data plan cycle.
     * @return Number of days into data plan cycle.
     */
    public static int getDayInPlanCycle(Calendar date, int resetDay) {
        return CommonUtils.getDaysIntoPeriod(date, resetDay);
    }

    /**
     * Get the number of days that remain in the cycle, up to (but excluding) the last day.
     * @return Number of days left in data plan.
     */
    public static int getLeftDaysInDataPlan(Calendar date, int resetDay) {
        // One less than getNumDaysToNextDataPlan, so the cycle's last day is not counted.
        return getNumDaysToNextDataPlan(date, resetDay) - 1;
    }

    /**
     * Get the number of days that remain in the cycle up to and including the last day.
     * @return Number of days left in data plan.
     */
    public static int getNumDaysToNextDataPlan(Calendar date, int resetDay) {
        // For example, a 30-day cycle and day 10 give 30 - 10 + 1 = 21; getLeftDaysInDataPlan
        // would then return 20.
        return getPlanCycleDays(date, resetDay) - getDayInPlanCycle(date, resetDay) + 1;
    }

    /**
     * Get number of days in a plan cycle.
     * @return Number of days between two data plans.
     */
    public static int getPlanCycleDays(Calendar date, int resetDay) {
        return CommonUtils.getPeriodLength(date, resetDay);
    }

    /**
     * Get the first day
     * @return First day of data plan.
     */
    public static Calendar getPlanFirstDay(Calendar date, int resetDay) {
        return CommonUtils.getPeriodStart(date, resetDay);
    }
}
