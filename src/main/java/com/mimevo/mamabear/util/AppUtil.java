package com.mimevo.mamabear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.mimevo.mamabear.location.LocationFinder;

import java.util.Date;

/** Utility class to perform track requests corresponding to application.
 *
 */
public class AppUtil {
	
	/**
	 * Written by trackSession and read later by locationResult; each session thread sends its own status.
	 */
	private static String itsAppStatus = "";
	private static Util aUtil;
	private static Context itsContext;

	/** To track the application status as foreground.
	 * 
	 * @param theContext
	 */
	public static void trackAppForegroundStatus(Context theContext) {

		final SharedPreferences aSharedSettings = theContext.getSharedPreferences ( 
				"MamaBearPreferences", 0 );

		/** Saving current timestamp into preference as the session start time. */
		final SharedPreferences.Editor aPrefEditor = aSharedSettings.edit();

		final long aSessionStartTime = new Date().getTime();
		aPrefEditor.putLong("sessionStartTime", aSessionStartTime);
		// commit writes synchronously, so the start time is stored before the session is tracked.
		aPrefEditor.commit();

		trackSession(theContext, "foreground");
		
		// Created once and kept for later calls, built with the first context passed.
		if(aUtil == null){
			aUtil = new Util(theContext);
		}
		aUtil.pingLoginCredentials();	

	}

	/** To track the application status as background.
	 * 
	 * @param theContext
	 */
	public static void trackAppBackgroundStatus(Context theContext) {
		trackSession(theContext, "background");
	}

	/**
	 * Sends the application status to the server on a background thread.
	 *
	 * @param theAppStatus
	 */
	private static void trackSession(final Context theContext, final String theAppStatus) {

		itsAppStatus = theAppStatus;
		itsContext = theContext;
		final Thread aThread = new Thread() {

			@Override
			public void run() {

				try {

					final Util aUtil = new Util(itsContext);
					if (aUtil.isInternetConnected()) {
						// The session log is sent with a location of 0,0 rather than a real fix.
						final Location location = new Location("gps");
						location.setLatitude(0d);
						location.setLongitude(0d);
						UserUtil.trackLogSession(itsContext, theAppStatus, location, theContext);
					}

				} catch (Exception theException) {
					Logger.e("Exception occurred while processing location result in Log Session", theException);
				}

			}

		};
		aThread.start();

	}

	/**
	 * Callback for readCurrentLocation. A null location is ignored, and posting happens on a new
	 * thread.
	 */
	static LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult() {
		@Override
		public void gotLocation(final Location theLocation){

			final Thread aThread = new Thread () {
				@Override	
				public void run () {

					if ( theLocation != null ) {

						try {

							final Util aUtil = new Util(itsContext);
							if ( aUtil.isInternetConnected() ) {
								UserUtil.trackLogSession(itsContext, itsAppStatus, theLocation, itsContext);
							}

						} catch ( Exception theException ) {
							Logger.e("Exception occurred while processing location result " +
									"in Log Session", theException);
						}
					}

				}
			};
			aThread.start();


		}
	};

	/** To check if the GPS is enabled or not.
	 * 
	 */
	private static void checkGPS() {

		try {

			// Relies on itsContext having been set by trackSession. The location is read only when
			// the GPS provider is enabled.
			final LocationManager aManager = (LocationManager) itsContext.getSystemService ( 
					Context.LOCATION_SERVICE );
			// getting GPS status
			final boolean aIsGpsEnabled = aManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if ( aIsGpsEnabled ) {

				getCurrentLocation();

			}

		} catch ( Exception theException ) {
			Logger.e("Exception occurred while checking gps settings", theException);
		}

	}

	/** To get current location of the application.
	 *  
	 */
	private static boolean getCurrentLocation() throws Exception {

		try {
			return LocationUtil.readCurrentLocation ( itsContext, locationResult );
		} catch ( Exception theException ) {
			Logger.e("Exception occurred while reading current location", theException);
			throw theException;
		}

	}


}
