/*
 * Responds to a Firebase token refresh by requesting the current token and subscribing the device
 * to a fixed set of messaging topics. The static helpers wrap the FirebaseMessaging topic
 * subscribe and unsubscribe calls for use elsewhere.
 */
package ch.dorlevan.meltemex.lib.remotenotifications;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MelteMexInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getToken();

        // Three topics are used: the literal "all", the app's package name and one fixed string.
        MelteMexInstanceIDService.subscribeToTopic("all");
        MelteMexInstanceIDService.subscribeToTopic(getApplicationContext().getPackageName());
        MelteMexInstanceIDService.subscribeToTopic("6.8.100.184");
    }

    public static void unsubscribeFromTopic(final String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static void subscribeToTopic(final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }
}
