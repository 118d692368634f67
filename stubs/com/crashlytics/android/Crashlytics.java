// Stand-in for the Crashlytics SDK: crash reports go nowhere here (ACRA's HockeySender is the app's own).
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void setUserIdentifier(String id) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }

    /**
     * Dropped in this stub, whereas the SDK records the throwable as a non-fatal in the next
     * report.
     */
    public static void logException(Throwable throwable) {
    }

    public static void log(String message) {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
