// Stand-in for the Facebook SDK's install reporting: nothing is reported here.
package com.facebook;

import android.content.Context;

public final class Settings {
    private Settings() {}

    public static void publishInstallAsync(Context context, String applicationId) {
    }
}
