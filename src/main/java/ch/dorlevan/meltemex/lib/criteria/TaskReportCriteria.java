/*
 * Plain mutable holder for four optional task values: task type, call direction, net direction and
 * connectivity type. Each is reachable as a public field and through a getter and setter, and
 * stays null until assigned.
 */
package ch.dorlevan.meltemex.lib.criteria;

import ch.dorlevan.meltemex.lib.Types;

public class TaskReportCriteria {

    public Types.TaskType type;
    public Types.CallDirection callDirection;
    public Types.NetDirection netDirection;
    public Types.ConnectivityType connectivityType;

    public Types.CallDirection getCallDirection() {
        return callDirection;
    }

    public Types.ConnectivityType getConnectivityType() {
        return connectivityType;
    }

    public Types.NetDirection getNetDirection() {
        return netDirection;
    }

    public Types.TaskType getType() {
        return type;
    }

    public void setCallDirection(Types.CallDirection callDirection) {
        this.callDirection = callDirection;
    }

    public void setConnectivityType(Types.ConnectivityType connectivityType) {
        this.connectivityType = connectivityType;
    }

    public void setNetDirection(Types.NetDirection netDirection) {
        this.netDirection = netDirection;
    }

    public void setType(Types.TaskType type) {
        this.type = type;
    }

}
