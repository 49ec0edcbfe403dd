/* Stands in for Firebase Cloud Messaging and Instance ID (com.google.firebase), which need a Firebase project that this build has not: messages come as service intents, topics and the token stay on the device. */
package com.google.firebase;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }
}
