package com.mimevo.mamabear;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.view.welcome.WelcomeView;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Calendar;

/**
 * This class handles all the communications with the Google Cloud Messaging service
 *
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * The GCM sender ID identifying the project the device registers with
	 */
	private static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
		
	/**
	 * Initializes the GCM intent service with the GCM unique sender id
	 */
	public GCMIntentService() {
		// The sender id passed here decides which GCM project this device's registrations belong
		// to.
		super(GCM_SENDER_ID);
		Logger.d("GCMIntentService init");
	}

	/**
	 * Occurs when the device registers to this particular application
	 */
	@Override
	protected void onRegistered(Context theContext, String theRegistrationId) {
		Logger.d("Device registered: regId = " + theRegistrationId);		
	}

	/**
	 * Occurs when the device is unregistered to this application 
	 */
	@Override
	protected void onUnregistered(Context theContext, String theArg) {
		Logger.d("unregistered = " + theArg);
	}

	/**
	 * Handles what happens when a message is received from Google Cloud and sent to the device. We are setting the intent to go to the welcome view.
	 */
	@Override
	protected void onMessage(Context theContext, Intent theIntent) {
		Logger.d("new message= ");
		// Null when the payload has no "message" key; it is passed on unchanged as the
		// notification text.
		String aMessage = theIntent.getStringExtra("message");
		
		this.sendGCMIntent(theContext, aMessage);
	}
	
	/**
	 * This method will show a notification with the message that opens the welcome view. Flags are set to bring you back to the current instance of the welcome view
	 * 
	 * @param theContext application context
	 * @param theMessage message
	 */
	private void sendGCMIntent(Context theContext, String theMessage) {	    
		 // This code creates a notification so if the app is running in the background the notification will appear in the notification bar
		 NotificationCompat.Builder builder = new NotificationCompat.Builder(this) 
				 												.setSmallIcon(R.drawable.icon) 
				 												.setContentTitle(getString(R.string.app_name)) 
				 												.setContentText(theMessage)
				 												.setDefaults(Notification.DEFAULT_ALL)
				 												.setStyle(new NotificationCompat.BigTextStyle().bigText(theMessage));

		 Intent resultIntent = new Intent(this, WelcomeView.class); 
		 // If WelcomeView is already in the task, activities above it are cleared and that
		 // instance gets the intent instead of a new one being created.
		 resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 
		 // Handles what happens when you click the notification message
		 PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);		 
		 
		 builder.setContentIntent(resultPendingIntent);

		 NotificationManager aNotifyMgr = (NotificationManager)theContext.getSystemService(Context.NOTIFICATION_SERVICE);		 
		 // The current time truncated to int gives each message its own notification id, so new
		 // messages do not replace older ones; two in the same millisecond would.
		 aNotifyMgr.notify((int)Calendar.getInstance().getTimeInMillis(), builder.build());
	}
	
	@Override
	protected void onError(Context theContext, String theErrorId) {
		Logger.d("Received error: " + theErrorId);
	}

	@Override
	protected boolean onRecoverableError(Context theContext, String theErrorId) {
		// Keeps the base class's retry decision.
		return super.onRecoverableError(theContext, theErrorId);
	}
}
