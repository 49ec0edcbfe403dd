/*
 * Handles incoming Firebase data messages that carry an action name and a JSON object of
 * arguments. The arguments are flattened into a string map, and then the action selects one of
 * three outcomes: starting MelteMexService with a wakeup extra, broadcasting a survey code, or
 * broadcasting a notification title and body. Both broadcasts are limited to this app's package. A
 * message is ignored if its data, its action or its arguments are missing or empty.
 */
package ch.dorlevan.meltemex.lib.remotenotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.dorlevan.meltemex.lib.service.MelteMexService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MelteMexMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String action = null;
        String arguments = null;

        if (remoteMessage != null) {

            Map<String, String> extras = remoteMessage.getData();

            if (extras != null && !extras.isEmpty()) {
                action = extras.get("action");
                if (action != null && !action.isEmpty()) {
                    arguments = extras.get("arguments");
                    // The switch sits inside this check, so even "wakeup", which reads no
                    // arguments, runs only when the arguments string is non-empty, for example
                    // "{}".
                    if (arguments != null && !arguments.isEmpty()) {
                        Map<String, String> argumentsMap = new HashMap<>();

                        // parse arguments
                        try {
                            // A parse exception is swallowed, so argumentsMap keeps only the keys
                            // read before the failure and the action still runs.
                            JSONObject json = new JSONObject(arguments);
                            Iterator<?> keys = json.keys();

                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = json.getString(key);
                                argumentsMap.put(key, value);
                            }
                        } catch (Exception e) {

                        }

                        // Action names not listed below match no case and are ignored.
                        switch (action) {
                            case "wakeup": // App wants to be woken up :)
                                Intent MelteMexServiceIntent = new Intent();
                                MelteMexServiceIntent.setClassName(getApplicationContext(), MelteMexService.class.getName());
                                MelteMexServiceIntent.putExtra("wakeup", true);
                                Context applicationContext = getApplicationContext();
                                // From API 26 a service started from the background has to use
                                // startForegroundService; older versions use plain startService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    applicationContext.startForegroundService(MelteMexServiceIntent);
                                } else {
                                    applicationContext.startService(MelteMexServiceIntent);
                                }
                                break;
                            case "survey": // App wants to receive a server driven survey
                                // A broadcast goes out only for a non-empty surveyCode; for
                                // example {"surveyCode":""} sends nothing.
                                if (argumentsMap.containsKey("surveyCode")) {
                                    String surveyCode = argumentsMap.get("surveyCode");
                                    if (surveyCode != null && !surveyCode.isEmpty()) {
                                        Intent surveyIntent = new Intent();
                                        // setPackage limits the broadcast to this app, so only its
                                        // own receivers for "new_card" receive SURVEY_CODE.
                                        surveyIntent.setPackage(this.getApplication().getPackageName());
                                        surveyIntent.setAction("new_card").putExtra("SURVEY_CODE", surveyCode);
                                        sendBroadcast(surveyIntent);
                                    }
                                }
                                break;
                            case "notification": // App wants to receive a remote notification
                                // Both keys must be present, but their values are passed on
                                // without any null or emptiness check.
                                if (argumentsMap.containsKey("title") && argumentsMap.containsKey("message")) {
                                    String title = argumentsMap.get("title");
                                    String notificText = argumentsMap.get("message");
                                    Intent notificStartIntent = new Intent();
                                    notificStartIntent.setPackage(this.getApplication().getPackageName());
                                    notificStartIntent.setAction("NxService.MELTEMEX_REMOTE_NOTIFICATION");
                                    notificStartIntent.putExtra("REMOTE_NOTIFICATION_TITLE", title);
                                    notificStartIntent.putExtra("REMOTE_NOTIFICATION_BODY", notificText);
                                    sendBroadcast(notificStartIntent);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

}
