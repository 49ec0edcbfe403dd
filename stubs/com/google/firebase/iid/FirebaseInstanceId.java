/* Stands in for Firebase Cloud Messaging and Instance ID (com.google.firebase), which need a Firebase project that this build has not: messages come as service intents, topics and the token stay on the device. */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /** This app instance's token, made once a process. */
    public String getToken() {
        return mToken;
    }
}
