/*
 * Lists the event types that drive card logics: listensTo matches incoming events against them,
 * and getTriggerEvents names them to force a periodic reschedule.
 */
package app.card.agent;

/**
 * Set of supported types of events supported by this 
 * API.
 */
public enum EventType {

    DataPlanConfigured("DataPlanConfigured"),
    SimCardChanged("SimCardChanged"),
    BatteryDrainage("BatteryDrainage"),
    LowStorage("LowStorage"),
    CallFail("CallFail"),
    CallDrop("CallDrop"),
    PDPFail("PDPFail"), 
    PDPDrop("PDPDrop"), 
    _4gReached("_4gReached"),
    NoConnectivity("NoConnectivity"),
    SpeedTestEnded("SpeedTestEnded"),
    DataPlanAlert("DataPlanAlert"),
    OutOf4g("OutOf4g"), 
    ConnectivityTestEnded("ConnectivityTestEnded"), 
    FirstTime("FirstTime"),
    AllCardsDisabled("AllCardsDisabled"),
    Unknown("Unknown"),
    DataPlanThreshold("DataPlanThreshold"),
    DontShowCardsAgain("DontShowCardsAgain"),
    PackageInstalled("PackageInstalled"),
    PackageUpdated("PackageUpdated"),
    PackageRemoved("PackageRemoved"),
    DorteTorDetected("DorteTorDetected"),
    ServiceStateChanged("ServiceStateChanged"),
    NewSurvey("NewSurvey"),
    ForegroundProcessChanged("ForegroundProcessChanged");

    /**
     * Each value equals its constant's name, so toString returns the same text as name(); changing
     * a value changes toString but not name() or valueOf.
     */
    public final String value;

    EventType(String value) {
        this.value = value;
    }


    @Override
    public String toString() {
        return value;
    }
}
