// Stand-in for the MobileAppTracker attribution SDK: it measures nothing here.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new MobileAppTracker();
        }
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setGoogleAdvertisingId(String id, boolean limitAdTracking) {
    }

    public void setAndroidId(String androidId) {
    }

    public void setReferralSources(Activity activity) {
    }

    /**
     * Sends nothing here; the real SDK reports sessions and events to its server.
     */
    public void measureSession() {
    }

    public void measureAction(String event) {
    }
}
