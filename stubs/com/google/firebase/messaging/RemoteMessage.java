/* Stands in for Firebase Cloud Messaging and Instance ID (com.google.firebase), which need a Firebase project that this build has not: messages come as service intents, topics and the token stay on the device. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A message: the extras of the intent it came in. */
public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    /** The String extras, without the reserved keys (google., gcm., from, message_type, collapse_key). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
