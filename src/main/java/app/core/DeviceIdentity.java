package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import ch.dorlevan.meltemex.core.persistence.entities.Client;

/**
 * The ids of the device and its SIM. Each is null while READ_PHONE_STATE is not granted, or when
 * the system no longer hands it to apps (the device id from Android 10 on).
 */
public class DeviceIdentity {

    public final Context context;
    public TelephonyManager telephonyManager;

    public DeviceIdentity(final Context context) {
        this.context = context;
        refresh();
    }

    public void refresh() {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public final boolean canReadPhoneState() {
        return telephonyManager != null
                && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getDeviceId() {
        if (!canReadPhoneState()) {
            return null;
        }
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getImei() {
        if (!canReadPhoneState()) {
            return null;
        }
        try {
            return Build.VERSION.SDK_INT >= 26 ? telephonyManager.getImei() : telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getImsi() {
        if (!canReadPhoneState()) {
            return null;
        }
        try {
            return telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getPhoneNumber() {
        if (!canReadPhoneState()) {
            return null;
        }
        try {
            return telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The install id of this device's client; null until the client is stored.
     */
    public String getSessionId() {
        final SdkCore core = SdkCore.instance;
        if (core == null || core.database == null) {
            return null;
        }
        final String userId = core.repositories.clientService.resolveUserId(getDeviceId());
        final Client client = userId != null ? core.repositories.clientService.findClientByUserId(userId) : null;
        return client != null ? client.getInstallId() : null;
    }

}
