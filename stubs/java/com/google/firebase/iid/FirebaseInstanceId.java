// Stand-in for the Firebase Instance ID service (push tokens). The real library is not available
// here; this one hands out a fixed fake push token, the same on every call.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final String FAKE_TOKEN = "stub-push-token-0000000000";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return FAKE_TOKEN;
    }
}
