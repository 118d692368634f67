// Stand-in for the old GCM client library's registrar. There is no GCM server here: register()
// makes a registration id on the device and delivers it to the app's GCMIntentService as GCM would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {}

    /**
     * This never throws in this stub, whereas the library throws UnsupportedOperationException on
     * a device without the Google services framework.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, 0).getString("regId", "");
    }

    static void setRegistrationId(Context context, String id) {
        context.getSharedPreferences(PREFS, 0).edit().putString("regId", id).commit();
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }

    public static void onDestroy(Context context) {
    }
}
