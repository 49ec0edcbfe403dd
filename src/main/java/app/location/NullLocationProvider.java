/*
 * A do-nothing LocationSource: it reports both providers disabled, returns null for the location
 * and the cell location, and ignores every lifecycle and request call. One shared instance is
 * created lazily by getInstance(), and release() drops it so the next call builds a new one.
 */
package app.location;

import android.location.Location;
import android.telephony.CellLocation;

import app.call.model.SessionTrigger;

import ch.dorlevan.meltemex.core.persistence.entities.Client;

public class NullLocationProvider implements LocationSource {
    public static NullLocationProvider instance;

    /**
     * Synchronized so concurrent first calls share a single instance.
     */
    public static synchronized NullLocationProvider getInstance() {
        if (instance == null) {
            instance = new NullLocationProvider();
        }

        return instance;
    }

    @Override
    public boolean isGpsEnabled() {
        return false;
    }

    @Override
    public boolean isNetworkEnabled() {
        return false;
    }

    @Override
    public CellLocation getCellLocation() {
        return null;
    }

    @Override
    public void start() {

    }

    @Override
    public void requestUpdate(Client client, SessionTrigger source, String reason) {

    }

    @Override
    public void onTick(long seconds, boolean isForegroundBackground, boolean hasInnerActiveTrigger, boolean hasOuterActiveTriggers, boolean appIsBackground)
    {
    }

    @Override
    public void stop() {

    }

    @Override
    public void stopIfNotNeeded(SessionTrigger source, String reason) {

    }

    @Override
    public void clearLocation() {

    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public void release() {
        // After this, getInstance() creates a fresh instance on its next call.
        instance = null;
    }
}
