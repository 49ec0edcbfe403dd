/*
 * Base type for turning ServiceState reports into SystemEvent lists. currentMode holds the mode
 * that subclasses read and update between calls.
 */
package telephony.service;

import android.telephony.ServiceState;

import app.events.SystemEvent;

import java.util.LinkedList;

public abstract class ServiceStateHandler {


    public ServiceMode currentMode = null;

    public abstract LinkedList<SystemEvent> toEvents(ServiceState serviceState, long date);


    public enum ServiceMode {
        ServiceAndRadio, NoService, NoRadio, NoServiceNoRadio
    }
}
