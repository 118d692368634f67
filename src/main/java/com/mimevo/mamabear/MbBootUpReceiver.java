package com.mimevo.mamabear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.view.cub.CubMainActivity;
import com.mimevo.mamabear.view.welcome.WelcomeView;
import com.mopub.common.MoPub;

import io.fabric.sdk.android.Fabric;

/**
 * Runs on device boot and opens the screen that matches the saved login state.
 */
public class MbBootUpReceiver extends BroadcastReceiver
{
    private static SharedPreferences aSharedSettings;

    @Override
    public void onReceive(Context context, Intent intent)
    {

	/* This is being called upon a boot of the device
		we need to see if the user has been logged in or not
		and redirect the user to either welcome page (if not logged in)
		or the main activity if logged in */


	aSharedSettings = context.getSharedPreferences("MamaBearPreferences", 0);
   	boolean isUserLoggedIn = aSharedSettings.getBoolean("authenticated", false);

	// Set on every boot, logged in or not; commit writes synchronously before any screen starts.
	SharedPreferences.Editor aPrefEditor = aSharedSettings.edit();
	aPrefEditor.putBoolean("isDeviceRestarted", true);
	aPrefEditor.commit();

	if(isUserLoggedIn == true) {
		// Crashlytics is set up only for logged-in users, before the user calls below.
		Fabric.with(context, new Crashlytics(), new MoPub());
		// An unset role counts as mama.
		String aUserRole = aSharedSettings.getString("userRole", "mama");
		if (aUserRole.equals("mama")) {
			Crashlytics.setUserIdentifier(aSharedSettings.getString("mamaUserId", ""));
			Crashlytics.setUserName(aSharedSettings.getString("mamaPhone", ""));
			Crashlytics.setUserEmail(aSharedSettings.getString("mamaEmail", ""));

			FlurryAgent.setUserId(aSharedSettings.getString("mamaUserId", ""));

			MamaBearUtil mamaBearUtil = new MamaBearUtil(context);
			mamaBearUtil.startMamaBearHomePage();
		} else {
			Crashlytics.setUserIdentifier(aSharedSettings.getString("cubUserId", ""));
			Crashlytics.setUserName(aSharedSettings.getString("cubPhone", ""));
			Crashlytics.setUserEmail(aSharedSettings.getString("cubEmail", ""));

			FlurryAgent.setUserId(aSharedSettings.getString("cubUserId", ""));

			Intent aActivityIntent = new Intent(context, CubMainActivity.class);
			// Required to start an activity from a receiver, which has no activity task of its
			// own.
			aActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(aActivityIntent);
		}

	} else {
		// User not logged in.  Bring to welcome page
		Intent aActivityIntent = new Intent(context, WelcomeView.class);
		aActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(aActivityIntent);
	}
    }

}
