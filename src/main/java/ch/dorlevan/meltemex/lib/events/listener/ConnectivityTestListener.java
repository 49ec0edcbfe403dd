package ch.dorlevan.meltemex.lib.events.listener;

import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.reports.ConnectivityTaskReport;

public abstract class ConnectivityTestListener implements Listener {

    public abstract void onStart(Types.ConnectivityType connectivityType);

    public abstract void onTaskStart(Types.ConnectivityTaskType taskType);

    public abstract void onTaskEnd(ConnectivityTaskReport report);

    public abstract void onNetworkConditionStatusChanged(Types.ConnectivityType connectivityType);

    public abstract void onEnd();
}
