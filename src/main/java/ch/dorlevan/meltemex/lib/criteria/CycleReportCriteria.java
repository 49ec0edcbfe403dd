/*
 * Plain mutable holder for a cycle status and a job name, reachable as public fields and through
 * getters and setters; both stay null until assigned.
 */
package ch.dorlevan.meltemex.lib.criteria;

import ch.dorlevan.meltemex.lib.Types;

public class CycleReportCriteria {

    public Types.CycleStatus cycleStatus;
    public String jobName;

    public Types.CycleStatus getCycleStatus() {
        return cycleStatus;
    }

    public String getJobName() {
        return jobName;
    }

    public void setCycleStatus(Types.CycleStatus cycleStatus) {
        this.cycleStatus = cycleStatus;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

}
