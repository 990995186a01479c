// Stand-in for the Firebase Crash Reporting service. The real library is not available here; this
// one writes the messages to the Android log instead of sending them.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
