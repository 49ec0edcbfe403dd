/*
 * Reads identifiers from the system TelephonyManager as a LabelPair. getKey returns the subscriber
 * ID, and getValue a device identifier chosen by API level and phone type. Telephony exceptions,
 * such as a SecurityException when the permission is missing, are swallowed and leave a fixed
 * default string.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneIdentity implements LabelPair {
    public TelephonyManager telephonyManager;

    public PhoneIdentity(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public String getKey() {
        String id = "000000123456789";
        try {
            id = telephonyManager.getSubscriberId();
        } catch (Exception ex) {
        }
        // A null from getSubscriberId is also replaced by the default, so getKey never returns
        // null.
        return id != null ? id : "000000123456789";
    }

    @Override
    public String getValue() {
        String id = "000001234567895";

        // From API 26 the identifier depends on the radio: the MEID for CDMA and the IMEI for GSM.
        // Any other phone type keeps the default.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                int phoneType = telephonyManager.getPhoneType();

                switch (phoneType) {
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        id = telephonyManager.getMeid();
                        break;

                    case TelephonyManager.PHONE_TYPE_GSM:
                        id = telephonyManager.getImei();
                        break;
                }
            }
            catch (Exception ex) {}
        } else {
            try {
                // Below API 26 the single getDeviceId call is used whatever the phone type.
                id = telephonyManager.getDeviceId();
            } catch (Exception ex) {
            }
        }
        // Unlike getKey, a null returned by the telephony call is passed through as is.
        return id;
    }
}
