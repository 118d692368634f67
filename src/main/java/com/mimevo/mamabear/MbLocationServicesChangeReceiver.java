package com.mimevo.mamabear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;

public class MbLocationServicesChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // When the system notifies us about a change to location services and
        // authenticated=true is in our preferences, the user has logged into the
        // Mamabear app, so push the current Location Services status to the server.
        boolean userLoggedIn = context.getSharedPreferences("MamaBearPreferences", 0).getBoolean("authenticated", false);

        // A missing "authenticated" key counts as logged out, so nothing is sent to the server
        // until the user has logged in.
        if (userLoggedIn) {
            Logger.d("Detected change to Location Services status");
            LocationUtil.updateLocationPermissionsOnServer(context);
        }

    }
}
