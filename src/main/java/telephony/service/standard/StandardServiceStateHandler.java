/*
 * A state machine that turns each ServiceState report into SystemEvents according to the mode left
 * by earlier reports. toEvents picks one of four handlers by currentMode. Each handler reads
 * getState, emits events tagged "s<old mode>+e<state code>=s<new mode>", and may move currentMode.
 * toEvents is synchronized, but the four handlers are public and unsynchronized when called
 * directly. In every handler, EMERGENCY_ONLY emits an event without changing the mode.
 */
package telephony.service.standard;

import android.telephony.ServiceState;

import app.events.SystemEvent;
import app.events.SystemEventType;

import java.util.LinkedList;

import telephony.service.ServiceStateHandler;

public class StandardServiceStateHandler extends ServiceStateHandler {

    /**
     * Starts with service and radio up, so a first IN_SERVICE report yields RetrievedService and
     * no mode change.
     */
    public StandardServiceStateHandler() {
        this.currentMode = ServiceMode.ServiceAndRadio;
    }

    @Override
    public synchronized LinkedList<SystemEvent> toEvents(ServiceState serviceState, long date) {
        LinkedList<SystemEvent> res;
        // currentMode is public; if it is set to null, switching on the enum throws
        // NullPointerException before reaching default.
        switch (currentMode) {
            case ServiceAndRadio:
                res = plainEvents(serviceState, date);
                break;
            case NoService:
                res = retrievedEvents(serviceState, date);
                break;
            case NoRadio:
                res = radioEvents(serviceState, date);
                break;
            case NoServiceNoRadio:
                res = noRadioEvents(serviceState, date);
                break;
            default:
                throw new RuntimeException("Unknown Service State :" + currentMode);
        }
        return res;
    }

    /**
     * Handles reports in NoRadio mode. IN_SERVICE moves to ServiceAndRadio with RadioPowerOn,
     * OUT_OF_SERVICE moves to NoServiceNoRadio, and POWER_OFF keeps NoRadio and emits another
     * RadioPowerOff.
     */
    public LinkedList<SystemEvent> radioEvents(ServiceState serviceState, long date) {
        int curState = serviceState.getState();
        LinkedList<SystemEvent> events = new LinkedList<SystemEvent>();
        // The prefix is built before the switch, so the tag records the old mode; an IN_SERVICE
        // report (code 0) here gives "sNoRadio+e0=sServiceAndRadio".
        String prefix = "s" + currentMode;
        switch (curState) {
            case ServiceState.STATE_IN_SERVICE:
                currentMode = ServiceMode.ServiceAndRadio;
                events.add(new SystemEvent(date, SystemEventType.RadioPowerOn, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                currentMode = ServiceMode.NoServiceNoRadio;
                events.add(new SystemEvent(date, SystemEventType.NoService, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                events.add(new SystemEvent(date, SystemEventType.EmergencyOnly, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_POWER_OFF:
                currentMode = ServiceMode.NoRadio;
                events.add(new SystemEvent(date, SystemEventType.RadioPowerOff, prefix + "+e" + curState + "=s" + currentMode));
                break;
            default:
                // Any state code outside the four handled constants throws instead of returning an
                // empty list.
                throw new RuntimeException("Unknown Service State :" + curState);
        }
        return events;
    }

    /**
     * Handles reports in NoService mode. IN_SERVICE returns to ServiceAndRadio with
     * RetrievedService, OUT_OF_SERVICE stays in NoService, and POWER_OFF moves to
     * NoServiceNoRadio.
     */
    public LinkedList<SystemEvent> retrievedEvents(ServiceState serviceState, long date) {
        int curState = serviceState.getState();
        LinkedList<SystemEvent> events = new LinkedList<SystemEvent>();
        String prefix = "s" + currentMode;
        switch (curState) {
            case ServiceState.STATE_IN_SERVICE:
                currentMode = ServiceMode.ServiceAndRadio;
                events.add(new SystemEvent(date, SystemEventType.RetrievedService, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                currentMode = ServiceMode.NoService;
                events.add(new SystemEvent(date, SystemEventType.NoService, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                events.add(new SystemEvent(date, SystemEventType.EmergencyOnly, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_POWER_OFF:
                currentMode = ServiceMode.NoServiceNoRadio;
                events.add(new SystemEvent(date, SystemEventType.RadioPowerOff, prefix + "+e" + curState + "=s" + currentMode));
                break;
            default:
                throw new RuntimeException("Unknown Service State: " + curState);
        }
        return events;
    }

    /**
     * Handles reports when both service and radio are down. OUT_OF_SERVICE and POWER_OFF both
     * leave the mode at NoServiceNoRadio, and only IN_SERVICE leaves it.
     */
    public LinkedList<SystemEvent> noRadioEvents(ServiceState serviceState, long date) {
        int curState = serviceState.getState();
        LinkedList<SystemEvent> events = new LinkedList<SystemEvent>();
        String prefix = "s" + currentMode;
        switch (curState) {
            case ServiceState.STATE_IN_SERVICE:
                currentMode = ServiceMode.ServiceAndRadio;
                // Returning to service emits two events. RadioPowerOn has an empty tag, and
                // RetrievedService is stamped one unit later so the order shows in time; for
                // example, date 1000 gives 1000 then 1001.
                events.add(new SystemEvent(date, SystemEventType.RadioPowerOn, ""));
                events.add(new SystemEvent(date + 1, SystemEventType.RetrievedService, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                currentMode = ServiceMode.NoServiceNoRadio;
                events.add(new SystemEvent(date, SystemEventType.NoService, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                events.add(new SystemEvent(date, SystemEventType.EmergencyOnly, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_POWER_OFF:
                currentMode = ServiceMode.NoServiceNoRadio;
                events.add(new SystemEvent(date, SystemEventType.RadioPowerOff, prefix + "+e" + curState + "=s" + currentMode));
                break;
            default:
                throw new RuntimeException("Unknown Service State :" + curState);
        }
        return events;
    }

    /**
     * Handles reports in ServiceAndRadio mode. IN_SERVICE repeats RetrievedService without
     * changing the mode, OUT_OF_SERVICE moves to NoService, and POWER_OFF moves to NoRadio.
     */
    public LinkedList<SystemEvent> plainEvents(ServiceState serviceState, long date) {
        int curState = serviceState.getState();
        LinkedList<SystemEvent> events = new LinkedList<SystemEvent>();
        String prefix = "s" + currentMode;

        switch (curState) {
            case ServiceState.STATE_IN_SERVICE:
                events.add(new SystemEvent(date, SystemEventType.RetrievedService, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                currentMode = ServiceMode.NoService;
                events.add(new SystemEvent(date, SystemEventType.NoService, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                events.add(new SystemEvent(date, SystemEventType.EmergencyOnly, prefix + "+e" + curState + "=s" + currentMode));
                break;
            case ServiceState.STATE_POWER_OFF:
                currentMode = ServiceMode.NoRadio;
                events.add(new SystemEvent(date, SystemEventType.RadioPowerOff, prefix + "+e" + curState + "=s" + currentMode));
                break;
            default:
                throw new RuntimeException("Unknown Service State :" + curState);
        }
        return events;
    }
}
