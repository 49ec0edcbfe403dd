package app.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.call.model.BearerType;
import app.call.model.DataTechnology;
import app.call.model.RadioTech;
import app.call.model.RadioType;
import app.call.model.ServiceStatus;
import app.call.model.SimState;
import app.core.Preferences;
import app.core.SdkCore;
import app.device.ConfigProvider;
import app.events.NetworkEvent;
import app.events.NetworkEventType;
import app.events.ServiceEvent;
import app.events.ServiceEventType;
import app.events.SystemEvent;
import app.location.LocationSource;
import app.traffic.stats.TrafficTracker;
import ril.RilServiceConnector;
import telephony.service.ServiceStateHandler;
import telephony.service.standard.StandardServiceStateHandler;
import telephony.signal.SignalStrengthReader;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks radio, service and SIM state from telephony listeners and a polling task, and publishes
 * the readings to app.ticker. Most state changes lock this monitor; the signal listener also locks
 * itself.
 */
public class RadioStateMonitor {
    // Network codes (MCC -> MNC) that are not reported as a real operator.
    public static final HashMap<Integer, Integer> exemptions = new HashMap<Integer, Integer>() {{
        put(123, 1);
        put(0, 0);
    }};

    public SdkCore app;
    public RadioTech radioTech;
    public ScheduledFuture<?> pollTask;
    public long lastPollTime;
    public SignalStrengthListener signalListener;
    public ServiceStateListener serviceListener;

    public ServiceStatus serviceStatus;
    public Boolean tetheringEnabled;
    public Boolean dataEnabled;
    public Boolean roamingAttached;
    public Boolean dataRoaming;
    public Boolean vpnActive;

    /**
     * Written by service state callbacks and read by updateState.
     */
    public volatile boolean monitoringEnabled;

    public ConfigProvider config;

    public ScheduledExecutorService pollExecutor;
    public TelephonyManager telephony;
    public TrafficTracker.Snapshot signalData;
    public Timer phoneResetTimer;
    /**
     * Bound to the Looper of the thread that constructs this monitor, so posted restarts run on
     * that thread.
     */
    public final Handler mainHandler = new Handler();
    public RilServiceConnector rilConnector;

    /**
     * Must run on a thread with a Looper, since mainHandler is created with new Handler(). Only
     * the service listener is registered here; the signal listener is created but receives nothing
     * until registerSignalListener.
     */
    public RadioStateMonitor() {
        monitoringEnabled = true;

        signalData = new TrafficTracker.Snapshot();
        serviceStatus = ServiceStatus.InService;
        dataEnabled = null;
        tetheringEnabled = null;
        roamingAttached = null;
        dataRoaming = null;
        vpnActive = null;

        config = new ConfigProvider();
        radioTech = RadioTech.Unknown;
        pollTask = null;

        lastPollTime = 0;
        app = SdkCore.instance;

        rilConnector = new RilServiceConnector(app.context);

        telephony = (TelephonyManager) app.context.getSystemService(Context.TELEPHONY_SERVICE);

        signalListener = new SignalStrengthListener();
        serviceListener = new ServiceStateListener();

        app.environment.connectivityMonitor.refresh();

        pollExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                return new Thread(runnable);
            }
        });

        registerServiceListener();
    }

    /**
     * True when the pair matches an entry in exemptions or when either code is zero. Example:
     * (310, 0) is exempt through the zero rule alone.
     */
    public final boolean isExemptOperator(final int mcc, final int mnc) {
        Iterator<Integer> iter = exemptions.keySet().iterator();
        while (iter.hasNext()) {
            final Integer testMcc = iter.next();
            final Integer testMnc = exemptions.get(testMcc);

            // mcc and mnc are boxed for equals, so this compares values, not references.
            if ((testMcc.equals(mcc)) && (testMnc.equals(mnc))) {
                return true;
            }
        }

        if ((mcc == 0) || (mnc == 0)) {
            return true;
        }

        return false;
    }

    /**
     * Receives signal callbacks and keeps the latest levels. The handlers and publishCellData lock
     * this listener, so a publish never runs while a callback is halfway through. signalData
     * belongs to the monitor and survives a listener restart; these level fields start over at
     * null.
     */
    public class SignalStrengthListener extends PhoneStateListener {
        public SignalStrengthReader filter;
        /**
         * Starts at 60000 ms and is doubled by smoothLevels up to 7200000 ms. A new listener
         * starts again at 60000.
         */
        public int scanIntervalMs = 60000;
        public long lastScanTime;
        public Integer level;
        public Integer levelType;
        public Integer gsmLevel;
        public Integer primaryLevel;
        public Integer secondaryLevel;
        public Integer signalA;
        public Integer signalB;
        public Integer signalC;
        public Integer signalD;
        public Integer signalE;

        public Integer previousLevel;
        public Integer previousPrimary = null;
        public Integer previousSecondary = null;

        /**
         * Integer.MAX_VALUE is the platform's marker for an unavailable value. It becomes null so
         * it is never clamped or published as a reading.
         */
        public Integer valueOrNull(final int raw) {
            if (raw == Integer.MAX_VALUE) {
                return null;
            }

            return raw;
        }

        /**
         * Returns rsrp, rsrq, rssnr, cqi and signal strength in that order; any entry may be null.
         * Each getter result goes with a config key to filter.readIntField. Afterwards -1 and
         * Integer.MAX_VALUE count as missing.
         */
        public final Integer[] readLteValues(final SignalStrength signalStrength) {
            Integer rsrpAPI23 = null;
            // Reflection lets this run where the getter does not exist; any failure leaves the
            // value null.
            try {
                Class input = signalStrength.getClass();
                Method readMethod = input.getMethod("getLteDbm");

                rsrpAPI23 = (Integer) readMethod.invoke(signalStrength);
            } catch (Exception e) {
                // No API level support.
            }

            Integer rsrp = filter.readIntField(rsrpAPI23, signalStrength, config.lookup("lrp"));

            if ((rsrp == null) || (rsrp.equals(-1)) || (rsrp.equals(Integer.MAX_VALUE))) {
                // The tertiary method is tried only when the first two sources give nothing
                // usable.
                if (filter.hasTertiaryField) {
                    rsrp = filter.readIntMethod(signalStrength, SignalStrengthReader.tertiaryFieldName);

                    if ((rsrp == null) || (rsrp.equals(-1)) || (rsrp.equals(Integer.MAX_VALUE))) {
                        rsrp = null;
                    }
                } else {
                    rsrp = null;
                }
            }

            // Positive readings are negated, then clamped to -140..-44. Example: 95 becomes -95,
            // -150 becomes -140.
            if (rsrp != null) {
                if (rsrp > 0) {
                    rsrp = rsrp * -1;
                }

                if (rsrp < -140) {
                    rsrp = -140;
                } else if (rsrp > -44) {
                    rsrp = -44;
                }
            }

            Integer rsrqAPI29 = null;
            try {
                Class input = signalStrength.getClass();
                Method readMethod = input.getMethod("getLteRsrq");

                rsrqAPI29 = (Integer) readMethod.invoke(signalStrength);
                if (rsrqAPI29 != null) {
                    // Only 3 to 20 is accepted and negated, so 11 becomes -11. Anything else,
                    // including an already negative -11, becomes -1.
                    if ((rsrqAPI29 < 3) || (rsrqAPI29 > 20)) {
                        rsrqAPI29 = -1;
                    } else {
                        rsrqAPI29 = -rsrqAPI29;
                    }
                }
            } catch (Exception e) {
                rsrqAPI29 = null;
            }

            Integer rsrq = filter.readIntField(rsrqAPI29, signalStrength, config.lookup("lrq"));

            if ((rsrq == null) || (rsrq.equals(-1)) || (rsrq.equals(Integer.MAX_VALUE))) {
                rsrq = null;
            } else {
                // Positives are negated, then clamped to -30..0. Example: 35 becomes -35, then
                // -30.
                if (rsrq > 0) {
                    rsrq = -rsrq;
                }

                if (rsrq < -30) {
                    rsrq = -30;
                } else if (rsrq > 0) {
                    rsrq = 0;
                }
            }

            Integer rssnrAPI21 = null;
            try {
                Class input = signalStrength.getClass();
                Method readMethod = input.getMethod("getLteRssnr");

                rssnrAPI21 = (Integer) readMethod.invoke(signalStrength);
            } catch (Exception e) {
                // No API level support.
            }
            Integer rssnr = filter.readIntField(rssnrAPI21, signalStrength, config.lookup("lrr"));

            if ((rssnr == null) || (rssnr.equals(-1)) || (rssnr.equals(Integer.MAX_VALUE))) {
                rssnr = null;
            } else {
                // Divides by 10 and truncates toward zero. Example: 125 becomes 12, -15 becomes
                // -1.
                rssnr = (int) (rssnr / 10f);
            }

            Integer cqiAPI25 = null;
            try {
                Class input = signalStrength.getClass();
                Method readMethod = input.getMethod("getLteCqi");

                cqiAPI25 = (Integer) readMethod.invoke(signalStrength);
            } catch (Exception e) {
                // No API level support.
            }
            Integer cqi = filter.readIntField(cqiAPI25, signalStrength, config.lookup("lci"));

            if ((cqi == null) || (cqi.equals(-1)) || (cqi.equals(Integer.MAX_VALUE))) {
                cqi = null;
            } else if (cqi < 1) {
                cqi = 1;
            } else if (cqi > 15) {
                cqi = 15;
            }

            Integer signalStrengthAPI23 = null;
            try {
                Class input = signalStrength.getClass();
                Method readMethod = input.getMethod("getLteSignalStrength");

                signalStrengthAPI23 = (Integer) readMethod.invoke(signalStrength);
            } catch (Exception e) {
                // No API level support.
            }

            Integer signalStrengthApi = filter.readIntField(signalStrengthAPI23, signalStrength,
                    config.lookup("lss"));

            if ((signalStrengthApi == null) || (signalStrengthApi.equals(-1)) ||
                    (signalStrengthApi.equals(Integer.MAX_VALUE))) {
                signalStrengthApi = null;
            } else if (signalStrengthApi < -140) {
                signalStrengthApi = -140;
            } else if (signalStrengthApi > -44) {
                signalStrengthApi = -44;
            }

            Integer[] result = new Integer[5];
            result[0] = rsrp;
            result[1] = rsrq;
            result[2] = rssnr;
            result[3] = cqi;
            result[4] = signalStrengthApi;

            return result;
        }

        /**
         * With the RIL connector, requestMode(2) is called once the level has stayed unchanged for
         * scanIntervalMs. Without it, level is checked against levelType. In both cases an
         * isolated -51 is filtered afterwards.
         */
        public final void smoothLevels() {
            if (rilConnector.available) {
                long now = SystemClock.elapsedRealtime();

                // previousLevel starts null, so the first call starts the wait. Any new level
                // restarts it.
                if ((previousLevel == null) || (previousLevel != level)) {
                    previousLevel = level;

                    lastScanTime = now;
                }

                long elapsedTime = now - lastScanTime;

                if (elapsedTime >= scanIntervalMs) {
                    // Example: waits of 60000, 120000, 240000 ms and so on. After seven doublings,
                    // 7680000 is capped to 7200000.
                    scanIntervalMs = scanIntervalMs * 2;

                    final int scanIntervalMax = 7200000;

                    if (scanIntervalMs > scanIntervalMax) {
                        scanIntervalMs = scanIntervalMax;
                    }

                    rilConnector.requestMode(2);

                    // Taken again after requestMode, so the next wait counts from the end of that
                    // call.
                    lastScanTime = SystemClock.elapsedRealtime();
                }
            } else {
                if ((levelType != null) && (level != null)) {
                    int value = level;
                    int scale = levelType;

                    // The level has to fall into the range of its reported scale.
                    boolean allowed = ((value >= 12) && (scale == 4))
                            || ((value >= 8) && (value < 12) && (scale == 3))
                            || ((value >= 5) && (value < 8) && (scale == 2))
                            || ((value >= 3) && (value < 5) && (scale == 1))
                            || ((value <= 2) && (scale == 0));

                    // When level does not fit its scale, the raw level goes to gsmLevel. The set
                    // one of primaryLevel or secondaryLevel is replaced from levelType, with
                    // primary taking precedence. Example: level 10 fits scale 3 but not scale 4.
                    if (!allowed) {
                        gsmLevel = level;

                        if (primaryLevel != null) {
                            primaryLevel = filter.levelToDbm(levelType);
                        } else if (secondaryLevel != null) {
                            secondaryLevel = filter.levelToDbm(levelType);
                        }
                    } else {
                        gsmLevel = null;
                    }
                }
            }

            // A reading of -51 is dropped unless the previous reading was at least -60.
            if ((primaryLevel != null) && (primaryLevel == -51)) {
                if ((previousPrimary == null) || (previousPrimary < -60)) {
                    primaryLevel = null;
                }
            }

            // previousPrimary stores the value after the -51 filter. A dropped -51 therefore
            // leaves null, and a second -51 straight after it is dropped too. Example: -55 then
            // -51 keeps -51; -70, -51, -51 drops both.
            previousPrimary = primaryLevel;

            if ((secondaryLevel != null) && (secondaryLevel == -51)) {
                if ((previousSecondary == null) || (previousSecondary < -60)) {
                    secondaryLevel = null;
                }
            }

            previousSecondary = secondaryLevel;
        }

        public SignalStrengthListener() {
            new AtomicBoolean(true);
            filter = new SignalStrengthReader();

            lastScanTime = SystemClock.elapsedRealtime();
        }

        /**
         * API 29 and up uses per-technology strengths, 26 to 28 uses SignalStrength getters, older
         * versions use getAllCellInfo.
         */
        @Override
        public synchronized void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            if (Build.VERSION.SDK_INT >= 29) {
                handleApi29Strengths(signalStrength);
            } else if (Build.VERSION.SDK_INT >= 26) {
                handleApi26Strengths(signalStrength);
            } else {
                handleLegacyStrengths(signalStrength);
            }
        }

        /**
         * Reflection turns a getter missing on this API level into null instead of an error.
         * Integer.MAX_VALUE and a null return, which fails on equals, also end up null.
         */
        public Integer readSignalValue(final SignalStrength signalStrength, final String getter) {
            Integer signal;

            try {
                Method readMethod = SignalStrength.class.getMethod(getter);

                signal = (Integer) readMethod.invoke(signalStrength);

                if (signal.equals(Integer.MAX_VALUE)) {
                    signal = null;
                }
            } catch (Exception e) {
                signal = null;
            }

            return signal;
        }

        /**
         * Returns before sensors.begin when READ_PHONE_STATE is missing, so begin and end stay
         * paired. Nothing in signalData changes on that path.
         */
        public synchronized void handleApi26Strengths(final SignalStrength signalStrength) {
            int permissionCheck = ContextCompat.checkSelfPermission(app.context,
                    Manifest.permission.READ_PHONE_STATE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            app.profiler.beginEvent("onSignalStrengthsChanged");

            int networkType = telephony.getNetworkType();
            RadioType radioType = RadioType.fromAndroidNetworkType(networkType);
            RadioTech newTech = RadioTech.fromAndroidNetworkType(networkType);

            // A signal callback cancels the delayed restart that checkSimChange schedules.
            if (phoneResetTimer != null) {
                app.logManager.defaultTarget.log("[Radio] Cancel phone listener reset timer: onSignalStrengthsChanged");
                phoneResetTimer.cancel();
                phoneResetTimer = null;
            }

            signalData.radioType = newTech;

            if (signalStrength.isGsm()) {
                readSignalValue(signalStrength, "getGsmSignalStrength");
                signalData.bandB = readSignalValue(signalStrength, "getGsmBitErrorRate");
                signalData.signalDbA = readSignalValue(signalStrength, "getGsmDbm");
                readSignalValue(signalStrength, "getGsmLevel");
                signalData.bandA = readSignalValue(signalStrength, "getGsmAsuLevel");

                // The direct getter overwrites the bandA value read just above.
                signalData.bandA = valueOrNull(signalStrength.getGsmSignalStrength());
            } else {
                signalData.channelA = readSignalValue(signalStrength, "getCdmaDbm");
                readSignalValue(signalStrength, "getCdmaEcio");
                readSignalValue(signalStrength, "getCdmaLevel");
                readSignalValue(signalStrength, "getCdmaAsuLevel");
                readSignalValue(signalStrength, "getEvdoDbm");
                readSignalValue(signalStrength, "getEvdoEcio");
                readSignalValue(signalStrength, "getEvdoSnr");
                readSignalValue(signalStrength, "getEvdoLevel");
                readSignalValue(signalStrength, "getEvdoAsuLevel");

                // Uses the radioTech field, not newTech, to choose the level slot.
                setLevelForRat(signalData.channelA, radioTech);
            }

            Integer rsrpList = readSignalValue(signalStrength, "getWcdmaRscp");
            signalData.trafficA = readSignalValue(signalStrength, "getWcdmaAsuLevel");
            signalData.trafficB = readSignalValue(signalStrength, "getWcdmaDbm");
            readSignalValue(signalStrength, "getWcdmaLevel");
            readSignalValue(signalStrength, "getLteSignalStrength");
            signalData.cellValue = readSignalValue(signalStrength, "getLteRsrp");
            signalData.modemValue = readSignalValue(signalStrength, "getLteRsrq");
            signalData.activityValue = readSignalValue(signalStrength, "getLteRssnr");
            signalData.wifiCount = readSignalValue(signalStrength, "getLteCqi");
            readSignalValue(signalStrength, "getLteRsrpBoost");
            readSignalValue(signalStrength, "getLteDbm");
            readSignalValue(signalStrength, "getLteLevel");
            readSignalValue(signalStrength, "getLteAsuLevel");

            // The branches follow the declaration order of RadioTech constants, so reordering that
            // enum changes which readings are used. Ordinals above 2 leave all levels as they
            // were.
            int ordinal = newTech.ordinal();

            if (ordinal == 0) {
                setPrimaryLevels(signalData.signalDbA, null, signalData.bandA, signalData.signalDbB);
                setExtraLevels(null, null, null, null, null);
            } else if (ordinal == 1) {
                Integer wcdmaDbm = signalData.trafficB;
                // WCDMA values fall back to GSM ones when missing. Example: trafficB null and
                // signalDbA -85 gives -85.
                Integer dbm = (wcdmaDbm == null) ? signalData.signalDbA : wcdmaDbm;
                Integer wcdmaAsu = signalData.trafficA;
                Integer asu = (wcdmaAsu == null) ? signalData.bandA : wcdmaAsu;
                Integer wcdmaModelValue = signalData.sessionB;

                setPrimaryLevels(null, dbm, asu,
                        (wcdmaModelValue == null) ? signalData.signalDbB : wcdmaModelValue);
                setExtraLevels(null, null, null, null, null);

                // Set after setPrimaryLevels, so the RSCP reading replaces the dbm just stored. A
                // null RSCP clears it.
                secondaryLevel = rsrpList;
            } else if (ordinal == 2) {
                setPrimaryLevels(null, null, null, null);
                setExtraLevels(signalData.cellValue, signalData.modemValue,
                        signalData.activityValue, signalData.wifiCount, signalData.serviceValue);
            }

            readSignalValue(signalStrength, "getAsuLevel");
            readSignalValue(signalStrength, "getDbm");

            app.profiler.endEvent("onSignalStrengthsChanged");
        }

        /**
         * No permission check and no sensor markers here. Each matching entry overwrites
         * signalData, so with several entries of one kind the last one wins. Levels are set only
         * when the entry's kind matches radioTech.
         */
        public void handleApi29Strengths(final SignalStrength signalStrength) {
            synchronized (this) {
                signalData.radioType = radioTech;

                List<CellSignalStrength> cellStrengths = signalStrength.getCellSignalStrengths();

                for (CellSignalStrength cellStrength : cellStrengths) {
                    if (cellStrength instanceof CellSignalStrengthGsm) {
                        CellSignalStrengthGsm strength = (CellSignalStrengthGsm) cellStrength;

                        signalData.bandA = valueOrNull(strength.getAsuLevel());
                        signalData.bandB = valueOrNull(strength.getBitErrorRate());

                        // Bit error rates above 7 are dropped; 99 becomes null.
                        if ((signalData.bandB != null) && (signalData.bandB > 7)) {
                            signalData.bandB = null;
                        }

                        signalData.signalDbA = valueOrNull(strength.getDbm());
                        strength.getLevel();
                        strength.getTimingAdvance();

                        if (filter.hasModelField) {
                            signalData.signalDbB = filter.readIntMethod(signalStrength,
                                    SignalStrengthReader.modelFieldName);
                        }

                        if (radioTech == RadioTech._2g) {
                            setPrimaryLevels(signalData.signalDbA, null, signalData.bandA,
                                    signalData.signalDbB);
                            setExtraLevels(null, null, null, null, null);
                        } else {
                            if (radioTech == RadioTech._3g) {
                                setPrimaryLevels(null, signalData.signalDbA, signalData.bandA,
                                        signalData.signalDbB);
                                setExtraLevels(null, null, null, null, null);
                            }
                        }
                    } else if (cellStrength instanceof CellSignalStrengthCdma) {
                        CellSignalStrengthCdma strength = (CellSignalStrengthCdma) cellStrength;

                        strength.getAsuLevel();
                        strength.getCdmaDbm();
                        strength.getCdmaEcio();
                        strength.getCdmaLevel();
                        signalData.channelA = valueOrNull(strength.getDbm());
                        strength.getEvdoDbm();
                        strength.getEvdoEcio();
                        strength.getEvdoLevel();
                        strength.getEvdoSnr();
                        strength.getLevel();

                        setLevelForRat(signalData.channelA, radioTech);
                    } else if (cellStrength instanceof CellSignalStrengthLte) {
                        CellSignalStrengthLte strength = (CellSignalStrengthLte) cellStrength;

                        strength.getAsuLevel();
                        signalData.cellValue = valueOrNull(strength.getRsrp());
                        signalData.modemValue = valueOrNull(strength.getRsrq());
                        signalData.activityValue = valueOrNull(strength.getRssnr());
                        signalData.wifiCount = valueOrNull(strength.getCqi());

                        // Clamped without a sign flip: RSRQ 5 becomes 0, RSRP -150 becomes -140,
                        // RSSI -20 becomes -44.
                        if (signalData.modemValue != null) {
                            if (signalData.modemValue > 0) {
                                signalData.modemValue = 0;
                            }

                            if (signalData.modemValue < -30) {
                                signalData.modemValue = -30;
                            }
                        }

                        if (signalData.cellValue != null) {
                            if (signalData.cellValue > -44) {
                                signalData.cellValue = -44;
                            }

                            if (signalData.cellValue < -140) {
                                signalData.cellValue = -140;
                            }
                        }

                        signalData.serviceValue = valueOrNull(strength.getRssi());

                        if (signalData.serviceValue != null) {
                            if (signalData.serviceValue > -44) {
                                signalData.serviceValue = -44;
                            }

                            if (signalData.serviceValue < -140) {
                                signalData.serviceValue = -140;
                            }
                        }

                        strength.getDbm();
                        strength.getLevel();
                        strength.getTimingAdvance();

                        if (radioTech == RadioTech._4g) {
                            setPrimaryLevels(null, null, null, null);
                            setExtraLevels(signalData.cellValue, signalData.modemValue,
                                    signalData.activityValue, signalData.wifiCount, signalData.serviceValue);
                        }
                    } else if (cellStrength instanceof CellSignalStrengthWcdma) {
                        CellSignalStrengthWcdma strength = (CellSignalStrengthWcdma) cellStrength;

                        signalData.trafficA = valueOrNull(strength.getAsuLevel());
                        signalData.trafficB = valueOrNull(strength.getDbm());
                        strength.getLevel();

                        // getEcNo exists only from API 30.
                        if (Build.VERSION.SDK_INT >= 30) {
                            signalData.sessionA = valueOrNull(strength.getEcNo());
                        }

                        if (filter.hasModelField) {
                            signalData.sessionB = filter.readIntMethod(signalStrength,
                                    SignalStrengthReader.modelFieldName);
                        }

                        if (radioTech == RadioTech._3g) {
                            setPrimaryLevels(null, signalData.trafficB, signalData.trafficA,
                                    signalData.sessionB);
                            setExtraLevels(null, null, null, null, null);
                        }
                    } else if (cellStrength instanceof CellSignalStrengthTdscdma) {
                        // TD-SCDMA values are not evaluated.
                    } else if (cellStrength instanceof CellSignalStrengthNr) {
                        CellSignalStrengthNr strength = (CellSignalStrengthNr) cellStrength;

                        strength.getAsuLevel();
                        strength.getCsiRsrp();
                        strength.getCsiRsrq();
                        strength.getCsiSinr();
                        strength.getDbm();
                        strength.getLevel();
                        strength.getSsRsrp();
                        strength.getSsRsrq();
                        strength.getSsSinr();
                    }
                }
            }
        }

        /**
         * The permission check comes before sensors.begin. The catch sits inside the lock, so
         * sensors.end runs even when a cell fails. A failure skips the remaining cells.
         */
        public void handleLegacyStrengths(final SignalStrength signalStrength) {
            synchronized (this) {
                int permissionCheck = ContextCompat.checkSelfPermission(app.context,
                        Manifest.permission.READ_PHONE_STATE);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                app.profiler.beginEvent("onSignalStrengthsChanged");

                int networkType = telephony.getNetworkType();
                RadioType radioType = RadioType.fromAndroidNetworkType(networkType);
                RadioTech newTech = RadioTech.fromAndroidNetworkType(networkType);

                if (phoneResetTimer != null) {
                    app.logManager.defaultTarget.log("[Radio] Cancel phone listener reset timer: onSignalStrengthsChanged");
                    phoneResetTimer.cancel();
                    phoneResetTimer = null;
                }

                signalData.radioType = newTech;

                try {
                    Class telephonyManagerClass = TelephonyManager.class;
                    Method getAllCellInfo = telephonyManagerClass.getMethod("getAllCellInfo");

                    List<CellInfo> cellInfos = (List<CellInfo>) getAllCellInfo.invoke(telephony);

                    // A null list leaves signalData as it was, apart from radioType.
                    if (cellInfos != null) {
                        for (CellInfo cellInfo : cellInfos) {
                            if (cellInfo instanceof CellInfoGsm) {
                                CellSignalStrengthGsm strength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                                CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();

                                if (Build.VERSION.SDK_INT >= 24) {
                                    identity.getArfcn();
                                    signalData.dlLimit = valueOrNull(identity.getBsic());
                                }

                                signalData.ulLimit = valueOrNull(identity.getCid());
                                signalData.signalLevel = valueOrNull(identity.getLac());

                                if (Build.VERSION.SDK_INT >= 28) {
                                    // From API 28 the codes are strings that may be null. Below
                                    // that, an unavailable integer leaves the previous string in
                                    // place. Integer.toString drops leading zeros: MNC 01 becomes
                                    // "1".
                                    signalData.deviceId = identity.getMccString();
                                    signalData.hostName = identity.getMncString();
                                    identity.getMobileNetworkOperator();
                                } else {
                                    Integer mcc = valueOrNull(identity.getMcc());
                                    Integer mnc = valueOrNull(identity.getMnc());

                                    if (mcc != null) {
                                        signalData.deviceId = Integer.toString(mcc);
                                    }

                                    if (mnc != null) {
                                        signalData.hostName = Integer.toString(mnc);
                                    }
                                }

                                identity.getPsc();
                                signalData.bandA = valueOrNull(strength.getAsuLevel());

                                if (Build.VERSION.SDK_INT >= 29) {
                                    signalData.bandB = valueOrNull(strength.getBitErrorRate());

                                    if ((signalData.bandB != null) && (signalData.bandB > 7)) {
                                        signalData.bandB = null;
                                    }
                                }

                                signalData.signalDbA = valueOrNull(strength.getDbm());
                                strength.getLevel();

                                if (Build.VERSION.SDK_INT >= 26) {
                                    strength.getTimingAdvance();
                                }

                                if (filter.hasModelField) {
                                    signalData.signalDbB = filter.readIntMethod(signalStrength,
                                            SignalStrengthReader.modelFieldName);
                                }

                                if (radioTech == RadioTech._2g) {
                                    setPrimaryLevels(signalData.signalDbA, null,
                                            signalData.bandA, signalData.signalDbB);
                                    setExtraLevels(null, null, null, null, null);
                                } else {
                                    if (radioTech == RadioTech._3g) {
                                        setPrimaryLevels(null, signalData.signalDbA,
                                                signalData.bandA, signalData.signalDbB);
                                        setExtraLevels(null, null, null, null, null);
                                    }
                                }
                            } else if (cellInfo instanceof CellInfoCdma) {
                                CellSignalStrengthCdma strength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                                CellIdentityCdma identity = ((CellInfoCdma) cellInfo).getCellIdentity();

                                identity.getBasestationId();
                                identity.getLatitude();
                                identity.getLongitude();
                                identity.getNetworkId();
                                identity.getSystemId();
                                strength.getAsuLevel();
                                strength.getCdmaDbm();
                                strength.getCdmaEcio();
                                strength.getCdmaLevel();
                                signalData.channelA = valueOrNull(strength.getDbm());
                                strength.getEvdoDbm();
                                strength.getEvdoEcio();
                                strength.getEvdoLevel();
                                strength.getEvdoSnr();
                                strength.getLevel();

                                setLevelForRat(signalData.channelA, radioTech);
                            } else if (cellInfo instanceof CellInfoLte) {
                                CellSignalStrengthLte strength = ((CellInfoLte) cellInfo).getCellSignalStrength();
                                CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();

                                signalData.rsrpValue = valueOrNull(identity.getCi());

                                if (Build.VERSION.SDK_INT >= 24) {
                                    Integer earfcn = valueOrNull(identity.getEarfcn());
                                    // Null when unavailable; otherwise widened to Long.
                                    signalData.timestamp = (earfcn == null) ? null : Long.valueOf(earfcn.longValue());
                                }

                                if (Build.VERSION.SDK_INT >= 28) {
                                    identity.getBandwidth();
                                    signalData.rsrqValue = identity.getMccString();
                                    signalData.nrValue = identity.getMncString();
                                    identity.getMobileNetworkOperator();
                                } else {
                                    Integer mcc = valueOrNull(identity.getMcc());
                                    Integer mnc = valueOrNull(identity.getMnc());

                                    if (mcc != null) {
                                        signalData.rsrqValue = Integer.toString(mcc);
                                    }

                                    if (mnc != null) {
                                        signalData.nrValue = Integer.toString(mnc);
                                    }
                                }

                                identity.getPci();
                                signalData.wifiValue = valueOrNull(identity.getTac());
                                strength.getAsuLevel();

                                // From API 26 the values come from the cell entry; below that,
                                // readLteValues reads them from the SignalStrength.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    signalData.cellValue = valueOrNull(strength.getRsrp());
                                    signalData.modemValue = valueOrNull(strength.getRsrq());
                                    signalData.activityValue = valueOrNull(strength.getRssnr());
                                    signalData.wifiCount = valueOrNull(strength.getCqi());

                                    if (signalData.modemValue != null) {
                                        if (signalData.modemValue > 0) {
                                            signalData.modemValue = 0;
                                        }

                                        if (signalData.modemValue < -30) {
                                            signalData.modemValue = -30;
                                        }
                                    }

                                    if (signalData.cellValue != null) {
                                        if (signalData.cellValue > -44) {
                                            signalData.cellValue = -44;
                                        }

                                        if (signalData.cellValue < -140) {
                                            signalData.cellValue = -140;
                                        }
                                    }

                                    // RSSI uses the public getter from API 29 and reflection on 26
                                    // to 28. getLteSignalStrength and the config field are the
                                    // last resort.
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        signalData.serviceValue = valueOrNull(strength.getRssi());
                                    } else {
                                        try {
                                            Class input = strength.getClass();
                                            Method readMethod = input.getMethod("getRssi");

                                            signalData.serviceValue = (Integer) readMethod.invoke(strength);
                                        } catch (Exception e) {
                                            signalData.serviceValue = null;
                                        }
                                    }

                                    if (signalData.serviceValue == null) {
                                        try {
                                            Class input = signalStrength.getClass();
                                            Method readMethod = input.getMethod("getLteSignalStrength");

                                            signalData.serviceValue = (Integer) readMethod.invoke(signalStrength);
                                        } catch (Exception e) {
                                            signalData.serviceValue = null;
                                        }

                                        signalData.serviceValue = filter.readIntField(signalData.serviceValue,
                                                signalStrength, config.lookup("lss"));

                                        if ((signalData.serviceValue == null) ||
                                                (signalData.serviceValue.equals(-1)) ||
                                                (signalData.serviceValue.equals(Integer.MAX_VALUE))) {
                                            signalData.serviceValue = null;
                                        } else if (signalData.serviceValue < -140) {
                                            signalData.serviceValue = -140;
                                        } else if (signalData.serviceValue > -44) {
                                            signalData.serviceValue = -44;
                                        }
                                    }

                                    // The clamp repeats so getter values also stay within
                                    // -140..-44.
                                    if (signalData.serviceValue != null) {
                                        if (signalData.serviceValue > -44) {
                                            signalData.serviceValue = -44;
                                        }

                                        if (signalData.serviceValue < -140) {
                                            signalData.serviceValue = -140;
                                        }
                                    }
                                } else {
                                    Integer[] lteValues = readLteValues(signalStrength);

                                    signalData.cellValue = lteValues[0];
                                    signalData.modemValue = lteValues[1];
                                    signalData.activityValue = lteValues[2];
                                    signalData.wifiCount = lteValues[3];
                                    signalData.serviceValue = lteValues[4];
                                }

                                strength.getDbm();
                                strength.getLevel();
                                strength.getTimingAdvance();

                                if (radioTech == RadioTech._4g) {
                                    setPrimaryLevels(null, null, null, null);
                                    setExtraLevels(signalData.cellValue, signalData.modemValue,
                                            signalData.activityValue, signalData.wifiCount, signalData.serviceValue);
                                }
                            } else if (cellInfo instanceof CellInfoWcdma) {
                                CellSignalStrengthWcdma strength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                                CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();

                                signalData.cellCountA = valueOrNull(identity.getCid());
                                signalData.cellCountB = valueOrNull(identity.getLac());

                                if (Build.VERSION.SDK_INT >= 28) {
                                    signalData.operatorA = identity.getMccString();
                                    signalData.operatorB = identity.getMncString();
                                    identity.getMobileNetworkOperator();
                                } else {
                                    Integer mcc = valueOrNull(identity.getMcc());
                                    Integer mnc = valueOrNull(identity.getMnc());

                                    if (mcc != null) {
                                        signalData.operatorA = Integer.toString(mcc);
                                    }

                                    if (mnc != null) {
                                        signalData.operatorB = Integer.toString(mnc);
                                    }
                                }

                                signalData.accuracyA = valueOrNull(identity.getPsc());

                                if (Build.VERSION.SDK_INT >= 24) {
                                    signalData.accuracyB = valueOrNull(identity.getUarfcn());
                                }

                                signalData.trafficA = valueOrNull(strength.getAsuLevel());
                                signalData.trafficB = valueOrNull(strength.getDbm());
                                strength.getLevel();

                                if (filter.hasModelField) {
                                    signalData.sessionB = filter.readIntMethod(signalStrength,
                                            SignalStrengthReader.modelFieldName);
                                }

                                if (radioTech == RadioTech._3g) {
                                    setPrimaryLevels(null, signalData.trafficB, signalData.trafficA,
                                            signalData.sessionB);
                                    setExtraLevels(null, null, null, null, null);
                                }
                            } else {
                                // CellInfoNr exists only from API 29, so the version check must
                                // come before instanceof.
                                if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoNr) {
                                    CellSignalStrengthNr strength = (CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength();
                                    CellIdentityNr identity = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();

                                    identity.getMccString();
                                    identity.getMncString();
                                    identity.getNci();
                                    identity.getNrarfcn();
                                    identity.getPci();
                                    identity.getTac();
                                    strength.getAsuLevel();
                                    strength.getCsiRsrp();
                                    strength.getCsiRsrq();
                                    strength.getCsiSinr();
                                    strength.getDbm();
                                    strength.getLevel();
                                    strength.getSsRsrp();
                                    strength.getSsRsrq();
                                    strength.getSsSinr();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w("GetCellSignalStrength", e.toString());
                }

                app.profiler.endEvent("onSignalStrengthsChanged");
            }
        }

        /**
         * 2G fills primaryLevel and 3G fills secondaryLevel; other technologies leave both alone.
         * level and levelType are always cleared, so smoothLevels skips its scale check.
         */
        public final void setLevelForRat(final Integer strength, final RadioTech technology) {
            if (technology == RadioTech._2g) {
                primaryLevel = strength;
                secondaryLevel = null;
            } else if (technology == RadioTech._3g) {
                primaryLevel = null;
                secondaryLevel = strength;
            }

            level = null;
            levelType = null;
        }

        /**
         * smoothLevels checks l against scale t.
         */
        public final void setPrimaryLevels(final Integer p, final Integer s, final Integer l,
                                           final Integer t) {

            primaryLevel = p;
            secondaryLevel = s;
            level = l;
            levelType = t;
        }

        public final void setExtraLevels(final Integer a, final Integer b, final Integer c,
                                         final Integer d, final Integer e) {

            signalA = a;
            signalB = b;
            signalC = c;
            signalD = d;
            signalE = e;
        }

        /**
         * With monitoring off, only the ticker's signal values are nulled; listener state stays.
         * The parameter shadows the field, so the caller's value decides.
         */
        public synchronized void publishCellData(final boolean monitoringEnabled) {
            if (!monitoringEnabled) {
                app.ticker.setSignalDb(null);
                app.ticker.setSignalStrength(null);
                app.ticker.setSignalQuality(null);
                app.ticker.setBand(null);
                app.ticker.setChannel(null);
                app.ticker.setHighWater(null);
                app.ticker.setLowWater(null);

                return;
            }

            // Must run before the clearing below, since it reads the levels and may replace them.
            smoothLevels();

            int ordinal = radioTech.ordinal();

            // These branches also follow RadioTech declaration order. Each one clears the values
            // that do not belong to the current technology, both here and in signalData, before
            // anything is published. Any ordinal past 2 clears everything.
            if (ordinal == 0) {
                signalE = null;
                signalD = null;
                signalC = null;
                signalB = null;
                signalA = null;
                secondaryLevel = null;

                signalData.channelA = null;
                signalData.resetRates();
                signalData.resetCounters();
            } else if (ordinal == 1) {
                signalE = null;
                signalD = null;
                signalC = null;
                signalB = null;
                signalA = null;
                primaryLevel = null;

                signalData.resetCore();
                signalData.channelA = null;
                signalData.resetCounters();
            } else if (ordinal == 2) {
                secondaryLevel = null;
                primaryLevel = null;

                signalData.resetCore();
                signalData.channelA = null;
                signalData.resetRates();
            } else {
                signalE = null;
                signalD = null;
                signalC = null;
                signalB = null;
                signalA = null;
                secondaryLevel = null;
                primaryLevel = null;

                signalData.resetCore();
                signalData.channelA = null;
                signalData.resetRates();
                signalData.resetCounters();
            }

            app.ticker.setSignalDb(primaryLevel);
            app.ticker.setSignalStrength(secondaryLevel);
            app.ticker.setSignalQuality(signalA);
            app.ticker.setBand(signalB);
            app.ticker.setChannel(signalC);
            app.ticker.setHighWater(signalD);
            app.ticker.setLowWater(signalE);

            app.ticker.applySnapshot(signalData);
        }
    }

    /**
     * Turns service states into queued events and status flags. It locks the monitor, not itself,
     * so it never interleaves with updateState or the register methods.
     */
    public class ServiceStateListener extends PhoneStateListener {
        public LinkedList<SystemEvent> pendingEvents;
        public ServiceStateHandler stateParser;

        public ServiceStateListener() {
            pendingEvents = new LinkedList<SystemEvent>();
            stateParser = new StandardServiceStateHandler();
        }

        /**
         * Swapping in a fresh list hands each event over once. Returns null, not an empty list,
         * when nothing is queued. Events still queued are lost when the listener is replaced.
         */
        public LinkedList<SystemEvent> drainEvents() {
            synchronized (RadioStateMonitor.this) {
                if (pendingEvents.size() > 0) {
                    LinkedList<SystemEvent> events = pendingEvents;
                    pendingEvents = new LinkedList<SystemEvent>();

                    return events;
                } else {
                    return null;
                }
            }
        }

        @Override
        public void onServiceStateChanged(final ServiceState newServiceState) {
            synchronized (RadioStateMonitor.this) {
                app.profiler.beginEvent("onServiceStateChanged");

                // A parser failure drops this update's events, but the status below is still set.
                try {
                    LinkedList<SystemEvent> updates =
                            stateParser.toEvents(newServiceState, SystemClock.elapsedRealtime());

                    pendingEvents.addAll(updates);
                } catch (Exception e) {
                    // Silently fail.
                }

                // SdkCore.enabled is true for every known state except in service; unknown states
                // leave it unchanged. dozeActive turns on only at power off and off only at in
                // service.
                switch (newServiceState.getState()) {
                    case ServiceState.STATE_EMERGENCY_ONLY:
                        app.logManager.defaultTarget.log("STATE_EMERGENCY_ONLY");

                        SdkCore.enabled = true;
                        serviceStatus = ServiceStatus.EmergencyOnly;
                        break;
                    case ServiceState.STATE_IN_SERVICE:
                        app.logManager.defaultTarget.log("STATE_IN_SERVICE");

                        SdkCore.enabled = false;
                        SdkCore.dozeActive = false;
                        serviceStatus = ServiceStatus.InService;
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        app.logManager.defaultTarget.log("STATE_OUT_OF_SERVICE");

                        SdkCore.enabled = true;
                        serviceStatus = ServiceStatus.OutOfService;
                        break;
                    case ServiceState.STATE_POWER_OFF:
                        app.logManager.defaultTarget.log("STATE_POWER_OFF");

                        SdkCore.enabled = true;
                        SdkCore.dozeActive = true;
                        serviceStatus = ServiceStatus.PowerOff;
                        break;
                    default:
                        app.logManager.defaultTarget.log("UNKNOWN_STATE_SERVICE");
                        serviceStatus = ServiceStatus.Unknown;
                        break;
                }

                if (SdkCore.enabled) {
                    monitoringEnabled = false;
                } else {
                    monitoringEnabled = true;
                }

                app.profiler.endEvent("onServiceStateChanged");
            }
        }
    }

    /**
     * Runs the restart on mainHandler's thread instead of the caller's.
     */
    public final void postListenerReset() {
        ListenerRestarter restarter = new ListenerRestarter(RadioStateMonitor.this);
        mainHandler.post(restarter);
    }

    public void updateState() {
        synchronized (this) {
            checkSimChange();

            // Read once so network and signal publishing use the same value.
            boolean enabled = monitoringEnabled;

            // Check network state, then signal state last.
            app.profiler.beginEvent("obtainOperatorKpis");
            updateNetworkInfo(enabled);
            app.profiler.endEvent("obtainOperatorKpis");

            app.profiler.beginEvent("obtainSignalKpis");

            try {
                // The lock order here is monitor first, then signal listener. The listener
                // handlers must not take the monitor lock, or this call and a signal callback
                // could deadlock.
                signalListener.publishCellData(enabled);
            } catch (Exception e) {
                try {
                    app.logManager.defaultTarget.logError(e);
                } catch (Exception f) {
                    // Fail silently.
                }
            }

            app.profiler.endEvent("obtainSignalKpis");
        }
    }

    @SuppressLint("NewApi")
    public final void updateNetworkInfo(final boolean enabled) {
        RadioTech tech4G = RadioTech._4g;
        RadioTech techNone = RadioTech.None;
        RadioTech techUnknown = RadioTech.Unknown;

        synchronized (this) {
            app.profiler.beginEvent("Connectivity");

            int netType = telephony.getNetworkType();
            RadioTech oldTech = radioTech;
            RadioTech newTech = RadioTech.fromAndroidNetworkType(netType);
            radioTech = newTech;

            // radioTech starts as Unknown, so the first update that sees a real technology always
            // posts a listener restart. Changes to Unknown or None never restart. Because a
            // restart is queued here anyway, the delayed restart from checkSimChange is cancelled.
            if ((oldTech != newTech) && (newTech != techUnknown) && (newTech != techNone)) {
                postListenerReset();

                if (phoneResetTimer != null) {
                    app.logManager.defaultTarget.log("[Radio] Cancel phone listener reset timer: RAT changes");
                    phoneResetTimer.cancel();
                    phoneResetTimer = null;
                }
            }

            BearerType bearer = app.environment.connectivityMonitor.getActiveConnectionType();
            DataTechnology primary;
            DataTechnology secondary;

            // Wifi fills both slots; mobile uses the downlink technology with Unknown second;
            // anything else uses None.
            if (bearer == BearerType.Wifi) {
                primary = DataTechnology.Wifi;
                secondary = primary;
            } else if (bearer == BearerType.Mobile) {
                primary = DataTechnology.fromAndroidNetworkTypeDownlink(netType);
                secondary = DataTechnology.Unknown;
            } else {
                primary = DataTechnology.None;
                secondary = primary;
            }

            app.profiler.endEvent("Connectivity");

            app.profiler.beginEvent("sim_data");

            try {
                String simOperator = telephony.getSimOperatorName();

                if ((simOperator != null) && (simOperator.length() > 0)) {
                    app.ticker.setOperatorName(simOperator.trim());
                } else {
                    app.ticker.setOperatorName(null);
                }

                String simCountryCode;
                Integer mcc;
                Integer countryIso;

                simCountryCode = telephony.getSimOperator();

                // getSimOperator holds MCC and MNC as one digit string. Example: "31026" gives 310
                // for setOperatorCode and 26 for setCountryCode. A leading MNC zero is lost, so
                // "22801" gives 1. Strings of three characters or fewer publish null. Non-digits
                // throw, and the outer catch then skips everything below.
                if ((simCountryCode != null) && (simCountryCode.length() > 3)) {
                    mcc = Integer.valueOf(simCountryCode.substring(0, 3));
                    countryIso = Integer.valueOf(simCountryCode.substring(3));

                    mcc = (mcc == 0) ? null : mcc;
                    countryIso = (countryIso == 0) ? null : countryIso;

                    app.ticker.setOperatorCode(mcc);
                    app.ticker.setCountryCode(countryIso);
                    app.ticker.simInfo.network.mccOrigin = simCountryCode.substring(0, 3);
                    app.ticker.simInfo.network.mncOrigin = simCountryCode.substring(3);
                } else {
                    app.ticker.setOperatorCode(null);
                    app.ticker.setCountryCode(null);
                }

                app.ticker.setBearerType(bearer);
                app.ticker.setAccuracyClass(primary);
                app.ticker.setTrafficClass(secondary);

                app.ticker.addSamples(serviceListener.drainEvents());

                app.ticker.setServiceState(serviceStatus);

                // With monitoring off, cell identity is cleared and the technology is published as
                // Unknown, or as None when doze is not active. Outside roaming, the codes come
                // from the ticker's stable values instead of the live network. The early return
                // has to end sim_data itself.
                if (!enabled) {
                    app.ticker.setRsrq(null);
                    app.ticker.setRsrp(null);
                    app.ticker.setTechnologyId(null);
                    app.ticker.setCellCount(null);
                    app.ticker.setSignalLevel(null);
                    app.ticker.setNetworkName(null);
                    app.ticker.setRadioType(techUnknown);

                    if (!SdkCore.dozeActive) {
                        app.ticker.setRadioType(techNone);

                        if (!telephony.isNetworkRoaming()) {
                            app.ticker.setRsrq(app.ticker.current.stable.clientKey);
                            app.ticker.setRsrp(app.ticker.current.stable.cellDensity);
                        }
                    }

                    app.profiler.endEvent("sim_data");
                    return;
                }

                String networkOperator = telephony.getNetworkOperatorName();

                if (networkOperator != null) {
                    app.ticker.setNetworkName(networkOperator.trim());
                } else {
                    app.ticker.setNetworkName(null);
                }

                String networkCountryCode = telephony.getNetworkOperator();

                Integer countryId = null;
                Integer networkId = null;

                // The network operator string is split the same way. Exempt pairs publish null;
                // for example "12301" splits into 123 and 1, which match exemptions.
                if ((networkCountryCode != null) && (networkCountryCode.length() > 3)) {
                    countryId = Integer.valueOf(networkCountryCode.substring(0, 3));
                    networkId = Integer.valueOf(networkCountryCode.substring(3));
                    app.ticker.simInfo.network.mccRegistered = networkCountryCode.substring(0, 3);
                    app.ticker.simInfo.network.mncRegistered = networkCountryCode.substring(3);

                    if (isExemptOperator(countryId, networkId)) {
                        countryId = null;
                        networkId = null;
                    }
                }

                if ((countryId != null) && (networkId != null)) {
                    // Roaming is looked at only while dataRoaming is still unknown, or when
                    // stable.signalLevel differs from countryId. The first look only records
                    // roamingAttached; later flips add one attach or detach event.
                    if ((dataRoaming == null) ||
                            ((app.ticker.current.stable.signalLevel != null) &&
                                    (app.ticker.current.stable.signalLevel != countryId))) {
                        boolean isRoaming = app.environment.connectivityMonitor.isRoaming();
                        boolean hasRoamingChanged = (roamingAttached != null) &&
                                (isRoaming != roamingAttached);

                        if (hasRoamingChanged) {
                            NetworkEvent roamingEvent;

                            if (isRoaming) {
                                roamingEvent = new NetworkEvent(SystemClock.elapsedRealtime(),
                                        NetworkEventType.RoamingAttached);
                            } else {
                                roamingEvent = new NetworkEvent(SystemClock.elapsedRealtime(),
                                        NetworkEventType.RoamingDetached);
                            }

                            LinkedList<NetworkEvent> events = new LinkedList<NetworkEvent>();
                            events.add(roamingEvent);

                            app.ticker.addEvents(events);

                            roamingAttached = isRoaming;
                        } else if (roamingAttached == null) {
                            roamingAttached = isRoaming;
                        }
                    }

                    app.ticker.setRsrq(countryId);
                    app.ticker.setRsrp(networkId);
                } else {
                    app.ticker.setRsrq(null);
                    app.ticker.setRsrp(null);
                }

                if ((radioTech == techUnknown) || (radioTech == techNone)) {
                    app.ticker.setTechnologyId(null);
                    app.ticker.setCellCount(null);
                    app.ticker.setSignalLevel(null);
                } else {
                    LocationSource src =
                            SdkCore.instance.components.locationSource;

                    if (src == null) {
                        app.ticker.setTechnologyId(null);
                        app.ticker.setCellCount(null);
                        app.ticker.setSignalLevel(null);
                    } else {
                        CellLocation cellLocation = src.getCellLocation();

                        if (cellLocation != null) {
                            if (cellLocation instanceof GsmCellLocation) {
                                GsmCellLocation locationMeta = (GsmCellLocation) cellLocation;

                                int deviceId = locationMeta.getCid();

                                // For anything but 4G, the CID is cut to its low 16 bits and
                                // 0xFFFF then counts as unavailable. Example: 0x1234ABCD becomes
                                // 0xABCD. One specific raw value is also mapped to -1. A 4G CID
                                // keeps its full value.
                                if ((deviceId != -1) && (radioTech != tech4G)) {
                                    if (deviceId != 50594049) {
                                        deviceId = (deviceId & 0xFFFF);

                                        if (deviceId == 0xFFFF) {
                                            deviceId = -1;
                                        }
                                    } else {
                                        deviceId = -1;
                                    }
                                }

                                int hostId = locationMeta.getLac();

                                // The LAC is masked to 16 bits only when positive, with 0xFFFF
                                // meaning unavailable. Zero and negative values stay as they are
                                // and fail the check below.
                                if (hostId > 0) {
                                    hostId = (hostId & 0xFFFF);

                                    if (hostId == 0xFFFF) {
                                        hostId = -1;
                                    }
                                }

                                // Identity is published only when both parts are valid. Otherwise
                                // the ticker keeps whatever it held before, since there is no
                                // else.
                                if ((deviceId != -1) && (hostId > 0)) {
                                    app.ticker.setTechnologyId(deviceId);
                                    app.ticker.setCellCount(hostId);
                                }

                                // getPsc can be absent on older platforms, hence the
                                // NoSuchMethodError catch. Values 0 to 512 are published; 4G never
                                // publishes a PSC.
                                try {
                                    Integer psc = locationMeta.getPsc();

                                    if (radioTech == tech4G) {
                                        app.ticker.setSignalLevel(null);
                                    } else if ((psc >= 0) && (psc <= 512)) {
                                        app.ticker.setSignalLevel(psc);
                                    } else {
                                        app.ticker.setSignalLevel(null);

                                        if ((psc > 0) && (radioTech != RadioTech._2g)) {
                                            app.logManager.defaultTarget.log("[Radio] PSC out of range: " + psc);
                                        }
                                    }
                                } catch (NoSuchMethodError e) {
                                    app.ticker.setSignalLevel(null);
                                }
                            } else if (cellLocation instanceof CdmaCellLocation) {
                                CdmaCellLocation locationMeta = (CdmaCellLocation) cellLocation;

                                int deviceId = locationMeta.getBaseStationId();
                                int hostId = locationMeta.getSystemId();

                                if ((deviceId != -1) && (hostId > 0)) {
                                    app.ticker.setTechnologyId(deviceId);
                                    app.ticker.setCellCount(hostId);
                                }

                                app.ticker.setSignalLevel(null);
                            } else {
                                app.ticker.setTechnologyId(null);
                                app.ticker.setCellCount(null);
                                app.ticker.setSignalLevel(null);
                            }
                        }
                    }
                }

                // Reached only when nothing above threw.
                app.ticker.setRadioType(radioTech);
            } catch (Exception e) {
                try {
                    // Stops the named service when the loss of location permission caused the
                    // error; the error is still logged.
                    if ((e instanceof SecurityException) &&
                            (e.getMessage().contains(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        // Location permission has been revoked.
                        Intent svcIntent = new Intent();
                        svcIntent.setClassName(app.context, "ch.dorlevan.meltemex.lib.service.MelteMexService");
                        app.context.stopService(svcIntent);
                    }

                    app.logManager.defaultTarget.logError(e);
                } catch (Exception f) {
                    // Fail silently.
                }
            }

            app.profiler.endEvent("sim_data");
        }
    }

    public void checkSimChange() {
        app.profiler.beginEvent("SIMChanged");

        // The default 0 equals TelephonyManager.SIM_STATE_UNKNOWN. The first run with any other
        // state therefore reports a change. Comparing against preferences also catches changes
        // that happened while the process was not running.
        Long currentTime = Preferences.apiFeatureState;

        Integer oldStatus =
                Preferences.getInt("last_known_sim_status", 0, SdkCore.instance.context);
        Integer newStatus = telephony.getSimState();

        if (!oldStatus.equals(newStatus)) {
            SimState oldStatusType = SimState.fromValue(oldStatus);
            SimState newStatusType = SimState.fromValue(newStatus);

            app.logManager.defaultTarget.log("DETECTED SIM STATUS CHANGED EVENT (" + oldStatusType + "->" + newStatusType + ")");

            final String oldName = oldStatusType.toString();
            final String newName = newStatusType.toString();

            ServiceEvent changedEvent = new ServiceEvent(
                    SystemClock.elapsedRealtime(), ServiceEventType.SimStatusChanged, true);
            changedEvent.addExtra("OLD_STATUS", oldName);
            changedEvent.addExtra("NEW_STATUS", newName);

            LinkedList<ServiceEvent> events = new LinkedList<ServiceEvent>();
            events.add(changedEvent);

            app.ticker.addRecords(events);

            // Leaving Absent or Unknown schedules one listener restart 60000 ms later. An older
            // pending timer is cancelled first, so at most one is outstanding. A signal callback,
            // a technology change or unregisterSignalListener cancels it.
            if ((oldStatusType == SimState.Absent) || (oldStatusType == SimState.Unknown)) {
                if (phoneResetTimer != null) {
                    phoneResetTimer.cancel();
                    phoneResetTimer = null;
                }

                app.logManager.defaultTarget.log("[Radio] Schedule phone listener reset timer");

                phoneResetTimer = new Timer();

                phoneResetTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The Timer thread only posts, so the restart itself runs on mainHandler's
                        // thread.
                        mainHandler.post(new ListenerRestarter(RadioStateMonitor.this));
                    }
                }, 60000);
            }
        }

        Context context = SdkCore.instance.context;
        // The new status is always stored, so each change is reported only once.
        Preferences.putInt("last_known_sim_status", newStatus, SdkCore.instance.context);

        TrafficTracker ticker = app.ticker;

        synchronized (ticker) {
            // The stable copy is made before bucket.stable.session is replaced, both while holding the
            // ticker lock.
            if (!ticker.equalsNullSafe(ticker.bucket.stable.session, SimState.fromValue(newStatus))) {
                ticker.ensureStableDataCopy();
                ticker.bucket.stable.session = SimState.fromValue(newStatus);
            }
        }

        app.profiler.endEvent("SIMChanged");
    }

    public synchronized void startPolling() {
        if (pollTask != null) {
            return;
        }

        final long pollingIntervalMs = 60000L;

        long currentTime = SystemClock.elapsedRealtime();
        // Keeps runs 60000 ms apart across stop and start. Example: last poll 20000 ms ago gives a
        // first run after 40000 ms. A negative delay, as with lastPollTime still 0 after more than
        // a minute of uptime, starts at once.
        long delayMs = pollingIntervalMs - (currentTime - lastPollTime);
        long intervalMs = (delayMs < 0L) ? 0L : delayMs;

        pollTask = pollExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Set at the start of each run, so the restart delay counts from the last poll
                // that began.
                lastPollTime = SystemClock.elapsedRealtime();
                app.profiler.beginEvent("Radio-Device events");

                boolean enabled = false;
                boolean oldValue = false;
                ServiceEvent event;
                LinkedList<ServiceEvent> events;

                try {
                    enabled = app.environment.connectivityMonitor.isDataEnabled();
                    // For each setting, the first reading only records the value. Later changes
                    // add one enable or disable event. A failed read emits nothing and keeps the
                    // previous value.
                    oldValue = (dataEnabled == null) ? false : dataEnabled;

                    if ((enabled != oldValue) || (dataEnabled == null)) {
                        if (dataEnabled != null) {
                            event = (enabled) ?
                                    new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.DataEnabled, true) :
                                    new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.DataDisabled, true);

                            app.logManager.defaultTarget.log("DETECTED DATA ENABLE UPDATED EVENT");

                            events = new LinkedList<ServiceEvent>();
                            events.add(event);

                            app.ticker.addRecords(events);
                        }

                        dataEnabled = enabled;
                    }
                } catch (Exception e) {
                    app.logManager.defaultTarget.logError(e);
                }

                try {
                    enabled = app.environment.connectivityMonitor.isVpnActive();
                    oldValue = (vpnActive == null) ? false : vpnActive;

                    if ((enabled != oldValue) || (vpnActive == null)) {
                        if (vpnActive != null) {
                            event = (enabled) ?
                                    new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.VpnActivated, true) :
                                    new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.VpnDeactivated, true);

                            app.logManager.defaultTarget.log("DETECTED VPN ACTIVATION UPDATED EVENT");

                            events = new LinkedList<ServiceEvent>();
                            events.add(event);

                            app.ticker.addRecords(events);
                        }

                        vpnActive = enabled;
                    }
                } catch (Exception e) {
                    // Fail silently.
                }

                try {
                    enabled = app.environment.connectivityMonitor.isTetheringEnabled();
                    oldValue = (tetheringEnabled == null) ? false : tetheringEnabled;

                    if ((enabled != oldValue) || (tetheringEnabled == null)) {
                        if (tetheringEnabled != null) {
                            event = (enabled) ?
                                    new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.TetheringEnabled, true) :
                                    new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.TetheringDisabled, true);

                            app.logManager.defaultTarget.log("DETECTED TETHERING ENABLE UPDATED EVENT");

                            List<String> tetheredInterfaces =
                                    app.environment.connectivityMonitor.getTetheringInterfaces();

                            // Interfaces are joined with commas; a null list gives an empty
                            // string.
                            StringBuilder listBuilder = new StringBuilder();

                            if (tetheredInterfaces != null) {
                                for (String intf : tetheredInterfaces) {
                                    if (listBuilder.length() > 0) {
                                        listBuilder.append(",");
                                    }

                                    listBuilder.append(intf);
                                }
                            }

                            event.addExtra("INTERFACES", listBuilder.toString());

                            events = new LinkedList<ServiceEvent>();
                            events.add(event);

                            app.ticker.addRecords(events);
                        }

                        tetheringEnabled = enabled;
                    }
                } catch (Exception e) {
                    // Fail silently.
                }

                try {
                    int intDataRoamingEnabled = Settings.Global.getInt(
                            app.environment.connectivityMonitor.settings.context.getContentResolver(),
                            Settings.Global.DATA_ROAMING, 0);

                    // Any non-zero setting counts as enabled.
                    boolean dataRoamingEnabled = (intDataRoamingEnabled == 0) ? false : true;

                    enabled = dataRoamingEnabled;
                    oldValue = (dataRoaming == null) ? false : dataRoaming;

                    if ((enabled != oldValue) || (dataRoaming == null)) {
                        if (dataRoaming != null) {
                            event = (enabled) ?
                                    new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.RoamingActivated, true) :
                                    new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.RoamingDeactivated, true);

                            app.logManager.defaultTarget.log("DETECTED ROAMING ACTIVATION UPDATED EVENT");

                            events = new LinkedList<ServiceEvent>();
                            events.add(event);

                            app.ticker.addRecords(events);
                        }

                        dataRoaming = dataRoamingEnabled;
                    }
                } catch (Exception e) {
                    // Fail silently.
                }

                app.profiler.endEvent("Radio-Device events");

                // When SdkCore.monitorActive is false the task cancels itself. cancel(false) lets
                // this run finish, and the null lets startPolling schedule again. The monitor lock
                // matches the one startPolling holds.
                synchronized (RadioStateMonitor.this) {
                    if (SdkCore.monitorActive) {
                        return;
                    }

                    pollTask.cancel(false);
                    pollTask = null;
                }
            }
        }, intervalMs, pollingIntervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    public synchronized void start() {
        registerSignalListener();
        startPolling();
    }

    /**
     * The old listener is silenced first, so two listeners never both receive callbacks. The new
     * one starts with empty levels.
     */
    public final synchronized void registerSignalListener() {
        if (signalListener != null) {
            telephony.listen(signalListener, PhoneStateListener.LISTEN_NONE);

            signalListener = null;
        }

        signalListener = new SignalStrengthListener();
        telephony.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Also called from the constructor; queued events of the old listener go with it.
     */
    public final synchronized void registerServiceListener() {
        if (serviceListener != null) {
            telephony.listen(serviceListener, PhoneStateListener.LISTEN_NONE);
            serviceListener = null;
        }

        serviceListener = new ServiceStateListener();
        telephony.listen(serviceListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * Also cancels a pending SIM restart timer.
     */
    public final synchronized void unregisterSignalListener() {
        if (signalListener != null) {
            telephony.listen(signalListener, PhoneStateListener.LISTEN_NONE);
            signalListener = null;
        }

        if (phoneResetTimer != null) {
            phoneResetTimer.cancel();
            phoneResetTimer = null;
        }
    }

    public final synchronized void unregisterServiceListener() {
        if (serviceListener != null) {
            telephony.listen(serviceListener, PhoneStateListener.LISTEN_NONE);
            serviceListener = null;
        }
    }
}
