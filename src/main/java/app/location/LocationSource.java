/*
 * Defines a location provider that callers start, drive with periodic ticks and client-bound GPS
 * requests, query for the current fix or cell location, and then stop or release.
 */
package app.location;

import android.location.Location;
import android.telephony.CellLocation;

import app.call.model.SessionTrigger;

import ch.dorlevan.meltemex.core.persistence.entities.Client;

public interface LocationSource {
    boolean isGpsEnabled();

    CellLocation getCellLocation();

    void start();

    boolean isNetworkEnabled();

    Location getLocation();

    void requestUpdate(Client client, SessionTrigger sessionTrigger, String reason);

    void stop();

    void onTick(long dt, boolean passive, boolean hasOngoing, boolean hasMonitored, boolean vibrating);

    void stopIfNotNeeded(SessionTrigger sessionTrigger, String reason);

    void clearLocation();

    void release();
}
