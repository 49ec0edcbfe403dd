/*
 * Keeps the user's phone number in memory and persists it under the "phone_number" preference, and
 * logs Google API client connection events.
 */
package app.device;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import app.analytics.CommonUtils;
import app.core.Preferences;
import app.core.SdkCore;

public class PhoneNumberManager {

    public GoogleApiCallbacks connectionCallbacks;
    public GoogleApiClient apiClient;

    public String phoneNumber = null;

    public void setPhoneNumber(String phoneNumber) {
        // Null or empty input is ignored and the previous number is kept. For example, "+123" is
        // stored as "0123", while "0123" is kept as is.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            // An international "+" prefix is stored as a leading "0"
            if (phoneNumber.charAt(0) == '+') {
                this.phoneNumber = "0" + phoneNumber.substring(1);
            } else {
                this.phoneNumber = phoneNumber;
            }
            Preferences.putString("phone_number", this.phoneNumber, SdkCore.instance.context);
            SdkCore.instance.logManager.defaultTarget.log(CommonUtils.formatUs("User Phone Number: %s", this.phoneNumber));
        }
    }

    public String getPhoneNumber() {
        if (phoneNumber == null) {
            // Loaded lazily from preferences on the first read. It stays null, and is reloaded on
            // the next call, if nothing was stored.
            phoneNumber = Preferences.getString("phone_number", null, SdkCore.instance.context);
        }
        return phoneNumber;
    }

    /**
     * Each callback only logs the event; none of them changes state.
     */
    public class GoogleApiCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionSuspended(int cause) {
            SdkCore.instance.logManager.defaultTarget.log("GoogleApiClientHelper is suspended with cause code: " + cause);
        }

        @Override
        public void onConnected(Bundle bundle) {
            SdkCore.instance.logManager.defaultTarget.log("GoogleApiClientHelper Connected");
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            SdkCore.instance.logManager.defaultTarget.log("GoogleApiClientHelper failed to connect: " + result);
        }
    }
}
