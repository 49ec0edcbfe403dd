package ch.dorlevan.meltemex.lib.events.listener;

import ch.dorlevan.meltemex.lib.events.Listener;

public abstract class HeatMapListener implements Listener {

    public abstract void onLoadStart();

    public abstract void onLoadEnd();
}
