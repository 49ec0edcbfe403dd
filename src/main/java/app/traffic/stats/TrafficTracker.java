/*
 * Collects radio, location and traffic measurements into a sequence of interval buckets. Setters
 * write into the open `bucket`, and rotateBucket (driven by flushBucket) closes it as `current`,
 * turns its raw event lists into reporter lists and opens a replacement, preferably reused from a
 * pool. Consecutive buckets share one StableData object; the `dirty` flag makes the first later
 * change clone it, so a closed bucket never sees edits made to the open one. While
 * StableData.locked is set, many setters divert their values into the bucket's Overrides instead.
 * History keeps 31-sample sliding windows and two-entry flag windows that the update*History
 * methods fill and the take*Flags methods drain.
 */
package app.traffic.stats;

import android.location.Location;

import app.call.model.BearerType;
import app.call.model.DataTechnology;
import app.call.model.LocationFixMeta;
import app.call.model.LocationProvider;
import app.call.model.RadioTech;
import app.call.model.ServiceStatus;
import app.call.model.SimState;
import app.client.store.ClientService;
import app.core.DeviceInfo;
import app.core.SdkCore;
import app.core.SimInfo;
import app.device.SampleAverager;
import app.events.CallEvent;
import app.events.CallEventReport;
import app.events.DataTechReporter;
import app.events.NetworkEvent;
import app.events.PdpEvent;
import app.events.ServiceEvent;
import app.events.ServiceStateReporter;
import app.events.SystemEvent;
import app.events.SystemEventReporter;
import app.events.WifiDetailsReporter;
import app.format.ObjectPool;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;
import ch.dorlevan.meltemex.core.subscribers.Subscriber;

import java.util.LinkedList;
import java.util.Objects;

public class TrafficTracker{
    /**
     * Values that usually persist across buckets. One instance may be referenced by both the open
     * and the last closed bucket, so the tracker's setters change it only after
     * ensureStableDataCopy has given the open bucket its own copy.
     */
    public static class StableData {
        public Long startTime;
        public ServiceStatus source;
        public Long endTime;
        public boolean locked = false;
        public String networkName;
        public Integer signalLevel;
        public Integer signalStrength;
        public Integer signalQuality;
        public Integer technologyId;
        public Integer band;
        public Integer channel;
        public Integer operatorName;
        public Integer signalDb;
        public Integer cellCount;
        public Integer operatorCode;
        public Integer countryCode;
        public DataTechnology accuracyClass;
        public DataTechnology trafficClass;
        public RadioTech radioType;
        public String deviceId;
        public Integer clientKey;
        public Integer cellDensity;
        public String hostName;
        public SimState session;
        public BearerType connectionType;
        public String apn;

        /**
         * Object fields are assigned by reference, so both instances share the same ServiceStatus
         * and SimState objects afterwards.
         */
        public void copyInto(StableData copy) {
            // Every declared field is copied, including locked and the start and end times, so
            // copying a locked instance yields a locked one.
            copy.networkName = this.networkName;
            copy.signalLevel = this.signalLevel;
            copy.signalStrength = this.signalStrength;
            copy.signalQuality = this.signalQuality;
            copy.technologyId = this.technologyId;
            copy.band = this.band;
            copy.channel = this.channel;
            copy.signalDb = this.signalDb;
            copy.cellCount = this.cellCount;
            copy.operatorCode = this.operatorCode;
            copy.countryCode = this.countryCode;
            copy.operatorName = this.operatorName;
            copy.accuracyClass = this.accuracyClass;
            copy.trafficClass = this.trafficClass;
            copy.radioType = this.radioType;
            copy.locked = this.locked;
            copy.deviceId = this.deviceId;
            copy.clientKey = this.clientKey;
            copy.cellDensity = this.cellDensity;
            copy.hostName = this.hostName;
            copy.session = this.session;
            copy.source = this.source;
            copy.connectionType = this.connectionType;
            copy.apn = this.apn;
            copy.startTime = this.startTime;
            copy.endTime = this.endTime;
        }

        /**
         * Compares only networkName, the three signal integers, technologyId, the two
         * DataTechnology fields and radioType. Band, channel, operator and country codes,
         * identifiers, session, bearer, lock state and times are ignored, and dataTo must not be
         * null.
         */
        public boolean sameAs(StableData dataTo) {

            // The three branches together treat two nulls as equal and a null against a non-null
            // as different, which is the same outcome as Objects.equals.
            if(this.networkName != null && dataTo.networkName != null){
                if(!this.networkName.equals(dataTo.networkName)) {
                    return false;
                }
            }else if(this.networkName == null && dataTo.networkName != null){ // One instance null, other not
                return false;
            }else if(this.networkName != null && dataTo.networkName == null){ // One instance null, other not
                return false;
            }

            if(!Objects.equals(this.signalLevel, dataTo.signalLevel)){
                return false;
            }

            if (!Objects.equals(this.signalStrength, dataTo.signalStrength)) {
                return false;
            }

            if (!Objects.equals(this.signalQuality, dataTo.signalQuality)) {
                return false;
            }

            if (!Objects.equals(this.technologyId, dataTo.technologyId)){
                return false;
            }

            // DataTechnology values are matched by isCompatibleWith rather than equality. The
            // method is called on whichever side is non-null, with the other side (possibly null)
            // as its argument; when both are null the check passes.
            if (this.accuracyClass != null){
                if (!this.accuracyClass.isCompatibleWith(dataTo.accuracyClass)){
                    return false;
                }
            } else if (dataTo.accuracyClass != null){
                if (!dataTo.accuracyClass.isCompatibleWith(this.accuracyClass)) {
                    return false;
                }
            }

            if (this.trafficClass != null){
                if (!this.trafficClass.isCompatibleWith(dataTo.trafficClass)){
                    return false;
                }
            } else if (dataTo.trafficClass != null){
                if (!dataTo.trafficClass.isCompatibleWith(this.trafficClass)) {
                    return false;
                }
            }

            // Compared by identity, not by equals.
            if (this.radioType != dataTo.radioType) {
                return  false;
            }

            return true;
        }

        /**
         * Builds a fresh instance filled by copyInto; used for copy-on-write and by Bucket's copy
         * constructor.
         */
        public StableData copy(){
            StableData copy = new StableData();
            this.copyInto(copy);
            return copy;
        }
    }

    /**
     * Position sample held in boxed doubles, where a null altitude or bearing records that the
     * source Location had none.
     */
    public static class LocationFix {
        public Double latitude;
        public Double longitude;
        public Double altitude;
        public Double speed;
        public Double bearing;
        public Double accuracy;
        public LocationProvider provider;
        public LocationFixMeta fixMeta;
        public Double speedAccuracy;

        public LocationFix() {

        }

        public void copyFrom(LocationFix from) {
            this.latitude = from.latitude;
            this.longitude = from.longitude;
            this.altitude = from.altitude;
            this.speed = from.speed;
            this.bearing = from.bearing;
            this.accuracy = from.accuracy;
            this.speedAccuracy = from.speedAccuracy;
            this.provider = from.provider;
            this.fixMeta = from.fixMeta;
        }

        public boolean matches(Location location) {
            if(this.latitude != location.getLatitude()) return false;

            if(this.longitude != location.getLongitude()) return false;

            if(this.altitude != null ){
                if(!location.hasAltitude()) {
                    return false;
                }
                if(this.altitude != location.getAltitude()) {
                    return false;
                }
            } else if(location.hasAltitude()){
                return false;
            }

            if(this.speed != location.getSpeed()){
                return false;
            }

            if(this.bearing != null){
                if(!location.hasBearing()){
                    return false;
                }
                if(this.bearing != location.getBearing()){
                    return false;
                }
            } else if(location.hasBearing()){
                return false;
            }

            if(this.accuracy != location.getAccuracy()){
                return false;
            }

            // The provider string is mapped through LocationProvider.fromProvider, so it is
            // compared in the same form the constructor stores.
            if(this.provider != LocationProvider.fromProvider(location.getProvider())) {
                return false;
            }

            return true;
        }

        /**
         * Copy constructor that delegates to copyFrom, so original must not be null.
         */
        public LocationFix(LocationFix original) {
            this.copyFrom(original);
        }

        public LocationFix(Location location, LocationFixMeta fixMeta) {
            if(location != null){
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                if(location.hasAltitude()){
                    this.altitude = location.getAltitude();
                }
                this.speed = (double) location.getSpeed();
                if(location.hasBearing()){
                    this.bearing = (double) location.getBearing();
                }
                this.accuracy = (double) location.getAccuracy();

                this.provider = LocationProvider.fromProvider(location.getProvider());
            }

            this.fixMeta = fixMeta;
        }
    }

    /**
     * Holds the values that setters receive while the open bucket's StableData is locked.
     * rotateBucket creates one whenever the new bucket starts out locked, and setters in the
     * frozen branch write here instead of into StableData or bucket fields.
     */
    public static class Overrides {
        public Integer signalLevel;
        public Integer signalStrength;
        public Integer signalQuality;
        public DataTechnology accuracyClass;
        public DataTechnology trafficClass;
        public RadioTech radioType;
        public Integer band;
        public Integer channel;
        public Integer cellCount;
        public Integer operatorCode;
    }

    /**
     * One measurement interval. Scalar fields are written directly by the tracker's setters,
     * stable points to possibly shared StableData, and the raw event lists stay null until
     * something is added, so prepareReports can skip intervals that had none.
     */
    public static class Bucket {
        public String label;

        public Long startTime;
        public Long endTime;
        public StableData stable;
        public String networkName;
        public long bytesTotal = 0;
        public boolean hasDownload = false;
        public boolean hasUpload = false;
        public boolean roaming = false;
        public boolean metered = false;
        public Integer signalStrength;
        public Integer signalQuality;
        public Integer signalDb;
        public Integer band;
        public Integer channel;
        public Integer operatorCode;
        public Integer countryCode;
        public Integer accuracyClass;
        public Integer trafficClass;
        public  Integer rsrq;
        public Integer highWater;
        public Integer lowWater;
        public Long rsrp;
        public Integer cellCount;

        public Overrides overrides = null;
        public LocationFix locationFix = null;

        public int downloadCount= 0;
        public int uploadCount = 0;
        public int downloadStreak = 0;
        public int uploadStreak = 0;
        public int downloadLevel = 0;
        public int uploadLevel = 0;

        public long downloadBytes = 0;
        public long uploadBytes = 0;
        public int packetsIn = 0;
        public int packetsOut = 0;
        public long lastRxBytes = 0;
        public long lastTxBytes = 0;
        public long sessionRx = 0;
        public long sessionTx = 0;
        public Integer signalLevel = null;
        public Integer cellularBytes = null;

        public LinkedList<CallEvent> connectionEvents = null;
        public LinkedList<CallEventReport> trafficEvents = null;
        public LinkedList<PdpEvent> serviceEvents = null;
        public LinkedList<DataTechReporter> statusEvents = null;
        public LinkedList<ServiceEvent> packetSamples = null;
        public LinkedList<ServiceStateReporter> packetEvents = null;
        public LinkedList<SystemEvent> modemSamples = null;
        public LinkedList<SystemEventReporter> modemEvents = null;
        public LinkedList<NetworkEvent> activityEvents = null;
        public LinkedList<WifiDetailsReporter> activityRecords = null;
        public boolean pendingFlag = false;
        public Integer sessionCount = null;
        public Integer nrLevel = null;
        public Integer wifiCount = null;
        public Integer rssi = null;
        public Integer ltePhysCellId = null;
        public String foregroundProcess = null;

        public Bucket() {

        }

        /**
         * Builds the reporter lists from the raw event lists, stamping each report with endTime
         * and, for every list except the call events, the periodic flag. Each reporter list is
         * replaced rather than appended to, and a null raw list leaves its reporter list
         * untouched.
         */
        public static void prepareReports(Bucket bucket, long endTime, boolean isPeriodic) {
            if (bucket.connectionEvents != null) {
                bucket.trafficEvents = new LinkedList<>();
                for (CallEvent event : bucket.connectionEvents) {
                    CallEventReport report = new CallEventReport(event, endTime);
                    bucket.trafficEvents.add(report);

                }
            }

            if (bucket.serviceEvents != null) {
                bucket.statusEvents = new LinkedList<>();
                for (PdpEvent event : bucket.serviceEvents) {
                    DataTechReporter report = new DataTechReporter(event, endTime, isPeriodic);
                    bucket.statusEvents.add(report);

                }
            }

            if (bucket.packetSamples != null) {
                bucket.packetEvents = new LinkedList<ServiceStateReporter>();
                for (ServiceEvent event : bucket.packetSamples) {
                    ServiceStateReporter report = new ServiceStateReporter(event, endTime, isPeriodic);
                    bucket.packetEvents.add(report);
                }
            }

            if (bucket.modemSamples != null) {
                bucket.modemEvents = new LinkedList<SystemEventReporter>();
                for (SystemEvent event : bucket.modemSamples) {
                    SystemEventReporter report = new SystemEventReporter(event, endTime, isPeriodic);
                    bucket.modemEvents.add(report);

                }
            }

            if (bucket.activityEvents != null) {
                bucket.activityRecords = new LinkedList<WifiDetailsReporter>();
                for (NetworkEvent event : bucket.activityEvents) {
                    WifiDetailsReporter report = new WifiDetailsReporter(event, endTime, isPeriodic);
                    bucket.activityRecords.add(report);

                }
            }

        }

        /**
         * Copy that gives the new bucket its own StableData and LocationFix, so originalBucket
         * must have both non-null. Overrides and every event and reporter list start as null
         * rather than being shared; startTime and endTime are not copied and stay null.
         */
        public Bucket(Bucket originalBucket) {
            this.stable = originalBucket.stable.copy();
            this.networkName = originalBucket.networkName;
            this.bytesTotal = originalBucket.bytesTotal;
            this.hasDownload = originalBucket.hasDownload;
            this.hasUpload = originalBucket.hasUpload;
            this.roaming = originalBucket.roaming;
            this.metered = originalBucket.metered;

            this.signalStrength = originalBucket.signalStrength;
            this.signalQuality = originalBucket.signalQuality;
            this.signalDb = originalBucket.signalDb;
            this.band = originalBucket.band;
            this.channel = originalBucket.channel;
            this.operatorCode = originalBucket.operatorCode;
            this.countryCode = originalBucket.countryCode;
            this.accuracyClass = originalBucket.accuracyClass;
            this.trafficClass = originalBucket.trafficClass;
            this.rsrq = originalBucket.rsrq;
            this.highWater = originalBucket.highWater;
            this.lowWater = originalBucket.lowWater;
            this.rsrp = originalBucket.rsrp;
            this.cellCount = originalBucket.cellCount;

            this.overrides = null;
            this.locationFix = new LocationFix(originalBucket.locationFix);

            this.downloadCount = originalBucket.downloadCount;
            this.uploadCount = originalBucket.uploadCount;
            this.downloadStreak = originalBucket.downloadStreak;
            this.uploadStreak = originalBucket.uploadStreak;
            this.downloadLevel = originalBucket.downloadLevel;
            this.uploadLevel = originalBucket.uploadLevel;
            this.downloadBytes = originalBucket.downloadBytes;
            this.uploadBytes = originalBucket.uploadBytes;
            this.packetsIn = originalBucket.packetsIn;
            this.packetsOut = originalBucket.packetsOut;
            this.lastRxBytes = originalBucket.lastRxBytes;
            this.lastTxBytes = originalBucket.lastTxBytes;
            this.sessionRx = originalBucket.sessionRx;
            this.sessionTx = originalBucket.sessionTx;
            this.signalLevel = originalBucket.signalLevel;
            this.cellularBytes = originalBucket.cellularBytes;

            this.connectionEvents = null;
            this.trafficEvents = null;
            this.serviceEvents = null;
            this.statusEvents = null;
            this.packetSamples = null;
            this.packetEvents = null;
            this.modemSamples = null;
            this.modemEvents = null;
            this.activityEvents = null;
            this.activityRecords = null;
            this.pendingFlag = originalBucket.pendingFlag;
            this.sessionCount = originalBucket.sessionCount;
            this.nrLevel = originalBucket.nrLevel;
            this.wifiCount = originalBucket.wifiCount;
            this.rssi = originalBucket.rssi;
            this.ltePhysCellId = originalBucket.ltePhysCellId;
            this.foregroundProcess = originalBucket.foregroundProcess;

            this.label = originalBucket.label;
        }

        /**
         * Returns a pooled bucket to the state of a new Bucket before rotateBucket reuses it:
         * counters drop to zero, optional values and event lists to null. startTime and endTime
         * are left as they were.
         */
        public void clear(){
            this.stable = null;
            this.networkName = null;
            this.bytesTotal = 0;
            this.hasDownload = false;
            this.hasUpload =  false;
            this.roaming = false;
            this.metered =  false;

            this.signalStrength = null;
            this.signalQuality =  null;
            this.signalDb =  null;
            this.band = null;
            this.channel = null;
            this.operatorCode = null;
            this.countryCode = null;
            this.accuracyClass = null;
            this.trafficClass = null;
            this.rsrq = null;
            this.highWater = null;
            this.lowWater = null;
            this.rsrp = null;
            this.cellCount = null;
            this.overrides = null;
            this.locationFix = null;
            this.downloadCount = 0;
            this.uploadCount = 0;
            this.downloadStreak = 0;
            this.uploadStreak = 0;
            this.downloadLevel = 0;
            this.uploadLevel = 0;
            this.downloadBytes = 0;
            this.uploadBytes = 0;
            this.packetsIn = 0;
            this.packetsOut = 0;
            this.lastRxBytes = 0;
            this.lastTxBytes = 0;
            this.sessionRx = 0;
            this.sessionTx = 0;
            this.signalLevel = null;
            this.cellularBytes = null;
            this.pendingFlag = false;
            this.sessionCount = null;
            this.nrLevel = null;
            this.wifiCount = null;
            this.rssi = null;
            this.ltePhysCellId = null;
            this.foregroundProcess = null;
            this.label = null;

            this.connectionEvents = null;
            this.trafficEvents = null;
            this.serviceEvents = null;
            this.statusEvents = null;
            this.packetSamples = null;
            this.packetEvents = null;
            this.modemSamples = null;
            this.modemEvents = null;
            this.activityEvents = null;
            this.activityRecords = null;
        }
    }

    /**
     * Rolling state kept across buckets. Each Integer list is a fixed-length window: setters
     * remove the head and then append, so the length stays at the 31 entries seeded in the
     * constructor. The flag arrays are two-slot windows whose fill counts are uploadRun (for
     * uploadFlags) and downloadRun (for downloadFlags).
     */
    public static class History {
        public LinkedList<Integer> rxHistory;
        public LinkedList<Integer> txHistory;
        public LinkedList<Integer> rsrpHistory;
        public LinkedList<Integer> rsrqHistory;
        public LinkedList<Integer> cellHistory;
        public LinkedList<Integer> wifiHistory;
        public LinkedList<Integer> modemHistory;
        public LinkedList<Integer> serviceHistory;
        public LinkedList<Integer> activityHistory;
        public LinkedList<Integer> sessionHistory;
        public long epoch;
        public String hostA;
        public String networkA;
        public String deviceA;
        public Boolean wifiEnabled;
        public String hostB;
        public String networkB;
        public String deviceB;
        public String carrierA;
        public String carrierB;
        public String cellA;
        public String cellB;
        public StringBuilder logBuilder;
        public LinkedList<Integer> sampleHistory;
        public int downloadRun;
        public int uploadRun;
        public boolean[] downloadFlags;
        public boolean[] uploadFlags;
        public int downloadCounter;
        public int uploadCounter;
        public int downloadStreak;
        public int uploadStreak;

        public History() {
            this.rxHistory = new LinkedList<>();
            this.txHistory = new LinkedList<>();
            this.rsrpHistory = new LinkedList<>();
            this.rsrqHistory = new LinkedList<>();
            this.cellHistory = new LinkedList<>();
            this.wifiHistory = new LinkedList<>();
            this.modemHistory = new LinkedList<>();
            this.serviceHistory = new LinkedList<>();
            this.activityHistory = new LinkedList<>();
            this.sessionHistory = new LinkedList<>();
            this.logBuilder = new StringBuilder();
            this.sampleHistory = new LinkedList<>();
            downloadRun = 0;
            uploadRun = 0;
            // Two-slot flag windows; the counters alongside track how many slots are filled and
            // how long the current above-threshold run is.
            downloadFlags = new boolean[2];
            uploadFlags = new boolean[2];
            downloadCounter = 0;
            uploadCounter = 0;
            downloadStreak = 0;
            uploadStreak = 0;

            // Seeds 31 entries per window, -140 for the rx, tx, rsrp and rsrq windows and 0 for
            // the rest, so the tracker's removeFirst calls always find a head to drop.
            for(int i = 0; i < 31; i++){
                this.rxHistory.add(-140);
                this.txHistory.add(-140);
                this.rsrpHistory.add(-140);
                this.rsrqHistory.add(-140);
                this.cellHistory.add(0);
                this.wifiHistory.add(0);
                this.modemHistory.add(0);
                this.serviceHistory.add(0);
                this.activityHistory.add(0);
                this.sessionHistory.add(0);
                this.sampleHistory.add(0);
            }
        }
    }

    /**
     * Input carrier for applySnapshot. Every field left null is skipped there, so a partial
     * snapshot updates only what it carries.
     */
    public static class Snapshot {
        public RadioTech radioType;

        public Integer dlLimit;
        public Integer ulLimit;
        public Integer signalLevel;
        public String deviceId;
        public String hostName;
        public Integer bandA;
        public Integer bandB;
        public Integer signalDbA;
        public Integer signalDbB;

        public Integer channelA;
        public Integer cellCountA;
        public Integer cellCountB;
        public String operatorA;
        public String operatorB;
        public Integer accuracyA;
        public Integer accuracyB;
        public Integer trafficA;
        public Integer trafficB;
        public Integer sessionA;
        public Integer sessionB;

        public Integer rsrpValue;
        public Long timestamp;
        public String rsrqValue;
        public String nrValue;
        public Integer wifiValue;
        public Integer wifiCount;
        public Integer cellValue;
        public Integer modemValue;
        public Integer serviceValue;
        public Integer activityValue;

        public Snapshot() {
            this.radioType = RadioTech.Unknown;
            this.dlLimit = null;
            this.ulLimit = null;
            this.signalLevel = null;
            this.deviceId = null;
            this.hostName = null;
            this.bandA = null;
            this.bandB = null;
            this.signalDbA = null;

            this.signalDbB = null;

            this.channelA = null;
            this.cellCountA = null;
            this.cellCountB = null;
            this.operatorA = null;
            this.operatorB = null;
            this.accuracyA = null;
            this.accuracyB = null;
            this.trafficA = null;
            this.trafficB = null;
            this.sessionA = null;
            this.sessionB = null;

            this.rsrpValue = null;
            this.timestamp = null;
            this.rsrqValue = null;
            this.nrValue = null;
            this.wifiValue = null;
            this.wifiCount = null;
            this.cellValue = null;
            this.modemValue = null;
            this.serviceValue = null;
            this.activityValue = null;
        }

        /**
         * The three reset methods clear disjoint groups of fields; none of them touches radioType
         * or channelA.
         */
        public void resetCore() {
            this.dlLimit = null;
            this.ulLimit = null;
            this.signalLevel = null;
            this.deviceId = null;
            this.hostName = null;
            this.bandA = null;
            this.bandB = null;
            this.signalDbA = null;
            this.signalDbB = null;
        }

        public void resetRates() {
            this.rsrpValue = null;
            this.timestamp = null;
            this.rsrqValue = null;
            this.nrValue = null;
            this.wifiValue = null;
            this.wifiCount = null;
            this.cellValue = null;
            this.modemValue = null;
            this.serviceValue = null;
            this.activityValue = null;
        }

        public void resetCounters() {
            this.cellCountA = null;
            this.cellCountB = null;
            this.operatorA = null;
            this.operatorB = null;
            this.accuracyA = null;
            this.accuracyB = null;
            this.trafficA = null;
            this.trafficB = null;
            this.sessionA = null;
            this.sessionB = null;
        }
    }

    public volatile History history;
    /**
     * current is replaced only in rotateBucket, which runs under the tracker's lock, and holds the
     * most recently closed bucket.
     */
    public volatile Bucket current;
    /**
     * The open bucket that setters write into; it is replaced on every rotateBucket call.
     */
    public Bucket bucket;
    /**
     * SampleAverager instances constructed with 3; recordTransfer feeds txWindow.
     */
    public SampleAverager rxWindow;
    public SampleAverager txWindow;
    /**
     * Pool of spare buckets that rotateBucket consults before allocating a new one.
     */
    public ObjectPool<Bucket> pendingSnapshots;
    /**
     * Last non-null id seen by setClientId, used to detect a change of id.
     */
    public String previousClientId;
    /**
     * True while bucket.stable is still the object shared with the previous bucket;
     * ensureStableDataCopy clears it when it makes the private copy.
     */
    public boolean dirty;
    public SdkCore defaultSettings;
    public final DeviceInfo deviceInfo = new DeviceInfo();
    public final SimInfo simInfo = new SimInfo();



    /**
     * Builds a starting bucket with empty StableData and LocationFix, then rotates once. That
     * rotation makes the starting bucket current and opens a fresh bucket that shares both
     * objects. The pool must exist and defaultSettings must be set by then, because rotateBucket
     * uses them.
     */
    public TrafficTracker() {
        this.dirty = true;
        this.rxWindow = new SampleAverager(3);
        this.txWindow = new SampleAverager(3);
        this.defaultSettings = SdkCore.instance;
        this.pendingSnapshots = new ObjectPool<>(10);


        bucket = new Bucket();
        bucket.stable = new StableData();
        bucket.locationFix = new LocationFix();
        history = new History();


        // With all event lists still null, prepareReports has nothing to convert here; the call
        // moves the starting bucket to current and opens the next one.
        rotateBucket(0, SdkCore.monitorActive);
    }

    public synchronized void setNetworkName(String value) {
        // An empty string is stored as null, so "" and null never count as a change against each
        // other.
        if (value != null && value.length() == 0) {
            value = null;
        }

        // Only an actual change triggers the copy-on-write, so repeating the same name leaves the
        // shared StableData in place.
        if (!equalsNullSafe(bucket.stable.networkName, value)) {
            ensureStableDataCopy();
            bucket.stable.networkName = value;
        }
    }

    /**
     * Records one sample in the uploadFlags window. The sample is above threshold when uploadBytes
     * divided by rate exceeds the configured download threshold divided by 8. A run of
     * above-threshold samples that ends before reaching two is erased retroactively; once two
     * arrive in a row, they stay marked. Nothing is recorded when there is no current client.
     */
    public final synchronized void updateDownloadHistory(long rate) {
        Client client = this.defaultSettings.repositories.clientService.getCurrentClient();
        if (client == null) {
            return;
        }
        Config config = this.defaultSettings.repositories.configService.getOrCreateConfig(client.getInstallId());

        int threshold = -1;
        // Off a mobile bearer the threshold stays -1, so every sample is recorded as below
        // threshold.
        if (this.defaultSettings.environment.connectivityMonitor.getActiveConnectionType() == BearerType.Mobile) {
            threshold = config.getActivityIpDownloadThreshold() / 8;
        }

        long averageUpload = 0;
        // A rate of zero or less leaves the average at 0, which avoids dividing by zero and also
        // counts as below threshold.
        if (rate > 0) {
            averageUpload = bucket.uploadBytes / rate;
        }

        // The flag window holds two entries; when full, the oldest is shifted out
        if (history.downloadStreak < 2) {
            // Example: a configured threshold of 8000 gives 1000, and uploadBytes 5000 with rate 2
            // gives 2500, so true is pushed and both streaks become 1.
            if (threshold > 0 && averageUpload > threshold) {
                if (history.uploadRun == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.uploadFlags[i - 1] = history.uploadFlags[i];
                    }
                    history.uploadFlags[history.uploadRun - 1] = true;
                } else {
                    history.uploadFlags[history.uploadRun] = true;
                    history.uploadRun++;
                }

                history.downloadStreak++;
                history.uploadStreak = history.downloadStreak;
            } else {
                // Clears the entries pushed during the unconfirmed run, counting back from the
                // newest. Continuing the example, a following low sample turns that true back to
                // false and then pushes false, leaving [false, false] with both streaks at 0.
                for (int i = 0; i < history.downloadStreak; i ++) {
                    history.uploadFlags[history.uploadRun - (i + 1)] = false;
                }

                if (history.uploadRun == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.uploadFlags[i - 1] = history.uploadFlags[i];
                    }
                    history.uploadFlags[history.uploadRun - 1] = false;
                } else {
                    history.uploadFlags[history.uploadRun] = false;
                    history.uploadRun++;
                }

                history.downloadStreak = 0;
                history.uploadStreak = 0;
            }
        } else {
            if (threshold > 0 && averageUpload > threshold) {
                if (history.uploadRun == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.uploadFlags[i - 1] = history.uploadFlags[i];
                    }
                    history.uploadFlags[history.uploadRun - 1] = true;
                } else {
                    history.uploadFlags[history.uploadRun] = true;
                    history.uploadRun++;
                }

                // A confirmed run keeps downloadStreak at its value and counts further samples in
                // uploadStreak, which takeDownloadFlags checks.
                history.uploadStreak++;
            } else {
                if (history.uploadRun == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.uploadFlags[i - 1] = history.uploadFlags[i];
                    }
                    history.uploadFlags[history.uploadRun - 1] = false;
                } else {
                    history.uploadFlags[history.uploadRun] = false;
                    history.uploadRun++;
                }

                // Ending a confirmed run resets only downloadStreak. uploadStreak keeps its count
                // until takeDownloadFlags resets it, and flags already pushed stay true.
                history.downloadStreak = 0;
            }
        }
    }

    /**
     * Mirror of updateDownloadHistory for the downloadFlags window. It divides downloadBytes by
     * rate, compares the result against the configured upload threshold divided by 8, and tracks
     * runs in downloadCounter and uploadCounter instead of the two streak fields.
     */
    public final synchronized void updateUploadHistory(long rate) {
        Client client = this.defaultSettings.repositories.clientService.getCurrentClient();
        if (client == null) {
            return;
        }
        Config config = this.defaultSettings.repositories.configService.getOrCreateConfig(client.getInstallId());

        int threshold = -1;
        if (this.defaultSettings.environment.connectivityMonitor.getActiveConnectionType() == BearerType.Mobile) {
            threshold = config.getActivityIpUploadThreshold() / 8;
        }

        long averageDownload = 0;
        if (rate > 0) {
            averageDownload = bucket.downloadBytes / rate;
        }

        // The flag window holds two entries; when full, the oldest is shifted out
        if (history.downloadCounter < 2) {
            if (threshold > 0 && averageDownload > threshold) {
                if (history.downloadRun == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.downloadFlags[i - 1] = history.downloadFlags[i];
                    }
                    history.downloadFlags[history.downloadRun - 1] = true;
                } else {
                    history.downloadFlags[history.downloadRun] = true;
                    history.downloadRun++;
                }

                history.downloadCounter++;
                history.uploadCounter = history.downloadCounter;
            } else {
                // Erases the tentative run's true entries before recording this below-threshold
                // sample.
                for (int i = 0; i < history.downloadCounter; i ++) {
                    history.downloadFlags[history.downloadRun - (i + 1)] = false;
                }

                if (history.downloadRun == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.downloadFlags[i - 1] = history.downloadFlags[i];
                    }
                    history.downloadFlags[history.downloadRun - 1] = false;
                } else {
                    history.downloadFlags[history.downloadRun] = false;
                    history.downloadRun++;
                }

                history.downloadCounter = 0;
                history.uploadCounter = 0;
            }
        } else {
            if (threshold > 0 && averageDownload > threshold) {
                if (history.downloadRun == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.downloadFlags[i - 1] = history.downloadFlags[i];
                    }
                    history.downloadFlags[history.downloadRun - 1] = true;
                } else {
                    history.downloadFlags[history.downloadRun] = true;
                    history.downloadRun++;
                }

                history.uploadCounter++;
            } else {
                if (history.downloadRun == 2) {
                    for (int i = 1; i < 2; i++) {
                        history.downloadFlags[i - 1] = history.downloadFlags[i];
                    }
                    history.downloadFlags[history.downloadRun - 1] = false;
                } else {
                    history.downloadFlags[history.downloadRun] = false;
                    history.downloadRun++;
                }

                history.downloadCounter = 0;
            }
        }
    }

    /**
     * Outside the frozen state the value goes to stable.band, which is copied first if it is still
     * shared. When frozen it is kept in overrides.signalQuality, which relies on rotateBucket
     * having created the Overrides.
     */
    public synchronized void setSignalLevel(Integer value) {
        if (!isFrozen()) {
            if (!equalsNullSafe(bucket.stable.band, value)) {
                ensureStableDataCopy();
                bucket.stable.band = value;
            }
        } else {
            bucket.overrides.signalQuality = value;
        }
    }

    /**
     * Same copy-on-write pattern, writing radioType into StableData or, when frozen, into the
     * overrides.
     */
    public synchronized void setRadioType(RadioTech value) {
        if (!isFrozen()) {
            if (!equalsNullSafe(bucket.stable.radioType, value)) {
                ensureStableDataCopy();
                bucket.stable.radioType = value;
            }
        } else {
            bucket.overrides.radioType = value;
        }
    }

    /**
     * Writes bucket.band and appends to the txHistory window, dropping its oldest entry so the
     * window keeps its length. While frozen it only sets overrides.channel, and the window does
     * not advance.
     */
    public synchronized void setSignalStrength(Integer requested) {
        if (!isFrozen()) {
            bucket.band = requested;
            history.txHistory.removeFirst();
            history.txHistory.add(requested);
        } else {
            bucket.overrides.channel = requested;
        }
    }

    /**
     * Writes bucket.accuracyClass and advances the rsrqHistory window; while frozen the value goes
     * to overrides.cellCount instead.
     */
    public synchronized void setSignalQuality(Integer requested) {
        if (!isFrozen()) {
            bucket.accuracyClass = requested;
            history.rsrqHistory.removeFirst();
            history.rsrqHistory.add(requested);
        } else {
            bucket.overrides.cellCount = requested;
        }
    }

    /**
     * Writes bucket.trafficClass, or overrides.operatorCode while frozen; no history window is
     * involved.
     */
    public synchronized void setBand(Integer requested) {
        if (!isFrozen()) {
            bucket.trafficClass = requested;
        } else {
            bucket.overrides.operatorCode = requested;
        }
    }

    /**
     * Stores the value in bucket.rsrq when not frozen.
     */
    public synchronized void setChannel(Integer requested) {
        if (!isFrozen()) {
            bucket.rsrq = requested;
        } else {
            Objects.requireNonNull(bucket.overrides);
        }
    }

    /**
     * Writes bucket.signalStrength and advances rxHistory; frozen values go to overrides.band.
     */
    public synchronized void setSignalDb(Integer requested) {
        if (!isFrozen()) {
            bucket.signalStrength = requested;
            history.rxHistory.removeFirst();
            history.rxHistory.add(requested);
        } else {
            bucket.overrides.band = requested;
        }
    }

    /**
     * Applies even when frozen: StableData.clientKey changes regardless of the lock, through the
     * usual copy-on-write.
     */
    public synchronized void setOperatorCode(Integer requested) {
        if (!equalsNullSafe(bucket.stable.clientKey, requested)) {
            ensureStableDataCopy();
            bucket.stable.clientKey = requested;
        }
    }

    /**
     * Writes StableData.cellDensity with copy-on-write, independent of the frozen state.
     */
    public synchronized void setCountryCode(Integer requested) {
        if (!equalsNullSafe(bucket.stable.cellDensity, requested)) {
            ensureStableDataCopy();
            bucket.stable.cellDensity = requested;
        }
    }

    /**
     * Writes StableData.deviceId with copy-on-write, independent of the frozen state.
     */
    public synchronized void setOperatorName(String requested) {
        if (!equalsNullSafe(bucket.stable.deviceId, requested)) {
            ensureStableDataCopy();
            bucket.stable.deviceId = requested;
        }
    }

    /**
     * Stored on History rather than on the bucket, so it survives rotations.
     */
    public synchronized void setSampleInterval(long period) {
        this.history.epoch = period;
    }

    /**
     * Closes the open bucket and opens the next, and the order matters. current is assigned and
     * its reports built before a replacement is taken from the pool. The identity check then
     * guards against the pool handing back the bucket that just became current, which clear would
     * otherwise wipe.
     */
    public final synchronized void rotateBucket(long ts, boolean isPeriodic) {
        current = bucket;

        Bucket.prepareReports(current, ts, isPeriodic);


        bucket = pendingSnapshots.acquire();

        if(bucket == current){
            bucket = null;
        }

        if(bucket != null) {
            // A reused bucket is cleared; a null from the pool, or the discarded alias, leads to a
            // fresh Bucket.
            bucket.clear();
        } else {
            bucket = new Bucket();
        }


        // The new bucket shares the closed bucket's StableData by reference. With dirty set below,
        // its first StableData change makes a private copy, leaving current's values intact. If
        // the closed bucket had none, only a log line is written and the new bucket's stable stays
        // null.
        if(current.stable != null) {
            bucket.stable = current.stable;
        }else{
            defaultSettings.logManager.defaultTarget.log("StableData was null for the last bucket");
        }

        dirty = true;
        // The location fix is shared by reference and, unlike StableData, has no copy-on-write.
        bucket.locationFix = current.locationFix;

        // isFrozen now reads the new bucket's inherited StableData, so a locked state carries over
        // and the bucket gets an empty Overrides to collect diverted values.
        if (isFrozen()) {
            bucket.overrides = new Overrides();
        }
    }

    /**
     * Only a positive size closes the interval. The size is stored as bytesTotal, the bucket is
     * rotated with slice as the report end time and counterReset as the periodic flag, and the
     * cache subscriber is then notified asynchronously. A size of zero or less does nothing.
     */
    public synchronized void flushBucket(long size, long slice, boolean counterReset) {
        if (size > 0) {
            bucket.bytesTotal = size;

            rotateBucket(slice, counterReset);

            CacheSubscriber subscriber = defaultSettings.subscribers.cacheSubscriber;

            // Submission happens under the subscriber's lock and after the rotation, so current
            // already holds the closed bucket when the notifier is queued.
            synchronized (subscriber.lock) {
                Subscriber.executor.execute(subscriber.new ResultNotifier(subscriber.status.ticker.current));
            }
        }
    }

    /**
     * Adds into int counters, which wrap on overflow; each new or cleared bucket starts them from
     * zero.
     */
    public synchronized void addTrafficCounts(int in, int out) {
        bucket.packetsIn = bucket.packetsIn + in;
        bucket.packetsOut = bucket.packetsOut + out;
    }

    /**
     * The list is created on first use, so a bucket without events keeps null and prepareReports
     * skips it.
     */
    public synchronized void addEvents( LinkedList<NetworkEvent> events) {
        if (bucket.activityEvents == null) {
            bucket.activityEvents = new LinkedList<NetworkEvent>();
        }

        bucket.activityEvents.addAll(events);
    }

    /**
     * A null list is ignored; otherwise the samples are appended to the open bucket's lazily
     * created list.
     */
    public synchronized void addSamples( LinkedList<SystemEvent> samples) {
        if (samples == null) {
            return;
        }

        if (bucket.modemSamples == null) {
            bucket.modemSamples = new LinkedList<SystemEvent>();
        }

        bucket.modemSamples.addAll(samples);
    }

    /**
     * Same lazy-list pattern, for packetSamples.
     */
    public synchronized void addRecords( LinkedList<ServiceEvent> records) {
        if (records == null) {
            return;
        }

        if (bucket.packetSamples == null) {
            bucket.packetSamples = new LinkedList<ServiceEvent>();
        }

        bucket.packetSamples.addAll(records);
    }

    /**
     * Copy-on-write step for StableData. It is not synchronized itself; its callers in this class
     * all hold the tracker lock. Only the first call after a rotation copies, and later calls see
     * dirty as false and edit the private copy. Example: after rotateBucket, current and bucket
     * share S; setRadioType then gives bucket a copy S2 and changes it, while current keeps S.
     */
    public final void ensureStableDataCopy() {
        if (dirty) {
            dirty = false;
            bucket.stable = bucket.stable.copy();
        }
    }

    /**
     * Null-safe equality with the same result as Objects.equals.
     */
    public final boolean equalsNullSafe(Object a, Object b) {
        if (a == null && b == null)
            return true;

        if (a == null || b == null)
            return false;

        return a.equals(b);
    }

    /**
     * Drains the uploadFlags window filled by updateDownloadHistory. A true newest entry is
     * cleared in the returned copy and uploadStreak reduced by one; if the streak is then below
     * two, the whole result is cleared. Example: [true, true] with uploadStreak 3 returns [true,
     * false], while with uploadStreak 2 it returns [false, false]. An empty window returns a
     * single false.
     */
    public synchronized boolean[] takeDownloadFlags() {
        boolean[] source;
        boolean current = false;
        if (history.uploadRun > 0) {
            source = new boolean[history.uploadRun];

            for (int i = 0; i < history.uploadRun; i++) {
                source[i] = history.uploadFlags[i];
            }

            if (source[history.uploadRun - 1]) {
                source[history.uploadRun - 1] = false;
                history.uploadStreak--;
            }

            if (history.uploadStreak < 2) {
                for (int i = 0; i < history.uploadRun; i++) {
                    source[i] = false;
                }
            }

            // Resetting the fill count empties the window; the array keeps its old values, which
            // later pushes overwrite from index 0.
            history.uploadRun = 0;
        } else {
            source = new boolean[]{current};
        }

        // Both run counters reset on every call, so the next update starts a new tentative run.
        history.downloadStreak = 0;
        history.uploadStreak = 0;
        return source;
    }

    /**
     * Counterpart for the downloadFlags window, using uploadCounter as the run length and
     * resetting downloadRun, downloadCounter and uploadCounter.
     */
    public synchronized boolean[] takeUploadFlags() {
        boolean[] source;
        boolean current = false;
        if (history.downloadRun > 0) {
            source = new boolean[history.downloadRun];

            for (int i = 0; i < history.downloadRun; i++) {
                source[i] = history.downloadFlags[i];
            }

            if (source[history.downloadRun - 1]) {
                source[history.downloadRun - 1] = false;
                history.uploadCounter--;
            }

            if (history.uploadCounter < 2) {
                for (int i = 0; i < history.downloadRun; i++) {
                    source[i] = false;
                }
            }

            history.downloadRun = 0;
        } else {
            source = new boolean[]{current};
        }

        history.downloadCounter = 0;
        history.uploadCounter = 0;
        return source;
    }

    public synchronized boolean isInitialized(){
        // True only when the closed bucket exists, has StableData, is locked and carries an
        // Overrides object.
        return current != null && current.stable !=null && current.stable.locked && current.overrides != null;
    }

    public synchronized boolean isFrozen(){
        // Reads the lock flag of the open bucket's StableData; a missing bucket or StableData
        // counts as not frozen.
        if(bucket == null || bucket.stable ==null){
            return false;
        }
        return bucket.stable.locked;
    }

    /**
     * Overwrites, rather than accumulates, the open bucket's last transmit and receive byte
     * values.
     */
    public synchronized void setPeriod(long txAmount, long rxAmount) {
        bucket.lastTxBytes = txAmount;
        bucket.lastRxBytes = rxAmount;
    }

    /**
     * Routes a Snapshot's non-null fields to the setters or straight into bucket fields; null
     * fields are skipped, so they never clear existing values. The nested synchronized blocks and
     * setter calls re-enter the same monitor, which Java allows. Fields written directly bypass
     * the frozen check that the setters apply.
     */
    public void applySnapshot(Snapshot input) {
        synchronized (this) {
            if (input.signalDbA != null) {
                this.setSignalDb(input.signalDbA);
            }

            if (input.bandB != null) {
                synchronized (this) {

                    this.bucket.signalQuality = input.bandB;
                }
            }

            if (input.dlLimit != null) {
                synchronized (this) {

                    this.bucket.signalDb = input.dlLimit;
                }
            }

            if (input.trafficB != null) {
                this.setSignalStrength(input.trafficB);
            }

            if (input.sessionA != null) {
                synchronized (this) {

                    this.bucket.operatorCode = input.sessionA;
                }
            }

            if (input.accuracyA != null) {
                this.setSignalLevel(input.accuracyA);
            }

            if (input.accuracyB != null) {
                synchronized (this) {

                    this.bucket.countryCode = input.accuracyB;
                }
            }

            if (input.cellValue != null) {
                this.setSignalQuality(input.cellValue);
            }

            if (input.modemValue != null) {
                this.setBand(input.modemValue);
            }

            if (input.activityValue != null) {
                this.setChannel(input.activityValue);
            }

            if (input.wifiCount != null) {
                this.setHighWater(input.wifiCount);
            }

            if (input.serviceValue != null) {
                this.setLowWater(input.serviceValue);
            }

            if (input.timestamp != null) {
                synchronized (this) {

                    this.bucket.rsrp = input.timestamp;
                }
            }

            // The radio type is applied first. For 4G, 3G and 2G, four radio-specific inputs then
            // feed setTechnologyId, setCellCount, setRsrp and setRsrq; any other radio type sets
            // only the radio type.
            if (input.radioType != null) {
                this.setRadioType(input.radioType);

                RadioTech value = input.radioType;
                if (value == RadioTech._4g) {
                    if (input.rsrpValue != null) {
                        this.setTechnologyId(input.rsrpValue);
                    }

                    if (input.wifiValue != null) {
                        this.setCellCount(input.wifiValue);
                    }

                    if (input.nrValue != null) {
                        // String inputs go through Integer.parseInt, so a non-numeric value throws
                        // NumberFormatException after the earlier fields have already been
                        // applied. Example: an nrValue of "-95" sets StableData.signalStrength to
                        // -95.
                        this.setRsrp(Integer.parseInt(input.nrValue));
                    }

                    if (input.rsrqValue != null) {
                        this.setRsrq(Integer.parseInt(input.rsrqValue));
                    }
                } else if (value == RadioTech._3g) {
                    // 3G takes the same four targets from cellCountA, cellCountB, operatorB and
                    // operatorA.
                    if (input.cellCountA != null) {
                        this.setTechnologyId(input.cellCountA);
                    }

                    if (input.cellCountB != null) {
                        this.setCellCount(input.cellCountB);
                    }

                    if (input.operatorB != null) {
                        this.setRsrp(Integer.parseInt(input.operatorB));
                    }

                    if (input.operatorA != null) {
                        this.setRsrq(Integer.parseInt(input.operatorA));
                    }
                } else if (value == RadioTech._2g) {
                    // 2G takes them from ulLimit, signalLevel, hostName and deviceId.
                    if (input.ulLimit != null) {
                        this.setTechnologyId(input.ulLimit);
                    }

                    if (input.signalLevel != null) {
                        this.setCellCount(input.signalLevel);
                    }

                    if (input.hostName != null) {
                        this.setRsrp(Integer.parseInt(input.hostName));
                    }

                    if (input.deviceId != null) {
                        this.setRsrq(Integer.parseInt(input.deviceId));
                    }
                }
            }
        }
    }

    public synchronized void setTechnologyId(Integer requestedId) {
        // Zero and negative ids are stored as null, so 0 or -1 clears the value while 42 is kept.
        // When frozen, the normalized value goes to overrides.signalLevel.
        if (requestedId != null && requestedId <= 0) {
            requestedId = null;
        }

        if (!isFrozen()) {
            if (!equalsNullSafe(bucket.stable.technologyId, requestedId)) {
                ensureStableDataCopy();
                bucket.stable.technologyId = requestedId;
            }
        } else {
            bucket.overrides.signalLevel = requestedId;
        }
    }

    public synchronized void setBearerType(BearerType bearer) {
        // A null bearer is ignored. Unlike most setters, this one copies StableData even when the
        // value is unchanged and does not check the frozen state.
        if(bearer != null) {
            ensureStableDataCopy();
            bucket.stable.connectionType = bearer;
        }
    }

    public synchronized void setSessionCount(Integer count){
        // A plain field write into bucket.wifiCount, without the frozen check.
        bucket.wifiCount = count;
    }

    /**
     * Copy-on-write into StableData.accuracyClass, which recordTransfer later uses to pick its
     * size bound; frozen values go to overrides.accuracyClass.
     */
    public synchronized void setAccuracyClass(DataTechnology technology) {
        if (!isFrozen()) {
            if (!equalsNullSafe(bucket.stable.accuracyClass, technology)) {
                ensureStableDataCopy();
                bucket.stable.accuracyClass = technology;
            }
        } else {
            bucket.overrides.accuracyClass = technology;
        }
    }

    /**
     * Same pattern for trafficClass, with frozen values kept in overrides.trafficClass.
     */
    public synchronized void setTrafficClass(DataTechnology technology) {
        if (!isFrozen()) {
            if (!equalsNullSafe(bucket.stable.trafficClass, technology)) {
                ensureStableDataCopy();
                bucket.stable.trafficClass = technology;
            }
        } else {
            bucket.overrides.trafficClass = technology;
        }
    }

    public synchronized void setHostName(String value) {
        // Kept on History, so it survives bucket rotation.
        this.history.hostA = value;
    }

    public synchronized void setDeviceId(String value) {
        // Stores into history.networkB, which is likewise kept outside the buckets.
        this.history.networkB = value;
    }

    /**
     * Writes bucket.networkName and tracks the last non-null id. A change from one non-null id to
     * another clears the client service's cachedUserId under that service's monitor. The first
     * non-null id is only remembered, and a null id never changes previousClientId. Example: a
     * previous "a" and a new "b" clear the cache and remember "b".
     */
    public synchronized void setClientId(String userId) {
        bucket.networkName = userId;

        if (previousClientId != null && userId != null && !previousClientId.equals(userId)) {
            ClientService userService = defaultSettings.repositories.clientService;
            synchronized (userService) {
                userService.cachedUserId = null;
            }

            previousClientId = userId;
        }

        if (previousClientId == null && userId != null) {
            previousClientId = userId;
        }
    }

    /**
     * Copy-on-write into StableData.signalQuality, or into overrides.signalStrength when frozen.
     */
    public synchronized void setCellCount(Integer requestedCellCount) {
        if (!isFrozen()) {
            if (!equalsNullSafe(bucket.stable.signalQuality, requestedCellCount)) {
                ensureStableDataCopy();
                bucket.stable.signalQuality = requestedCellCount;
            }
        } else {
            bucket.overrides.signalStrength = requestedCellCount;
        }
    }

    /**
     * Writes bucket.highWater outside the frozen state.
     */
    public synchronized void setHighWater(Integer value) {
        if (!isFrozen()) {
            bucket.highWater = value;
        } else {
            Objects.requireNonNull(bucket.overrides);
        }
    }

    /**
     * Writes bucket.lowWater outside the frozen state.
     */
    public synchronized void setLowWater(Integer value) {
        if (!isFrozen()) {
            bucket.lowWater = value;
        } else {
            Objects.requireNonNull(bucket.overrides);
        }
    }

    /**
     * Writes StableData.signalLevel with copy-on-write, whether or not the bucket is frozen.
     */
    public synchronized void setRsrq(Integer requestedRsrq) {
        if (!equalsNullSafe(bucket.stable.signalLevel, requestedRsrq)) {
            ensureStableDataCopy();
            bucket.stable.signalLevel = requestedRsrq;
        }
    }

    /**
     * Writes StableData.signalStrength under the same rules as setRsrq.
     */
    public synchronized void setRsrp(Integer requestedRsrp) {
        if (!equalsNullSafe(bucket.stable.signalStrength, requestedRsrp)) {
            ensureStableDataCopy();
            bucket.stable.signalStrength = requestedRsrp;
        }
    }

    /**
     * Only a positive slice is processed, which also keeps the divisions by slice from dividing by
     * zero. It stores size as uploadBytes and feeds the tx averager, bounded by data technology.
     * It then advances two history windows: the raw rate size*8/slice and the averager's result
     * scaled the same way.
     */
    public synchronized void recordTransfer(long size, long slice) {
        long maxSizeBytes = 0;
        if (slice > 0) {
            bucket.uploadBytes = size;
            int averageThroughputBytes;
            // Without a known accuracyClass, no bound is applied and every size is fed to the
            // averager.
            if (bucket.stable.accuracyClass != null) {
                // Upper size bound per data technology; larger transfers are sampled as zero
                switch (bucket.stable.accuracyClass.ordinal()) {
                    // Ordinals with no case leave the bound at 0, so any positive size is treated
                    // as oversized.
                    case 0:
                        maxSizeBytes = 21_625L;
                        break;
                    case 1:
                    case 12:
                        maxSizeBytes = 36_250L;
                        break;
                    case 2:
                        maxSizeBytes = 48_000L;
                        break;
                    case 3:
                    case 4:
                        maxSizeBytes = 1_800_000L;
                        break;
                    case 5:
                    case 7:
                    case 13:
                        maxSizeBytes = 5_250_000L;
                        break;
                    case 6:
                    case 10:
                        maxSizeBytes = Long.MAX_VALUE;
                        break;
                    case 8:
                        maxSizeBytes = 22_500_000L;
                        break;
                    default:
                        break;
                 }
                // A size equal to the bound is still accepted. Example: ordinal 2 with size 60_000
                // exceeds 48_000, so cellularBytes becomes null and the averager receives 0 for
                // this slice.
                if (size > maxSizeBytes) {
                    bucket.cellularBytes = null;
                    txWindow.addSample(bucket.stable.radioType, (int) slice, 0);
                } else {
                    // slice and size are narrowed to int for the averager, which truncates values
                    // beyond the int range.
                    bucket.cellularBytes = txWindow.addSample(bucket.stable.radioType, (int) slice, (int) size);
                }
            } else{
                bucket.cellularBytes = txWindow.addSample(bucket.stable.radioType, (int) slice, (int) size);
            }

            // Example: size 125_000 over slice 1_000 gives 1_000, and this rate goes into
            // downloadCount and the cellHistory window.
            int cellRateMbps = (int) (size * 8 / slice);
            bucket.downloadCount = cellRateMbps;

            history.cellHistory.removeFirst();
            history.cellHistory.add(cellRateMbps);

            // When the sample was oversized, 0 is pushed to modemHistory, so the window still
            // advances once per call.
            averageThroughputBytes = 0;
            if (bucket.cellularBytes != null) {
                averageThroughputBytes = (int) (bucket.cellularBytes * 8 / slice);
            }

            history.modemHistory.removeFirst();
            history.modemHistory.add(averageThroughputBytes);


        }
    }

    public synchronized void setServiceState(ServiceStatus newStatus){
        // Stores the status in StableData.source with copy-on-write, regardless of the frozen
        // state and even when unchanged.
        ensureStableDataCopy();
        bucket.stable.source = newStatus;
    }

}
