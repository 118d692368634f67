/*
 * Runs the cub's home screen: five image buttons open the check-in, family and wallpaper screens
 * or, for COME GET ME and SOS, request a location fix that is turned into an alert. On creation it
 * reads the stored coordinate server URL and phone number from shared preferences, and starts
 * LocationService only once both GPS and network location are on, otherwise asking the user to
 * enable them. The action chosen by a click is kept in static itsCubsAction, which the location
 * callback later reads on its own background thread. A GCM broadcast receiver is registered only
 * while the screen is in the foreground.
 */
package com.mimevo.mamabear.view.cub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.facebook.Settings;
import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.alerts.AlertProcessor;
import com.mimevo.mamabear.location.LocationFinder;
import com.mimevo.mamabear.util.AlertsUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WifiUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * This class represents the home view of mama bear application.
 * It holds the COME GET ME, CHECK IN, SOS, Family and wallpaper buttons.
 * COME GET ME and SOS send alerts to the cub's guardian.
 */
public class CubHomeView extends CubActivity implements View.OnClickListener
{
	ImageButton wallPaperImageButton,itsCheckInButton,itsComeGetMeButton,itsSosButton,familyImageButton;
	String itsConfigObj = "";
	/**
	 * These fields are static, so every instance of this screen shares them, and the last onClick
	 * or onCreate wins.
	 */
	static String itsCubsLocationAddress;
	static SharedPreferences aSharedSettings;
	static String itsDeviceId = "";
	static Util aUtil;
	/**
	 * Action label sent with the alert: onClick sets "PICKUP" or "HELP", and processUserAction
	 * treats "CHECK_IN" as a location update plus alert evaluation.
	 */
	static String itsCubsAction = "";
	static String itsCubsEmoji = "";
	static String itsCubsPhoneNumber = "";
	static String itsUsersCoordinateServerUrl = "";
	static ProgressDialog itsProgressDialog;
	IntentFilter gcmFilter;
	/**
	 * Last GCM payload; kept across recreation through onSaveInstanceState and
	 * onRestoreInstanceState.
	 */
	String broadcastMessage = "No broadcast message";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		gcmFilter = new IntentFilter();
		gcmFilter.addAction("GCM_RECEIVED_ACTION");

		// The layout must be set before initializeVariables, because findViewById returns null
		// until the views exist.
		setContentView(R.layout.cub_home_view_temp);

		// initialize shared setting obj
		aSharedSettings = getSharedPreferences("MamaBearPreferences", 0);

		aUtil = new Util(this);
		// Needs aSharedSettings to be assigned on the line above, since it reads the coordinate
		// server URL and phone number from it.
		loadCubProperties();

		initializeVariables();
		checkAndEnableProviders();

		// Listeners are attached only after initializeVariables has looked up the buttons; in the
		// other order these calls would throw NullPointerException.
		itsCheckInButton.setOnClickListener(this);
		itsComeGetMeButton.setOnClickListener(this);
		itsSosButton.setOnClickListener(this);
		familyImageButton.setOnClickListener(this);
		wallPaperImageButton.setOnClickListener(this);

		// device reboot 
		boolean isDeviceRestarted = aSharedSettings.getBoolean("isDeviceRestarted", false);
		// The flag is cleared and committed before the task goes to the background, so only the
		// first launch after the flag is set is hidden and the next launch shows the screen
		// normally.
		if(isDeviceRestarted)
		{
			// update the setting
			SharedPreferences.Editor aPrefEditor = aSharedSettings.edit();
			aPrefEditor.putBoolean("isDeviceRestarted", false);
			aPrefEditor.commit();

			// move the home view into background
			moveTaskToBack(true);
		}

	}

	@Override
	public void onClick(View theView) 
	{

		// The three navigation buttons just start another activity; COME GET ME and SOS differ
		// only in the action label set before triggerAlerts.
		switch(theView.getId())
		{
		case R.id.wallPaperImageButton:
		{
			Intent intent = new Intent(this,CubWallPaperView.class);
			startActivity(intent);
			break;
		}
		case R.id.familyImageButton:
		{
			startActivity(new Intent(this, CubFamilyView.class));
			break;
		}
		case R.id.ibCubHVCheckin:
		{
			Intent aIntent = new Intent(this,CubCheckInView.class);
			startActivity(aIntent);
			break;
		}
		case R.id.ibCubHVComeGetMe:
		{
			itsCubsAction = "PICKUP";
			triggerAlerts();
			break;
		}
		case R.id.ibCubHVSOS:
		{
			itsCubsAction = "HELP";
			triggerAlerts();
			break;
		}
		
		default:
			break;
		}
	}

	private void loadCubProperties()
	{
		// Each missing preference falls back to an empty string, so later string concatenation and
		// equals calls do not see null.
		try
		{
			// fetch the user configured data
			itsConfigObj  = aSharedSettings.getString("configJson", "");
			itsUsersCoordinateServerUrl = aSharedSettings.getString("coordinateServerUrl", "");
			// cub's phone number
			itsCubsPhoneNumber = aSharedSettings.getString("cubPhone", "");
		}
		catch(Exception theException)
		{
			Logger.e("Exception occurred while loading cub properties in CubHomeView.", theException);
		}
	}


	private void initializeVariables() 
	{
		itsCheckInButton = (ImageButton)findViewById(R.id.ibCubHVCheckin);
		itsComeGetMeButton = (ImageButton)findViewById(R.id.ibCubHVComeGetMe);
		itsSosButton = (ImageButton)findViewById(R.id.ibCubHVSOS);
		familyImageButton = (ImageButton)findViewById(R.id.familyImageButton);
		wallPaperImageButton = (ImageButton)findViewById(R.id.wallPaperImageButton);
	}

	/**
	 * Shows a progress dialog while the device ID and provider state are read, and the finally
	 * block dismisses it on success or failure.
	 */
	private void checkAndEnableProviders() 
	{
		try 
		{
			itsProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			itsDeviceId = tm.getDeviceId();

			boolean isGpsEnabled = LocationUtil.isGpsEnabled(this);
			boolean isNetworkEnabled = LocationUtil.isNetworkEnabled(this);

			// The four branches cover every GPS and network combination: only both enabled starts
			// LocationService, and each other case shows a dialog whose text names the disabled
			// provider.
			if (isGpsEnabled && isNetworkEnabled) 
			{
				startService(new Intent(this, LocationService.class));
			}
			else if (!isGpsEnabled && !isNetworkEnabled)
			{
				enableLocationSettings(getString(R.string.alert_text));
			}
			else if  (!isGpsEnabled)
			{
				enableLocationSettings(getString(R.string.gps_alert_text));
			}
			else if (!isNetworkEnabled)
			{
				enableLocationSettings(getString(R.string.network_alert_text));
			}
		}
		catch (Exception theException)
		{
			Logger.e("Exception occurred while checking gps settings in CubHomeView", theException);
		}
		finally
		{
			itsProgressDialog.dismiss();
		}

	}


	private void enableLocationSettings(String theAlertText) 
	{
		AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the only way out is Ok, which opens the system
		// location settings with request code 1; the result comes back in onActivityResult.
		aDialogBuilder.setMessage(theAlertText)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(final DialogInterface theDialog, final int theId) 
			{
				Intent aCallGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(aCallGPSSettingIntent, 1);
			}
		});

		AlertDialog aAlertDialog = aDialogBuilder.create();
		aAlertDialog.show();
	}

	/**
	 * Repeats the provider check from checkAndEnableProviders whatever the request or result code,
	 * so the settings dialog keeps coming back until both GPS and network are enabled and the
	 * service starts.
	 */
	protected void onActivityResult(int theRequestCode, int theResultCode, Intent theIntent)
	{
		try
		{
			boolean isGpsEnabled = LocationUtil.isGpsEnabled(this);
			boolean isNetworkEnabled = LocationUtil.isNetworkEnabled(this);
			if (isGpsEnabled && isNetworkEnabled) 
			{
				startService(new Intent(this, LocationService.class));
			}
			else if (!isGpsEnabled && !isNetworkEnabled)
			{
				enableLocationSettings(getString(R.string.alert_text));
			}
			else if  (!isGpsEnabled)
			{
				enableLocationSettings(getString(R.string.gps_alert_text));
			}
			else if (!isNetworkEnabled)
			{
				enableLocationSettings(getString(R.string.network_alert_text));
			}
		}
		catch(NumberFormatException theNumberFormatException)
		{
			Logger.e("Exception occurred while starting location processor", theNumberFormatException);
		}
		catch (Exception theException)
		{
			Logger.e("Exception occurred while starting location processor", theException);
		}
	}
	
	

	private void checkInCurrentLocation()
	{
		try
		{
			
			boolean isReadSuccessful = getCurrentLocation();

	        // The toast only reflects that readCurrentLocation returned true; the location itself
	        // is handled later in locationResult.
	        if(isReadSuccessful)
			{
				ToastMsgUtil.showSuccessMessage("Successfully checked-in cub's current location!", this);
			}	

		}
		catch(Exception theException)
		{
			Logger.e("Exception occurred while doing check-in", theException);
		}

	}

	/**
	 * The success toast means the location request was started; the alert is built and posted from
	 * locationResult.gotLocation, and the failure toast appears only when getCurrentLocation
	 * throws.
	 */
	private void triggerAlerts()
	{
		try
		{
			boolean isReadSuccessful = getCurrentLocation();

			if (isReadSuccessful)
			{
				ToastMsgUtil.showSuccessMessage("Alert sent successfully!", this);
			}
		}
		catch(Exception theException)
		{
			Logger.e("Exception occurred while triggering alerts in CubHomeView", theException);
			ToastMsgUtil.showMessage("Failed to create alerts, please try again!", this);
		}

	}

	/**
	 * Returns readCurrentLocation's result and shows the read-location error toast when it is
	 * false; exceptions are logged and rethrown, so callers choose their own failure message.
	 */
	private boolean getCurrentLocation() throws Exception
	{
		try
		{
			boolean isReadSuccessful = LocationUtil.readCurrentLocation(this, locationResult);
			if(!isReadSuccessful)
			{
				ToastMsgUtil.showMessage(getString(R.string.read_location_error), this);
			}
	        return isReadSuccessful;
		}
		catch(Exception theException)
		{
			Logger.e("Exception occurred while reading current location", theException);
			throw theException;

		}
		
	}
	

	/**
	 * Callback that receives a fix and handles it on a new thread, so the network work in
	 * processUserAction stays off the calling thread.
	 */
	LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult()
	{

		@Override
		public void gotLocation(Location theNewFix) 
		{
			Thread aThread = new Thread()
			{
				@Override
				public void run()
				{
					Util aUtil = new Util(CubHomeView.this);
					// check for internet connectivity
					if(aUtil.isInternetConnected() && null != theNewFix)
					{
						try
						{
							WifiUtil aWifiUtil = new WifiUtil(CubHomeView.this,LocationService.getWifiInstance());
							boolean hasConnectedWifi = aWifiUtil.hasConnectedWifi();
							// Choice of fix: with a connected Wi-Fi network the fix is combined
							// with Wi-Fi data; without one, a fix whose accuracy is under 500
							// metres is used as it is, for example 120 m, and a fix with 800 m or
							// with no accuracy value at all makes the code request a new location
							// instead.
							if (hasConnectedWifi)
							{
								Location aBestFix = LocationUtil.associateAndGetBestFix(aWifiUtil, theNewFix, null);
								processUserAction(aBestFix);
							}
							else if (theNewFix.hasAccuracy() && theNewFix.getAccuracy() < 500.0F)
							{
								processUserAction(theNewFix);
							}
							else if(itsCubsAction.equals("CHECK_IN")){
								checkInCurrentLocation();
							}
							else
							{
								triggerAlerts();
							}
						}
						catch(Exception theException)
						{
							Logger.e("Exception occurred while processing location result", theException);
						}
					}

				}
			};
			aThread.start();

		}
	};




	/**
	 * Builds a location DTO from the fix and posts it to the coordinate server, then logs rather
	 * than rethrows service and URL errors.
	 */
	private void processUserAction(Location theBestFix) 
	{
		try
		{
			// url to send alerts to cub's guardian
			URL aCoordinateServerAlertUrl = new URL(itsUsersCoordinateServerUrl + "/client/alerts/insertAlertsV3");

			// create location dto
			com.mimevo.mamabear.dto.Location aCubLocation = new com.mimevo.mamabear.dto.Location();
			// Locale.US keeps a dot as the decimal separator whatever the device language, and
			// %.7f rounds to seven places: a latitude of 37.42199987 becomes "37.4219999".
			aCubLocation.setLat(String.format(Locale.US, "%.7f", theBestFix.getLatitude()));
			aCubLocation.setLng(String.format(Locale.US, "%.7f", theBestFix.getLongitude()));

			// The fix time is in milliseconds since the epoch and is formatted in the device's
			// default time zone, whose name the zzz pattern adds to the string.
			SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
			Date aVisitedDate = new Date(theBestFix.getTime());
			aCubLocation.setDateTime(aDateFormat.format(aVisitedDate));

			aCubLocation.setDistance("0");
			aCubLocation.setSpeed("0");
			aCubLocation.setTimeInView("0");
			aCubLocation.setStops("1");
			aCubLocation.setAccuracy(Float.toString(theBestFix.getAccuracy()));

			// For a check-in the location update is sent first, then the alert, then the local
			// alert rules are run on the same DTO; PICKUP and HELP only send the alert.
			if(itsCubsAction.equals("CHECK_IN"))
			{
				// sending cub's current geo-location to server
				MbServices aService = new MbServices(this);
				aService.sendLocationUpdate(itsCubsPhoneNumber,  itsDeviceId, aCubLocation);
				// send the user action as an alert
				AlertsUtil.createAndSendAlerts(this, itsCubsAction,itsCubsEmoji, aCoordinateServerAlertUrl, theBestFix);
				
				/***** Evaluate Alerts *****/
				AlertProcessor alertProcessor =new  AlertProcessor(this);
				alertProcessor.evaluateAndCreateAlerts(aCubLocation);
			}
			else
			{
				AlertsUtil.createAndSendAlerts(this, itsCubsAction, itsCubsEmoji, aCoordinateServerAlertUrl, theBestFix);
			}

		}
		catch(MbServices.MamaBearServicesError theServicesError)
		{
			Logger.e(theServicesError.getMessage(), theServicesError);
		}
		catch(MalformedURLException theMalformedURLException)
		{
			Logger.e("Exception occurred while processing location result", theMalformedURLException);
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("BroadcastMessage", broadcastMessage);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);

		broadcastMessage = savedInstanceState.getString("BroadcastMessage");
	}

	/**
	 * Once the application moves to background from foreground mode, 
	 * broadcast receiver is unregistered.
	 */
	@Override
	protected void onPause()
	{
		// unregister broadcast receiver for gcm received event
		unregisterReceiver(gcmReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		registerReceiver(gcmReceiver, gcmFilter);
		setupCubActivityRelativeLayout();
	    Settings.publishInstallAsync(this, Util.getFacebookAppId());
	}

	/**
	 * Once the activity is being destroyed, release the GCM resources.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			// release GCM resources
			GCMRegistrar.onDestroy(getApplicationContext());

			super.onDestroy();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * This BroadcastReceiver is registered while the view is in the foreground.
	 * onReceive() gets called when a GCM_RECEIVED_ACTION broadcast arrives.
	 */
	private BroadcastReceiver gcmReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context theContext, Intent theIntent) 
		{
			// Reads the "gcm" extra of each GCM_RECEIVED_ACTION broadcast and overwrites
			// broadcastMessage with it, which may be null when the extra is missing.
			broadcastMessage = theIntent.getExtras().getString("gcm");
			if (broadcastMessage != null) 
			{
				System.out.println(broadcastMessage);
			}
		}
	};    

	@Override
	public void onBackPressed() 
	{
		// Back sends the whole task to the background instead of finishing this activity, so the
		// home screen stays alive.
		moveTaskToBack(true);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
