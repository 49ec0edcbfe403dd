/*
 * Records one PDP connection transition and renders it for logs and reports. The constructor
 * copies the connection settings of the last connected event. It then fills cellId,
 * locationAreaCode, mcc and mnc from the shared SdkCore tracker under that tracker's lock.
 * getDetailList builds KEY=value entries chosen by the event type, and getDetails joins them with
 * semicolons. toLogEntry puts the formatted timestamp and a type label in front of that text.
 * PdpState lists the states recorded as previousState.
 */
package app.events;

import app.analytics.CommonUtils;
import app.core.SdkCore;
import app.traffic.stats.TrafficTracker;
import app.util.StringBuilders;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PdpEvent extends EventInfo {

    /**
     * Built per instance with a millisecond pattern and Locale.US; toLogEntry uses it to format
     * the event timestamp.
     */
    public SimpleDateFormat dateFormat;
    public final PdpEvent.PdpState previousState;
    public final PdpEventType type;
    public String apn;
    public String pdpType;
    public String cause;
    public String proxy;
    public String port;
    public String ipAddress;
    public String gateway;
    public String dns1;
    public String dns2;
    public String protocolName;
    public String failCause;
    public String bearerType;
    /**
     * These four Integer fields are never copied from previousConnected; the constructor reads
     * them from the tracker on every construction.
     */
    public Integer cellId;
    public Integer locationAreaCode;
    public Integer mcc;
    public Integer mnc;

    /**
     * previousConnected may be null, and then the twelve string fields stay null. Otherwise all
     * twelve are copied, including cause and failCause, so a new event repeats them until they are
     * reassigned.
     */
    public PdpEvent(long timestamp, PdpEventType type, PdpEvent.PdpState previousState, PdpEvent previousConnected) {
        super(timestamp);
        dateFormat = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        this.type = type;
        this.previousState = previousState;
        if(previousConnected != null) {
            this.apn = previousConnected.apn;
            this.pdpType = previousConnected.pdpType;
            this.cause = previousConnected.cause;
            this.proxy = previousConnected.proxy;
            this.port = previousConnected.port;
            this.ipAddress = previousConnected.ipAddress;
            this.gateway = previousConnected.gateway;
            this.dns1 = previousConnected.dns1;
            this.dns2 = previousConnected.dns2;
            this.protocolName = previousConnected.protocolName;
            this.failCause = previousConnected.failCause;
            this.bearerType = previousConnected.bearerType;
        }

        // SdkCore.instance, its ticker and the tracker's buckets must already exist, because they
        // are dereferenced without checks.
        SdkCore core = SdkCore.instance;

        // each value comes from the current bucket, falling back to the previous one when missing
        TrafficTracker tracker = core.ticker;
        Integer currentCellId;
        // If the tracker is frozen, cellId comes only from bucket.overrides.signalLevel, with no
        // fallback. Otherwise, for example, a null bucket.stable.technologyId and a
        // current.stable.technologyId of 7 give a cellId of 7.
        synchronized (tracker) {
            if (!tracker.isFrozen()) {
                currentCellId = tracker.bucket.stable.technologyId;
                if (currentCellId == null) {
                    currentCellId = tracker.current.stable.technologyId;
                }
            } else {
                currentCellId = tracker.bucket.overrides.signalLevel;
            }
        }
        this.cellId = currentCellId;

        // Each value takes the tracker lock in its own block, so the four reads do not form one
        // snapshot, and the tracker may change between them.
        TrafficTracker lacTracker = core.ticker;
        Integer currentLac;
        synchronized (lacTracker) {
            // Same pattern as cellId. When frozen, the value is read from
            // bucket.overrides.signalStrength. Otherwise stable signalQuality is read, with the
            // fallback to current.
            if (!lacTracker.isFrozen()) {
                currentLac = lacTracker.bucket.stable.signalQuality;
                if (currentLac == null) {
                    currentLac = lacTracker.current.stable.signalQuality;
                }
            } else {
                currentLac = lacTracker.bucket.overrides.signalStrength;
            }
        }
        this.locationAreaCode = currentLac;

        TrafficTracker mccTracker = core.ticker;
        Integer currentMcc;
        // Unlike the two blocks above, mcc and mnc ignore the frozen flag and always read stable
        // values with the fallback.
        synchronized (mccTracker) {
            currentMcc = mccTracker.bucket.stable.signalLevel;
            if (currentMcc == null) {
                currentMcc = mccTracker.current.stable.signalLevel;
            }
        }
        this.mcc = currentMcc;

        TrafficTracker mncTracker = core.ticker;
        Integer currentMnc;
        synchronized (mncTracker) {
            currentMnc = mncTracker.bucket.stable.signalStrength;
            if (currentMnc == null) {
                currentMnc = mncTracker.current.stable.signalStrength;
            }
        }
        this.mnc = currentMnc;
    }

    /**
     * Returns null when type is null, and otherwise a new list whose keys depend on type.
     * Semicolons in every present value are turned into spaces, so the ';' joiner in getDetails
     * stays unambiguous; for example, an apn of "a;b" gives "APN=a b".
     */
    public List<String> getDetailList() {
        if(this.type == null) {
            return null;
        } else {
            ArrayList details = new ArrayList();
            switch(this.type) {
                case Connecting:
                    // An absent value still emits its key with an empty value, so a Connecting
                    // list always has five entries: PREVIOUS, APN, PROXY, PORT and CAUSE.
                    if(this.previousState != null) {
                        details.add(StringBuilders.newBuilder("PREVIOUS=").append(this.previousState.toString().replace(";", " ")).toString());
                    } else {
                        details.add("PREVIOUS=");
                    }

                    if(this.apn != null) {
                        details.add(StringBuilders.newBuilder("APN=").append(this.apn.toString().replace(";", " ")).toString());
                    } else {
                        details.add("APN=");
                    }

                    if(this.proxy != null) {
                        details.add(StringBuilders.newBuilder("PROXY=").append(this.proxy.toString().replace(";", " ")).toString());
                    } else {
                        details.add("PROXY=");
                    }

                    if(this.port != null) {
                        details.add(StringBuilders.newBuilder("PORT=").append(this.port.toString().replace(";", " ")).toString());
                    } else {
                        details.add("PORT=");
                    }

                    if(this.cause != null) {
                        details.add(StringBuilders.newBuilder("CAUSE=").append(this.cause.toString().replace(";", " ")).toString());
                    } else {
                        details.add("CAUSE=");
                    }
                    break;
                case Connected:
                    // A Connected list always holds six entries: PREVIOUS, IPADDRESS, GATEWAY,
                    // DNS1, DNS2 and CAUSE.
                    if(this.previousState != null) {
                        details.add(StringBuilders.newBuilder("PREVIOUS=").append(this.previousState.toString().replace(";", " ")).toString());
                    } else {
                        details.add("PREVIOUS=");
                    }

                    if(this.ipAddress != null) {
                        details.add(StringBuilders.newBuilder("IPADDRESS=").append(this.ipAddress.toString().replace(";", " ")).toString());
                    } else {
                        details.add("IPADDRESS=");
                    }

                    if(this.gateway != null) {
                        details.add(StringBuilders.newBuilder("GATEWAY=").append(this.gateway.toString().replace(";", " ")).toString());
                    } else {
                        details.add("GATEWAY=");
                    }

                    if(this.dns1 != null) {
                        details.add(StringBuilders.newBuilder("DNS1=").append(this.dns1.toString().replace(";", " ")).toString());
                    } else {
                        details.add("DNS1=");
                    }

                    if(this.dns2 != null) {
                        details.add(StringBuilders.newBuilder("DNS2=").append(this.dns2.toString().replace(";", " ")).toString());
                    } else {
                        details.add("DNS2=");
                    }

                    if(this.cause != null) {
                        details.add(StringBuilders.newBuilder("CAUSE=").append(this.cause.toString().replace(";", " ")).toString());
                    } else {
                        details.add("CAUSE=");
                    }
                    break;
                // WaitingStatus gives an empty list. Its position before Drop does not matter,
                // because each case ends in a break or at the end of the switch.
                case WaitingStatus:
                default:
                    break;
                case Drop:
                case Fail:
                    if(this.previousState != null) {
                        details.add(StringBuilders.newBuilder("PREVIOUS=").append(this.previousState.toString().replace(";", " ")).toString());
                    } else {
                        details.add("PREVIOUS=");
                    }

                    if(this.cause != null) {
                        details.add(StringBuilders.newBuilder("CAUSE=").append(this.cause.toString().replace(";", " ")).toString());
                    } else {
                        details.add("CAUSE=");
                    }

                    // FAIL_CAUSE is the only key that is left out, rather than left empty, when
                    // its value is null.
                    if(this.failCause != null) {
                        details.add(StringBuilders.newBuilder("FAIL_CAUSE=").append(this.failCause.toString().replace(";", " ")).toString());
                    }

                    // Read from the connectivity monitor each time the list is built, not when the
                    // event was created, so it reflects the setting at report time.
                    details.add(StringBuilders.newBuilder("DATA_ENABLED=").append(SdkCore.instance.environment.connectivityMonitor.isDataEnabled()?"true":"false").toString());
            }

            return details;
        }
    }

    /**
     * Joins non-empty entries with ';'. Every entry built above starts with its key, so the
     * emptiness check never drops one. For example, Drop with previousState Active, a null cause
     * and failCause, and data enabled gives "PREVIOUS=Active;CAUSE=;DATA_ENABLED=true". A null
     * type makes getDetailList return null, and the iterator call then throws.
     */
    public final String getDetails() {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = this.getDetailList().iterator();

        while(iterator.hasNext()) {
            String arg = iterator.next();
            if(arg != null && arg.length() != 0) {
                if(builder.length() == 0) {
                    builder.append(arg);
                } else {
                    builder.append(";");
                    builder.append(arg);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Timestamp text followed by a type label. For the Drop example above, it appends " - PDP DROP
     * <PREVIOUS=Active;CAUSE=;DATA_ENABLED=true>" after the formatted time.
     */
    public String toLogEntry() {
        StringBuilder builder = new StringBuilder(this.dateFormat.format(new Date(this.getTimestampMillis())));
        switch(this.type) {
            case Connecting:
                builder.append(CommonUtils.formatUs(" - PDP CONNECTING <%s>", new Object[]{this.getDetails()}));
                break;
            // This branch calls previousState.toString() directly, so it needs a non-null
            // previousState. getDetailList, by contrast, writes an empty PREVIOUS=.
            case WaitingStatus:
                builder.append(CommonUtils.formatUs(" - PDP WAITING STATUS <Previous: %s>", new Object[]{this.previousState.toString()}));
                break;
            case Connected:
                builder.append(CommonUtils.formatUs(" - PDP CONNECTED <%s>", new Object[]{this.getDetails()}));
                break;
            case Drop:
                builder.append(CommonUtils.formatUs(" - PDP DROP <%s>", new Object[]{this.getDetails()}));
                break;
            case Fail:
                builder.append(CommonUtils.formatUs(" - PDP FAIL <%s>", new Object[]{this.getDetails()}));
                break;
            // Not reached for the five declared types; this text is appended straight after the
            // timestamp with no separator.
            default:
                builder.append("Unknown PdpEventInfo");
        }

        return builder.toString();
    }

    /**
     * Short label per type. WaitingStatus renders as "PDP WAITING_STATUS" here but as "PDP WAITING
     * STATUS" in toLogEntry.
     */
    public String toString() {
        switch(this.type) {
            case Connecting:
                return "PDP CONNECTING";
            case WaitingStatus:
                return "PDP WAITING_STATUS";
            case Connected:
                return "PDP CONNECTED";
            case Drop:
                return "PDP DROP";
            case Fail:
                return "PDP FAIL";
            default:
                throw new RuntimeException(StringBuilders.newBuilder("Unknown PDP event:").append(this.type.name()).toString());
        }
    }

    /**
     * Connection states stored as previousState. toString matches name() for every constant except
     * DisconnectingBadDns, which renders as "Disconnecting bad DNS".
     */
    public static enum PdpState {
        Default,
        Inactive,
        Activating,
        Active,
        Disconnecting,
        DisconnectingBadDns,
        Idle,
        Failed,
        Initing,
        Connecting,
        Scanning,
        Retrying,
        Connected,
        Disconnected,
        Suspended;

        private PdpState() {
        }

        public String toString() {
            switch(this) {
                case Default:
                    return "Default";
                case Inactive:
                    return "Inactive";
                case Activating:
                    return "Activating";
                case Active:
                    return "Active";
                case Disconnecting:
                    return "Disconnecting";
                case DisconnectingBadDns:
                    return "Disconnecting bad DNS";
                case Idle:
                    return "Idle";
                case Failed:
                    return "Failed";
                case Initing:
                    return "Initing";
                case Connecting:
                    return "Connecting";
                case Scanning:
                    return "Scanning";
                case Retrying:
                    return "Retrying";
                case Connected:
                    return "Connected";
                case Disconnected:
                    return "Disconnected";
                case Suspended:
                    return "Suspended";
                // Every constant has a case, so null is returned only for a constant added without
                // one.
                default:
                    return null;
            }
        }
    }
}
