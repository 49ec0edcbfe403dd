/*
 * Wraps a WallComponents config and reads and writes the no-connectivity check time through its
 * preferences, adding no logic of its own.
 */
package ch.dorlevan.meltemex.wall;

import app.monitor.WallManager;

public class Settings {

    public WallManager.WallComponents config;

    public Settings(WallManager.WallComponents config) {
        this.config = config;
    }

    public long getNoConnectivityCheckTime() {
        return config.preferences.getNoConnectivityCheckTime();
    }

    public void setNoConnectivityCheckTime(long time) {
        config.preferences.setNoConnectivityCheckTime(time);
    }

}
