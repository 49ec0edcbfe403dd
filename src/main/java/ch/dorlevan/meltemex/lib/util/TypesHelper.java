/*
 * Converts enumeration values between the app.* model types and the nested types of Types, using
 * one static method per direction for each concept. The FromCore methods take app.* values and
 * return Types values; the FromSdk methods go the other way. Each method first checks for null and
 * then uses a switch with no default branch. A value that matches no case falls through to a fixed
 * return, which is null or a fallback constant, and this differs from method to method. Most pairs
 * map constants one to one, but several pairs are not exact inverses, so a value converted one way
 * and back does not always come back unchanged. getDataTechnologiesList also splits an integer bit
 * mask into a list, and no method keeps state between calls.
 */
package ch.dorlevan.meltemex.lib.util;

import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.BearerType;
import app.call.model.DataTechnology;
import app.call.model.ReportEventType;
import app.call.model.JobStatus;
import app.call.model.NetDirection;
import app.call.model.RadioTech;
import app.call.model.ActivationMode;
import app.call.model.ReportTaskType;
import app.call.model.RetainabilityStatus;
import app.connectivity.ConnectivityError;
import app.connectivity.ConnectivityWarning;
import app.connectivity.TestKind;
import app.events.FeedbackType;
import app.events.UserFeedbackEvent;

import ch.dorlevan.meltemex.lib.Types;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static methods and no fields, so the converters can be called in any order, and none
 * of them changes the value passed in.
 */
public class TypesHelper {

    //region Conversion Call

    public static Types.CallAccessStatus getCallAccessStatusFromCore(CallStatus callStatus) {
        // Null maps to UnknownError instead of null. The same UnknownError is returned after the
        // switch for any unlisted CallStatus constant, so the result is never null.
        if (callStatus == null)
            return Types.CallAccessStatus.UnknownError;

        // The null check above must come first, because switching on a null enum reference throws
        // NullPointerException. Each case returns the Types constant of the same name, and a
        // constant without a case drops out of the switch to the final return.
        switch (callStatus) {
            case Ok:
                return Types.CallAccessStatus.Ok;
            case UnknownError:
                return Types.CallAccessStatus.UnknownError;
            case Fail:
                return Types.CallAccessStatus.Fail;
            case BBusy:
                return Types.CallAccessStatus.BBusy;
            case CancelAfterNoAlerting:
                return Types.CallAccessStatus.CancelAfterNoAlerting;
            case UserAbort:
                return Types.CallAccessStatus.UserAbort;
            case AccessTimeout:
                return Types.CallAccessStatus.AccessTimeout;
            case NoService:
                return Types.CallAccessStatus.NoService;
            case JobDurationExceeded:
                return Types.CallAccessStatus.JobDurationExceeded;
            case IncomingMissed:
                return Types.CallAccessStatus.IncomingMissed;
            case IncomingRejected:
                return Types.CallAccessStatus.IncomingRejected;
        }
        return Types.CallAccessStatus.UnknownError;
    }

    /**
     * Reverses getCallAccessStatusFromCore for the same eleven constants. Here, though, a null
     * input or an unlisted constant returns null rather than CallStatus.UnknownError, so callers
     * must handle a null result.
     */
    public static CallStatus getCallAccessStatusFromSdk(Types.CallAccessStatus callStatus) {
        if (callStatus == null)
            return null;

        switch (callStatus) {
            case Ok:
                return CallStatus.Ok;
            case UnknownError:
                return CallStatus.UnknownError;
            case Fail:
                return CallStatus.Fail;
            case BBusy:
                return CallStatus.BBusy;
            case CancelAfterNoAlerting:
                return CallStatus.CancelAfterNoAlerting;
            case UserAbort:
                return CallStatus.UserAbort;
            case AccessTimeout:
                return CallStatus.AccessTimeout;
            case NoService:
                return CallStatus.NoService;
            case JobDurationExceeded:
                return CallStatus.JobDurationExceeded;
            case IncomingMissed:
                return CallStatus.IncomingMissed;
            case IncomingRejected:
                return CallStatus.IncomingRejected;
        }
        return null;
    }

    /**
     * Only Moc and Mtc are carried over. Null and any other CallDirection constant become Unknown,
     * so the result is never null.
     */
    public static Types.CallDirection getCallDirectionFromCore(CallDirection callDirection) {
        if (callDirection == null)
            return Types.CallDirection.Unknown;

        switch (callDirection) {
            case Moc:
                return Types.CallDirection.Moc;
            case Mtc:
                return Types.CallDirection.Mtc;
        }
        return Types.CallDirection.Unknown;
    }

    /**
     * Null stays null here, unlike the FromCore direction. The round trip is lossy:
     * getCallDirectionFromCore returns Unknown for null or unlisted input, and that Unknown comes
     * back from this method as Mtc, not as null or Moc.
     */
    public static CallDirection getCallDirectionFromSdk(Types.CallDirection callDirection) {
        if (callDirection == null)
            return null;

        switch (callDirection) {
            case Moc:
                return CallDirection.Moc;
            case Mtc:
                return CallDirection.Mtc;
        }
        // Any direction other than Moc is treated as terminating
        return CallDirection.Mtc;
    }

    /**
     * Maps eight retainability constants by name. A null input or an unlisted constant returns
     * null, so callers must check the result before use.
     */
    public static RetainabilityStatus getCallRetainabilityStatusFromSdk(Types.RetainabilityStatus retainabilityStatus) {
        if (retainabilityStatus == null)
            return null;

        switch (retainabilityStatus) {
            case Ok:
                return RetainabilityStatus.Ok;
            case UnknownError:
                return RetainabilityStatus.UnknownError;
            case Drop:
                return RetainabilityStatus.Drop;
            case BReject:
                return RetainabilityStatus.BReject;
            case NoAnswer:
                return RetainabilityStatus.NoAnswer;
            case CancelledUser:
                return RetainabilityStatus.CancelledUser;
            case TaskTimeout:
                return RetainabilityStatus.TaskTimeout;
            case JobDurationExceeded:
                return RetainabilityStatus.JobDurationExceeded;
        }
        return null;
    }

    /**
     * Covers the same eight constants as getCallRetainabilityStatusFromSdk, but null and unlisted
     * values fall back to UnknownError. A null produced by the FromSdk direction therefore turns
     * into UnknownError if it is passed back through here.
     */
    public static Types.RetainabilityStatus getCallRetainiabilityStatusFromCore(RetainabilityStatus retainabilityStatus) {
        if (retainabilityStatus == null)
            return Types.RetainabilityStatus.UnknownError;

        switch (retainabilityStatus) {
            case Ok:
                return Types.RetainabilityStatus.Ok;
            case UnknownError:
                return Types.RetainabilityStatus.UnknownError;
            case Drop:
                return Types.RetainabilityStatus.Drop;
            case BReject:
                return Types.RetainabilityStatus.BReject;
            case NoAnswer:
                return Types.RetainabilityStatus.NoAnswer;
            case CancelledUser:
                return Types.RetainabilityStatus.CancelledUser;
            case TaskTimeout:
                return Types.RetainabilityStatus.TaskTimeout;
            case JobDurationExceeded:
                return Types.RetainabilityStatus.JobDurationExceeded;
        }
        return Types.RetainabilityStatus.UnknownError;
    }
    //endregion

    //region Conversion Connectivity

    public static Types.RadioAccessTechnology getConnectivityFromCore(RadioTech connectivity) {
        // Null and any unlisted RadioTech constant map to All, which no listed case produces; only
        // the fallback returns it. Passing that All back through getConnectivityFromSdk gives
        // RadioTech.Unknown, so the round trip is null, then All, then Unknown, then Unknown.
        if (connectivity == null) {
            return Types.RadioAccessTechnology.All;
        }
        switch (connectivity) {
            case _2g:
                return Types.RadioAccessTechnology._2g;
            case _3g:
                return Types.RadioAccessTechnology._3g;
            case None:
                return Types.RadioAccessTechnology.None;
            case _4g:
                return Types.RadioAccessTechnology._4g;
            case Unknown:
                return Types.RadioAccessTechnology.Unknown;
        }
        return Types.RadioAccessTechnology.All;
    }

    /**
     * Unknown and All both collapse to RadioTech.Unknown, and so do null and unlisted constants.
     * The method never returns null, but the difference between Unknown and All is lost on the way
     * to the core type.
     */
    public static RadioTech getConnectivityFromSdk(Types.RadioAccessTechnology connectivity) {
        if (connectivity == null) {
            return RadioTech.Unknown;
        }
        switch (connectivity) {
            case _2g:
                return RadioTech._2g;
            case _3g:
                return RadioTech._3g;
            case None:
                return RadioTech.None;
            case _4g:
                return RadioTech._4g;
            case Unknown:
                return RadioTech.Unknown;
            case All:
                return RadioTech.Unknown;
        }
        return RadioTech.Unknown;
    }

    /**
     * Four test kinds map by name. A null input or an unlisted TestKind returns null, so callers
     * must check the result.
     */
    public static Types.ConnectivityTaskType getConnectivityTaskTypeFromCore(TestKind taskType) {
        if (taskType == null) {
            return null;
        }
        switch (taskType) {
            case NetworkAvailability:
                return Types.ConnectivityTaskType.NetworkAvailability;
            case DataTransfer:
                return Types.ConnectivityTaskType.DataTransfer;
            case MobileSettings:
                return Types.ConnectivityTaskType.MobileSettings;
            case SignalLevel:
                return Types.ConnectivityTaskType.SignalLevel;
        }
        return null;
    }

    /**
     * Exact counterpart of getConnectivityTaskTypeFromCore. For the four listed kinds, converting
     * one way and back returns the starting value, and null stays null.
     */
    public static TestKind getConnectivityTaskTypeFromSdk(Types.ConnectivityTaskType taskType) {
        if (taskType == null) {
            return null;
        }
        switch (taskType) {
            case NetworkAvailability:
                return TestKind.NetworkAvailability;
            case DataTransfer:
                return TestKind.DataTransfer;
            case MobileSettings:
                return TestKind.MobileSettings;
            case SignalLevel:
                return TestKind.SignalLevel;
        }
        return null;
    }

    /**
     * Maps eighteen error constants. The names match except that core ErrorNoWifiEstablish becomes
     * ErrorNoWifiEstablished. A null input or an unlisted constant returns null.
     */
    public static Types.ConnectivityTestError getConnectivityTestErrorFromCore(ConnectivityError connectivityTestError) {
        if (connectivityTestError == null) {
            return null;
        }
        switch (connectivityTestError) {
            case ErrorNoWifiEstablish:
                return Types.ConnectivityTestError.ErrorNoWifiEstablished;
            case ErrorNoWifiSSIDDetected:
                return Types.ConnectivityTestError.ErrorNoWifiSSIDDetected;
            case ErrorNoConnectivity:
                return Types.ConnectivityTestError.ErrorNoConnectivity;
            case ErrorAirplaneMode:
                return Types.ConnectivityTestError.ErrorAirplaneMode;
            case ErrorDataDisabled:
                return Types.ConnectivityTestError.ErrorDataDisabled;
            case ErrorDataTransfer:
                return Types.ConnectivityTestError.ErrorDataTransfer;
            case ErrorEmergencyOnly:
                return Types.ConnectivityTestError.ErrorEmergencyOnly;
            case ErrorNoDataTechnologyDetected:
                return Types.ConnectivityTestError.ErrorNoDataTechnologyDetected;
            case ErrorNoIpAllocated:
                return Types.ConnectivityTestError.ErrorNoIpAllocated;
            case ErrorNoNetOperatorName:
                return Types.ConnectivityTestError.ErrorNoNetOperatorName;
            case ErrorNoService:
                return Types.ConnectivityTestError.ErrorNoService;
            case ErrorNoSim:
                return Types.ConnectivityTestError.ErrorNoSim;
            case ErrorPdpDrop:
                return Types.ConnectivityTestError.ErrorPdpDrop;
            case ErrorPdpFail:
                return Types.ConnectivityTestError.ErrorPdpFail;
            case ErrorSimLocked:
                return Types.ConnectivityTestError.ErrorSimLocked;
            case ErrorSimPinRequired:
                return Types.ConnectivityTestError.ErrorSimPinRequired;
            case ErrorSimPukRequired:
                return Types.ConnectivityTestError.ErrorSimPukRequired;
            case ErrorSimStatusUnknown:
                return Types.ConnectivityTestError.ErrorSimStatusUnknown;
        }

        return null;
    }

    /**
     * The cases appear in a different order from getConnectivityTestErrorFromCore but cover the
     * same eighteen pairs, so for those values the two methods are inverses.
     * ErrorNoWifiEstablished maps back to ErrorNoWifiEstablish. A constant that has a case on only
     * one side comes back as null from the other.
     */
    public static ConnectivityError getConnectivityTestErrorFromSdk(Types.ConnectivityTestError testError) {
        if (testError == null) {
            return null;
        }
        switch (testError) {
            case ErrorNoSim:
                return ConnectivityError.ErrorNoSim;
            case ErrorNoWifiEstablished:
                return ConnectivityError.ErrorNoWifiEstablish;
            case ErrorNoWifiSSIDDetected:
                return ConnectivityError.ErrorNoWifiSSIDDetected;
            case ErrorSimPinRequired:
                return ConnectivityError.ErrorSimPinRequired;
            case ErrorSimPukRequired:
                return ConnectivityError.ErrorSimPukRequired;
            case ErrorSimStatusUnknown:
                return ConnectivityError.ErrorSimStatusUnknown;
            case ErrorSimLocked:
                return ConnectivityError.ErrorSimLocked;
            case ErrorAirplaneMode:
                return ConnectivityError.ErrorAirplaneMode;
            case ErrorNoNetOperatorName:
                return ConnectivityError.ErrorNoNetOperatorName;
            case ErrorNoService:
                return ConnectivityError.ErrorNoService;
            case ErrorEmergencyOnly:
                return ConnectivityError.ErrorEmergencyOnly;
            case ErrorNoIpAllocated:
                return ConnectivityError.ErrorNoIpAllocated;
            case ErrorDataDisabled:
                return ConnectivityError.ErrorDataDisabled;
            case ErrorNoConnectivity:
                return ConnectivityError.ErrorNoConnectivity;
            case ErrorPdpDrop:
                return ConnectivityError.ErrorPdpDrop;
            case ErrorPdpFail:
                return ConnectivityError.ErrorPdpFail;
            case ErrorDataTransfer:
                return ConnectivityError.ErrorDataTransfer;
            case ErrorNoDataTechnologyDetected:
                return ConnectivityError.ErrorNoDataTechnologyDetected;
        }
        return null;
    }

    /**
     * Maps ten warnings, with two names differing between the sides: WarningRATchanged becomes
     * WarningRATChanged, and WarningWifiHotSpotDetected becomes WarningWifiHotSpot. A null input
     * or an unlisted value returns null.
     */
    public static Types.ConnectivityTestWarning getConnectivityTestWarningFromCore(ConnectivityWarning connectivityTestWarning) {
        if (connectivityTestWarning == null) {
            return null;
        }
        switch (connectivityTestWarning) {
            case Warning2gDetected:
                return Types.ConnectivityTestWarning.Warning2gDetected;
            case WarningVpnDetected:
                return Types.ConnectivityTestWarning.WarningVpnDetected;
            case WarningTetheringEnabled:
                return Types.ConnectivityTestWarning.WarningTetheringEnabled;
            case WarningDataRoamingDetected:
                return Types.ConnectivityTestWarning.WarningDataRoamingDetected;
            case WarningDataRoamingDisabled:
                return Types.ConnectivityTestWarning.WarningDataRoamingDisabled;
            case WarningNetworkSelectionManual:
                return Types.ConnectivityTestWarning.WarningNetworkSelectionManual;
            case WarningRATchanged:
                return Types.ConnectivityTestWarning.WarningRATChanged;
            case WarningWifiHotSpotDetected:
                return Types.ConnectivityTestWarning.WarningWifiHotSpot;
            case WarningNoApnDetected:
                return Types.ConnectivityTestWarning.WarningNoApnDetected;
            case WarningPoorCoverage:
                return Types.ConnectivityTestWarning.WarningPoorCoverage;
        }

        return null;
    }

    /**
     * Reverses getConnectivityTestWarningFromCore over the same ten pairs, in a different case
     * order. WarningWifiHotSpot goes back to WarningWifiHotSpotDetected. A null input or an
     * unlisted input returns null.
     */
    public static ConnectivityWarning getConnectivityTestWarningFromSdk(Types.ConnectivityTestWarning testWarning) {
        if (testWarning == null) {
            return null;
        }
        switch (testWarning) {
            case WarningPoorCoverage:
                return ConnectivityWarning.WarningPoorCoverage;
            case Warning2gDetected:
                return ConnectivityWarning.Warning2gDetected;
            case WarningDataRoamingDetected:
                return ConnectivityWarning.WarningDataRoamingDetected;
            case WarningRATChanged:
                return ConnectivityWarning.WarningRATchanged;
            case WarningVpnDetected:
                return ConnectivityWarning.WarningVpnDetected;
            case WarningWifiHotSpot:
                return ConnectivityWarning.WarningWifiHotSpotDetected;
            case WarningTetheringEnabled:
                return ConnectivityWarning.WarningTetheringEnabled;
            case WarningDataRoamingDisabled:
                return ConnectivityWarning.WarningDataRoamingDisabled;
            case WarningNoApnDetected:
                return ConnectivityWarning.WarningNoApnDetected;
            case WarningNetworkSelectionManual:
                return ConnectivityWarning.WarningNetworkSelectionManual;
        }
        return null;
    }

    /**
     * Null and unlisted BearerType values both become Unknown, so the result is never null.
     */
    public static Types.ConnectivityType getConnectivityTypeFromCore(BearerType bearerType) {
        if (bearerType == null) {
            return Types.ConnectivityType.Unknown;
        }
        switch (bearerType) {
            case Mobile:
                return Types.ConnectivityType.Mobile;
            case Wifi:
                return Types.ConnectivityType.Wifi;
        }
        return Types.ConnectivityType.Unknown;
    }

    /**
     * Not symmetric with getConnectivityTypeFromCore. Types.ConnectivityType.Unknown has no case,
     * so it and null both return null rather than a BearerType. An Unknown coming from the
     * FromCore direction therefore ends as null here.
     */
    public static BearerType getConnectivityTypeFromSdk(Types.ConnectivityType connectivityType) {
        if (connectivityType == null) {
            return null;
        }
        switch (connectivityType) {
            case Mobile:
                return BearerType.Mobile;
            case Wifi:
                return BearerType.Wifi;
        }
        return null;
    }

    //endregion

    //region Conversion Cycle

    public static Types.CycleStatus getCycleStatusFromCore(JobStatus cycleStatus) {
        // Three statuses map by name. JobStatus.UnknownError has no case of its own; it, null and
        // any other constant reach Types.CycleStatus.UnknownError through the fallback.
        if (cycleStatus == null) {
            return Types.CycleStatus.UnknownError;
        }
        switch (cycleStatus) {
            case Ok:
                return Types.CycleStatus.Ok;
            case JobDurationExceeded:
                return Types.CycleStatus.JobDurationExceeded;
            case CancelledUser:
                return Types.CycleStatus.CancelledUser;
        }
        return Types.CycleStatus.UnknownError;
    }

    /**
     * Unlike most FromSdk methods here, null returns JobStatus.UnknownError instead of null, so
     * both cycle status directions always return a value. Types.CycleStatus.UnknownError also
     * reaches the fallback and becomes JobStatus.UnknownError, so the pair are inverses for all
     * four values named in them.
     */
    public static JobStatus getCycleStatusFromSdk(Types.CycleStatus cycleStatus) {
        if (cycleStatus == null) {
            return JobStatus.UnknownError;
        }
        switch (cycleStatus) {
            case Ok:
                return JobStatus.Ok;
            case JobDurationExceeded:
                return JobStatus.JobDurationExceeded;
            case CancelledUser:
                return JobStatus.CancelledUser;
        }
        return JobStatus.UnknownError;
    }

    //endregion

    //region Conversion DataTechnology

    public static List<Types.DataTechnology> getDataTechnologiesList(Integer allTechsRaw) {
        // Works in two passes: it collects core DataTechnology values from the mask, then converts
        // each to the SDK type, keeping the order in which the bits were tested. A null or zero
        // mask skips the first loop and returns an empty list, never null.
        final LinkedList<DataTechnology> result = new LinkedList<>();

        // Short-circuit order matters here. The null check must run before the comparison with 0
        // and the AND below, because unboxing a null Integer throws NullPointerException.
        if (allTechsRaw != null && allTechsRaw != 0) {
            // The mask is tested against these eleven single-bit values in ascending order. 512 is
            // not among them, so a set 512 bit adds nothing, and any bit above 2048 is ignored as
            // well.
            int[] all = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 1024, 2048};
            for (int i = 0; i < all.length; i++) {
                int tech = all[i];
                // A non-zero AND means the bit is set, and the single bit, not the whole mask, is
                // passed on. For example, allTechsRaw = 5 (binary 101) matches 1 and 4, so two
                // entries are added, first for 1 and then for 4. Entries are not de-duplicated if
                // two bits yield the same technology.
                if ((allTechsRaw & tech) > 0) {
                    result.add(DataTechnology.fromAndroidNetworkType(tech));
                }
            }
        }

        final LinkedList<Types.DataTechnology> callbackTechs = new LinkedList<>();
        for (DataTechnology tech : result) {
            // Each core value goes through getDataTechnologyFromCore, whose null check turns any
            // null entry into Types.DataTechnology.Unknown. The returned list therefore holds no
            // nulls.
            callbackTechs.add(getDataTechnologyFromCore(tech));
        }
        return callbackTechs;
    }

    /**
     * Ten constants map by name. Null and any unlisted constant, including DataTechnology.Unknown,
     * become Types.DataTechnology.Unknown, so the result is never null.
     */
    public static Types.DataTechnology getDataTechnologyFromCore(DataTechnology dataTechnology) {
        if (dataTechnology == null) {
            return Types.DataTechnology.Unknown;
        }
        switch (dataTechnology) {
            case Edge:
                return Types.DataTechnology.Edge;
            case Gprs:
                return Types.DataTechnology.Gprs;
            case None:
                return Types.DataTechnology.None;
            case UmtsR99:
                return Types.DataTechnology.UmtsR99;
            case HspaDC:
                return Types.DataTechnology.HspaDC;
            case Hsdpa:
                return Types.DataTechnology.Hsdpa;
            case Hsupa:
                return Types.DataTechnology.Hsupa;
            case HspaPlus:
                return Types.DataTechnology.HspaPlus;
            case Lte:
                return Types.DataTechnology.Lte;
            case Wifi:
                return Types.DataTechnology.Wifi;
        }
        return Types.DataTechnology.Unknown;
    }

    /**
     * Mirrors getDataTechnologyFromCore with the same ten pairs and the same Unknown fallback for
     * null or unlisted input. The two methods are therefore inverses for every listed value and
     * for Unknown.
     */
    public static DataTechnology getDataTechnologyFromSdk(Types.DataTechnology dataTechnology) {
        if (dataTechnology == null) {
            return DataTechnology.Unknown;
        }
        switch (dataTechnology) {
            case Edge:
                return DataTechnology.Edge;
            case Gprs:
                return DataTechnology.Gprs;
            case None:
                return DataTechnology.None;
            case UmtsR99:
                return DataTechnology.UmtsR99;
            case HspaDC:
                return DataTechnology.HspaDC;
            case Hsdpa:
                return DataTechnology.Hsdpa;
            case Hsupa:
                return DataTechnology.Hsupa;
            case HspaPlus:
                return DataTechnology.HspaPlus;
            case Lte:
                return DataTechnology.Lte;
            case Wifi:
                return DataTechnology.Wifi;
        }
        return DataTechnology.Unknown;
    }

    //endregion

    //region Conversion Event

    public static Types.EventType getEventTypeFromCore(ReportEventType deviceEventType) {
        // Maps twelve constants, including Unknown. MemoryLow and MemoryLowOut become LowRam and
        // LowRamOut, and DataPlanThreshold becomes DataPlanThresholdReached. A null input or an
        // unlisted value returns null.
        if (deviceEventType == null) {
            return null;
        }
        switch (deviceEventType) {
            case MemoryLow:
                return Types.EventType.LowRam;
            case MemoryLowOut:
                return Types.EventType.LowRamOut;
            case BatteryDrainage:
                return Types.EventType.BatteryDrainage;
            case HighTemperature:
                return Types.EventType.HighTemperature;
            case CallFail:
                return Types.EventType.CallFail;
            case CallDrop:
                return Types.EventType.CallDrop;
            case PdpFail:
                return Types.EventType.PdpFail;
            case PdpDrop:
                return Types.EventType.PdpDrop;
            case LowStorageAvailable:
                return Types.EventType.LowStorageAvailable;
            case DataPlanLimit:
                return Types.EventType.DataPlanLimit;
            case DataPlanThreshold:
                return Types.EventType.DataPlanThresholdReached;
            case Unknown:
                return Types.EventType.Unknown;
        }
        return null;
    }

    /**
     * Covers eleven constants, one fewer than getEventTypeFromCore, because
     * Types.EventType.Unknown has no case and returns null. A core Unknown taken to the SDK side
     * and back therefore ends as null, not ReportEventType.Unknown.
     */
    public static ReportEventType getEventTypeFromSdk(Types.EventType eventType) {
        if (eventType == null) {
            return null;
        }
        switch (eventType) {
            case LowRam:
                return ReportEventType.MemoryLow;
            case LowRamOut:
                return ReportEventType.MemoryLowOut;
            case BatteryDrainage:
                return ReportEventType.BatteryDrainage;
            case HighTemperature:
                return ReportEventType.HighTemperature;
            case CallFail:
                return ReportEventType.CallFail;
            case CallDrop:
                return ReportEventType.CallDrop;
            case PdpFail:
                return ReportEventType.PdpFail;
            case PdpDrop:
                return ReportEventType.PdpDrop;
            case LowStorageAvailable:
                return ReportEventType.LowStorageAvailable;
            case DataPlanLimit:
                return ReportEventType.DataPlanLimit;
            case DataPlanThresholdReached:
                return ReportEventType.DataPlanThreshold;
        }
        return null;
    }

    //endregion

    //region Conversion NetDirection

    public static Types.NetDirection getNetDirectionFromCore(NetDirection netDirection) {
        // Core Down and Up become Download and Upload. Null and any other value become Unknown, so
        // the result is never null.
        if (netDirection == null) {
            return Types.NetDirection.Unknown;
        }
        switch (netDirection) {
            case Down:
                return Types.NetDirection.Download;
            case Up:
                return Types.NetDirection.Upload;
        }
        return Types.NetDirection.Unknown;
    }

    /**
     * Null stays null here. getNetDirectionFromCore returns Types.NetDirection.Unknown for null or
     * unlisted input, and that Unknown comes back from this method as Down.
     */
    public static NetDirection getNetDirectionFromSdk(Types.NetDirection netDirection) {
        if (netDirection == null) {
            return null;
        }
        switch (netDirection) {
            case Download:
                return NetDirection.Down;
            case Upload:
                return NetDirection.Up;
        }
        // Any direction other than Upload is treated as download
        return NetDirection.Down;
    }

    //endregion

    //region Conversion Roaming

    public static Types.RoamingStatus getRoamingStatusFromCore(ActivationMode roamingStatus) {
        // ON and OFF become Enabled and Disabled. Null and every other ActivationMode, including
        // ActivationMode.ALL, fall back to All.
        if (roamingStatus == null) {
            return Types.RoamingStatus.All;
        }
        switch (roamingStatus) {
            case ON:
                return Types.RoamingStatus.Enabled;
            case OFF:
                return Types.RoamingStatus.Disabled;
        }
        return Types.RoamingStatus.All;
    }

    /**
     * Null, All and any unlisted status become ActivationMode.ALL. The two roaming methods are
     * therefore inverses for three pairs: ON and Enabled, OFF and Disabled, ALL and All.
     */
    public static ActivationMode getRoamingStatusFromSdk(Types.RoamingStatus roamingStatus) {
        if (roamingStatus == null) {
            return ActivationMode.ALL;
        }
        switch (roamingStatus) {
            case Enabled:
                return ActivationMode.ON;
            case Disabled:
                return ActivationMode.OFF;
        }

        return ActivationMode.ALL;
    }

    //endregion

    //region Conversion TaskType

    public static Types.TaskType getTaskTypeFromCore(ReportTaskType taskType) {
        // Maps ten task types, with core MOCall and MTCall renamed to MocCall and MtcCall. Null
        // and unlisted values, including ReportTaskType.Unknown, become Types.TaskType.Unknown.
        if (taskType == null) {
            return Types.TaskType.Unknown;
        }
        switch (taskType) {
            case Ftp:
                return Types.TaskType.Ftp;
            case Http:
                return Types.TaskType.Http;
            case HttpStreams:
                return Types.TaskType.HttpStreams;
            case Ping:
                return Types.TaskType.Ping;
            case Browsing:
                return Types.TaskType.Browsing;
            case MOCall:
                return Types.TaskType.MocCall;
            case MTCall:
                return Types.TaskType.MtcCall;
            case SmsA:
                return Types.TaskType.SmsA;
            case VideoStreaming:
                return Types.TaskType.VideoStreaming;
            case Udp:
                return Types.TaskType.Udp;
        }
        return Types.TaskType.Unknown;
    }

    /**
     * Maps the same ten pairs in reverse, with ReportTaskType.Unknown as the fallback for null and
     * unlisted input. This direction also never returns null, and Unknown round-trips unchanged.
     */
    public static ReportTaskType getTaskTypeFromSdk(Types.TaskType taskType) {
        if (taskType == null) {
            return ReportTaskType.Unknown;
        }
        switch (taskType) {
            case Ftp:
                return ReportTaskType.Ftp;
            case Http:
                return ReportTaskType.Http;
            case HttpStreams:
                return ReportTaskType.HttpStreams;
            case Ping:
                return ReportTaskType.Ping;
            case Browsing:
                return ReportTaskType.Browsing;
            case MocCall:
                return ReportTaskType.MOCall;
            case MtcCall:
                return ReportTaskType.MTCall;
            case SmsA:
                return ReportTaskType.SmsA;
            case VideoStreaming:
                return ReportTaskType.VideoStreaming;
            case Udp:
                return ReportTaskType.Udp;
        }
        return ReportTaskType.Unknown;
    }

    //endregion

    //region Conversion UserFeedback

    public static Types.UserFeedbackCategory getUserFeedbackCategoryFromCore(UserFeedbackEvent.CallType callType) {
        // Only Voice and Data carry over. Null and any other CallType become Unknown, so the
        // result is never null.
        if (callType == null)
            return Types.UserFeedbackCategory.Unknown;
        switch (callType) {
            case Voice:
                return Types.UserFeedbackCategory.Voice;
            case Data:
                return Types.UserFeedbackCategory.Data;
        }
        return Types.UserFeedbackCategory.Unknown;
    }

    /**
     * Types.UserFeedbackCategory.Unknown has no case, so it returns null, as a null input does.
     * Callers storing the result must accept a missing CallType.
     */
    public static UserFeedbackEvent.CallType getUserFeedbackCategoryFromSdk(Types.UserFeedbackCategory userFeedbackCategory) {
        if (userFeedbackCategory == null) {
            return null;
        }
        switch (userFeedbackCategory) {
            case Voice:
                return UserFeedbackEvent.CallType.Voice;
            case Data:
                return UserFeedbackEvent.CallType.Data;
        }
        return null;
    }

    /**
     * Nine feedback types map by name, and OtherEvent also serves as the result for null and
     * unlisted values. After conversion, a null input cannot be told apart from a real OtherEvent.
     */
    public static Types.UserFeedbackType getUserFeedbackTypeFromCore(FeedbackType feedbackType) {
        if (feedbackType == null) {
            return Types.UserFeedbackType.OtherEvent;
        }
        switch (feedbackType) {
            case DropCall:
                return Types.UserFeedbackType.DropCall;
            case SlowConnection:
                return Types.UserFeedbackType.SlowConnection;
            case EchoInCall:
                return Types.UserFeedbackType.EchoInCall;
            case ImpossibleToHear:
                return Types.UserFeedbackType.ImpossibleToHear;
            case ImpossibleToCall:
                return Types.UserFeedbackType.ImpossibleToCall;
            case DataConnectionDropped:
                return Types.UserFeedbackType.DataConnectionDropped;
            case ImpossibleToConnect:
                return Types.UserFeedbackType.ImpossibleToConnect;
            case BadVideoQuality:
                return Types.UserFeedbackType.BadVideoQuality;
            case OtherEvent:
                return Types.UserFeedbackType.OtherEvent;
        }
        return Types.UserFeedbackType.OtherEvent;
    }

    /**
     * Uses the same nine pairs as getUserFeedbackTypeFromCore with the same OtherEvent fallback.
     * Converting any listed value one way and back returns it unchanged, and a null input becomes
     * OtherEvent on both sides.
     */
    public static FeedbackType getUserFeedbackTypeFromSdk(Types.UserFeedbackType userFeedbackType) {
        if (userFeedbackType == null) {
            return FeedbackType.OtherEvent;
        }
        switch (userFeedbackType) {
            case DropCall:
                return FeedbackType.DropCall;
            case SlowConnection:
                return FeedbackType.SlowConnection;
            case EchoInCall:
                return FeedbackType.EchoInCall;
            case ImpossibleToHear:
                return FeedbackType.ImpossibleToHear;
            case ImpossibleToCall:
                return FeedbackType.ImpossibleToCall;
            case DataConnectionDropped:
                return FeedbackType.DataConnectionDropped;
            case ImpossibleToConnect:
                return FeedbackType.ImpossibleToConnect;
            case BadVideoQuality:
                return FeedbackType.BadVideoQuality;
            case OtherEvent:
                return FeedbackType.OtherEvent;
        }
        return FeedbackType.OtherEvent;

    }


    //endregion
}
