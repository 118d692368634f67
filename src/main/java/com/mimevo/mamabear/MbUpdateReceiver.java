/*
 * Handles a broadcast by first dropping package-replaced events that are for other packages. It
 * then marks the device as restarted in shared preferences and opens a screen. A logged-in user
 * gets Crashlytics and Flurry tagged with the ids stored for their role, then goes to the mama
 * home page or the cub main activity. A user who is not logged in sees the welcome screen.
 */
package com.mimevo.mamabear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.view.cub.CubMainActivity;
import com.mimevo.mamabear.view.welcome.WelcomeView;
import com.mopub.common.MoPub;

import io.fabric.sdk.android.Fabric;

/**
Class fires on when package is update or on device restart.
 */
public class MbUpdateReceiver extends BroadcastReceiver{

	/**
	 * Reassigned at the start of every onReceive before any use, so each broadcast reads the
	 * preferences fresh.
	 */
	private static SharedPreferences aSharedSettings;
    @Override
    public void onReceive(Context context, Intent intent) {
    	aSharedSettings = context.getSharedPreferences("MamaBearPreferences",0);
    	boolean isUserLoggedIn = aSharedSettings.getBoolean("authenticated",false);

    	// Only package-replaced broadcasts are filtered here; any other action goes straight on to
    	// the restart handling below.
    	if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            try {
                final String packageName = context.getPackageName();
                final String data = intent.getData().getSchemeSpecificPart();
                // An upgrade of any other package returns here, so nothing below runs for it.
                if (!data.equals(packageName)){
                    Logger.d("Detected non-MamaBear upgrade, ignore this broadcast from " + data);
                    return;
                }
                Logger.d("Detected MamaBear upgrade, restarting MamaBear");
            } catch (NullPointerException e){
                // With no data URI the package can't be compared, so the broadcast is treated as
                // this app's own upgrade and handling continues.
                Logger.e("Did not receive any data from intent, can't check the package name");
            }
        }

        SharedPreferences.Editor aPrefEditor = aSharedSettings.edit();
        // Set for every broadcast that gets past the filter, whatever the login state; commit
        // writes synchronously before any activity is started.
        aPrefEditor.putBoolean("isDeviceRestarted", true);
		aPrefEditor.commit();

		if (isUserLoggedIn) {
			Fabric.with(context,new Crashlytics(), new MoPub());

			// A missing role defaults to mama, so only a stored value other than "mama" takes the
			// cub branch.
			String userRole = aSharedSettings.getString("userRole", "mama");
			if (userRole.equals("mama")) {
				Crashlytics.setUserIdentifier(aSharedSettings.getString("mamaUserId", ""));
				Crashlytics.setUserName(aSharedSettings.getString("mamaPhone", ""));
				Crashlytics.setUserEmail(aSharedSettings.getString("mamaEmail", ""));

				FlurryAgent.setUserId(aSharedSettings.getString("mamaUserId", ""));

				MamaBearUtil mamaBearUtil = new MamaBearUtil(context);
				mamaBearUtil.startMamaBearHomePage();
			} else {
				Crashlytics.setUserIdentifier(aSharedSettings.getString("cubUserId", ""));
				Crashlytics.setUserName(aSharedSettings.getString("cubPhone",""));
				Crashlytics.setUserEmail(aSharedSettings.getString("cubEmail",""));

				FlurryAgent.setUserId(aSharedSettings.getString("cubUserId", ""));

				Intent aActivityIntent = new Intent(context,CubMainActivity.class);
				// A receiver's context is not an activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK; the welcome intent below does the same.
				aActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(aActivityIntent);
			}
		} else {
			// Settings say that we have not authenticated yet, so show the
			// welcome screen
			Intent aActivityIntent = new Intent(context, WelcomeView.class);
			aActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(aActivityIntent);
		}
	}
}
