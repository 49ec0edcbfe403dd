package ch.dorlevan.meltemex.lib.events.listener;

import ch.dorlevan.meltemex.lib.events.Listener;

public abstract class ServerCommListener implements Listener {

    public abstract void onRefreshingConfigurationStart();

    public abstract void onRefreshingConfigurationEnd();

    public abstract void onPacketUploadStart();

    public abstract void onPacketUploadEnd();

    public abstract void onJobListChange();
}
