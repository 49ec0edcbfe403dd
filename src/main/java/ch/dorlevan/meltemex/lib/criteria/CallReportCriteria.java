/*
 * Holds optional filters for CallReport.find, where a null field means that filter is skipped.
 * Roaming and call direction become query clauses, while access and retainability status are
 * checked in memory after the query has run.
 */
package ch.dorlevan.meltemex.lib.criteria;

import ch.dorlevan.meltemex.lib.Types;

public class CallReportCriteria {

    public Types.RetainabilityStatus retainabilityStatus;
    public Types.CallAccessStatus callAccessStatus;
    public Types.CallDirection callDirection;
    /**
     * Boxed so that null can stand for no roaming filter, as opposed to true or false.
     */
    public Boolean roaming;

    public Types.CallAccessStatus getCallAccessStatus() {
        return callAccessStatus;
    }

    public Types.CallDirection getCallDirection() {
        return callDirection;
    }

    public Types.RetainabilityStatus getRetainabilityStatus() {
        return retainabilityStatus;
    }

    public Boolean isRoaming() {
        return roaming;
    }

    public void setCallAccessStatus(Types.CallAccessStatus callAccessStatus) {
        this.callAccessStatus = callAccessStatus;
    }

    public void setCallDirection(Types.CallDirection callDirection) {
        this.callDirection = callDirection;
    }

    public void setRetainabilityStatus(Types.RetainabilityStatus retainabilityStatus) {
        this.retainabilityStatus = retainabilityStatus;
    }

    public void setRoaming(Boolean roaming) {
        this.roaming = roaming;
    }

}
