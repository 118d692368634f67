package com.mimevo.mamabear;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.alerts.AlertProcessor;
import com.mimevo.mamabear.dao.WifiDatabaseHandler;
import com.mimevo.mamabear.location.LocationFinder;
import com.mimevo.mamabear.util.AlertsUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WifiUtil;
import com.mimevo.mamabear.util.key.LocationConfigKey;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * LocationService is a Service class that handles the location
 * The service connects to Google Play Services and requests location
 * updates to be sent to it.  Received locations are filtered and
 * sent to the MamaBear servers.
 *
 */
public class LocationService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    IBinder mBinder = new LocalBinder();
    Location mOldLocation = null;
    JSONObject itsConfigJson = null;
    long itsOldLocationCapturedTime;
    double mLastLatitude = 0;
    double mLastLongitude = 0;
    long mLastLocationTime = 0;
    long itsTiv = 0;
    SharedPreferences itsSharedSettings;

    static String itsUserPhoneNumber;
    static String itsRole;
    static String itsUsersCoordinateServerUrl;
    static String itsDeviceId;
    static WifiDatabaseHandler itsWifiDatabaseHandler = null;

    /**
     * Read the settings, store the context and create the location client
     */
    @Override
    public void onCreate() {
	// Reads settings, keeps this instance as context and callbacks, and builds the one-minute
	// high-accuracy request and the client.
	Logger.f(this, "onCreate");
        Logger.c("onCreate");
	super.onCreate();
        // The handler is static and replaced on every onCreate; getWifiInstance returns null until
        // the first one.
        itsWifiDatabaseHandler = new WifiDatabaseHandler(this);

	itsSharedSettings = getSharedPreferences("MamaBearPreferences", 0);
        itsUserPhoneNumber = itsSharedSettings.getString("cubPhone", "");
 	itsUsersCoordinateServerUrl = itsSharedSettings.getString("coordinateServerUrl", "");
        itsRole = itsSharedSettings.getString("userRole", "mama");

        // The phone number sent with each update depends on the role; an unset role counts as
        // mama.
        if (itsRole.equals("mama")) {
            itsUserPhoneNumber = itsSharedSettings.getString("mamaPhone", "");
        } else {
            itsUserPhoneNumber = itsSharedSettings.getString("cubPhone", "");
        }

        mContext = this;
        mConnectionCallback = this;
        mConnectionFailedCallback = this;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the READ_PHONE_STATE permission; the value goes out as the ESN of every update.
        itsDeviceId = telephonyManager.getDeviceId();

        mInProgress = false;

        mLocationRequest = LocationRequest.create();
        // Always use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // One fix per minute
        mLocationRequest.setInterval(60000);
        // Accept updates at most every 15 seconds
        mLocationRequest.setFastestInterval(15000);

        // Create a new location client for connecting to Google Play services
        mLocationClient = new LocationClient(mContext, mConnectionCallback, mConnectionFailedCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	super.onStartCommand(intent, flags, startId);

        Logger.f(mContext, "onStartCommand");
        Logger.c("onStartCommand");

	// onDestroy and onDisconnected null the client, so it is rebuilt before its state is checked.
	setUpLocationClientIfNeeded();

	// Only the first start connects; later start commands while connected, connecting or in
	// progress just return START_STICKY.
	if(!mLocationClient.isConnected() && !mLocationClient.isConnecting() && !mInProgress) {
		Logger.e(DateFormat.getDateTimeInstance().format(new Date()) + ": Started");
	 	mInProgress = true;
		mLocationClient.connect();
		Notification notification = new NotificationCompat.Builder(this).setContentTitle(getText(R.string.app_name)).setSmallIcon(R.drawable.app_notitification).build();
		// Runs in the foreground with notification id 1 so the system is less likely to kill it
		// for memory.
		startForeground(1, notification);
	}

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    private void setUpLocationClientIfNeeded() {
        if(mLocationClient == null) {
            mLocationClient = new LocationClient(
                    mContext,
                    mConnectionCallback,
                    mConnectionFailedCallback);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.c("onLocationChanged");

        try {
            // Equal latitude and longitude is only reported to Crashlytics; the fix is still
            // logged and processed below.
            if (location.getLatitude() == location.getLongitude()) {
                throw new InvalidLatLongException("Received invalid GPS coordinates");
            }
        } catch (InvalidLatLongException e) {
            Logger.e(e.getMessage());
            Crashlytics.logException(e);
        }

        // Must run before processLocation: it builds mCurrentLocationString, the prefix of that
        // method's log lines.
        PrintLocationInformation(location);

        try {
            processLocation(location);
        } catch (Exception e) {
            Logger.e("Received exception from processLocation", e);
        }

    }

    //
    // PrintLocationInformation
    //
    // Builds a summary of the current location information used as a prefix for log messages
    //
    private void PrintLocationInformation(Location location) {
        try {
            double newLatitude = location.getLatitude();
            double newLongitude = location.getLongitude();
            Date newLocationTime = new Date();

            float[] distance = new float[1];

            // Without a previous location time, use the time of this location
            if (mLastLocationTime == 0) {
                mLastLocationTime = location.getTime();
            }

            // Without a previous position there is no distance travelled
            if (mLastLatitude == 0 && mLastLongitude == 0) {
                // A stored fix at exactly 0,0 also counts as no previous position.
                distance[0] = 0;
            } else {
                Location.distanceBetween(newLatitude, newLongitude, mLastLatitude, mLastLongitude, distance);
            }

            // Measured from the last fix's time to the current wall clock. Both units truncate:
            // 90500 ms gives sec=0090 and min=001.
            long duration = newLocationTime.getTime() - mLastLocationTime;
            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);
            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            double metersPerSeconds = location.getSpeed();
            // E.g. 10 m/s shows as spd=22.4.
            double milesPerHour = metersPerSeconds * LocationConfigKey.METERS_PER_SECOND_TO_MILES_PER_HOUR;

            // Zeros in the patterns pad the width, e.g. an accuracy of 12.5 m shows as acc=0012.5.
            NumberFormat latFormat = new DecimalFormat("00.0000000");
            NumberFormat lngFormat = new DecimalFormat("00.0000000");
            NumberFormat accFormat = new DecimalFormat("0000.0");
            NumberFormat spdFormat = new DecimalFormat("00.0");
            NumberFormat dstFormat = new DecimalFormat("000.0");
            NumberFormat secFormat = new DecimalFormat("0000");
            NumberFormat minFormat = new DecimalFormat("000");

            StringBuilder msg = new StringBuilder();

            msg.append("lat=");
            msg.append(latFormat.format(location.getLatitude()));
            msg.append(" ");
            msg.append("lng=");
            msg.append(lngFormat.format(location.getLongitude()));
            msg.append(" ");
            msg.append("acc=");
            msg.append(accFormat.format(location.getAccuracy()));
            msg.append(" ");
            msg.append("spd=");
            msg.append(spdFormat.format(milesPerHour));
            msg.append(" ");
            msg.append("dst=");
            msg.append(dstFormat.format(distance[0]));
            msg.append(" ");
            msg.append("sec=");
            msg.append(secFormat.format(diffSeconds));
            msg.append(" ");
            msg.append("min=");
            msg.append(minFormat.format(diffMinutes));
            msg.append(" : ");

            // If building fails the previous string stays as the prefix; before the first success
            // it prints as null.
            mCurrentLocationString = msg.toString();
        } catch (Exception e) {
            Logger.e("Received an error printing GPS information", e);
        }

    }
    /**
     * When the LocationService is bound to, return the local binder
     */
    @Override
    public IBinder onBind(Intent intent) {
	return mBinder;
    }

    /**
     * Lets a client in the same process get the service object directly.
     */
    public class LocalBinder extends Binder {
	public LocationService getServerInstance() {
		return LocationService.this;
	}
    }

    /**
     * Release the location client and report the shutdown
     */
    @Override
    public void onDestroy() {
	Logger.f(mContext, "onDestroy");
        Logger.c("onDestroy");

	mInProgress = false;
        mRetryHandler.removeCallbacksAndMessages(null);
        if(mLocationClient != null) {
	    mLocationClient.disconnect();
	    mLocationClient = null;
        }

        try {
            // Thrown and caught at once only to record the shutdown in Crashlytics.
            throw new LocationServiceDestroyedEvent("Location Service Shut Down");
        } catch (LocationServiceDestroyedEvent e) {
            Logger.e(e.getMessage());
            Crashlytics.logException(e);
        }

	Logger.d("Destroyed.  Please re-connect");
	super.onDestroy();
    }

    /**
     * In this class each of these types is thrown and caught at once to log an event to
     * Crashlytics.
     */
    public class LocationServiceDestroyedEvent extends Exception {
        public LocationServiceDestroyedEvent(String message) {
            super(message);
        }
    }

    public class DisconnectedGooglePlayServices extends Exception {
        public DisconnectedGooglePlayServices(String message) {
            super(message);
        }
    }

    public class LocationServiceShuttingDown extends Exception {
        public LocationServiceShuttingDown(String message) {
            super(message);
        }
    }

    public class GooglePlayConnectionFailed extends Exception {
        public GooglePlayConnectionFailed(String message) {
            super(message);
        }
    }


    public class InvalidLatLongException extends Exception {
        public InvalidLatLongException(String message) {
            super(message);
        }
    }

    /**
     * When the location services are connected, request location updates
     */
    @Override
    public void onConnected(Bundle bundle) {
	Logger.f(mContext, "onConnected");
        Logger.c("onConnected");

        // While the client still reports connecting, check again in 10 seconds without blocking
        // the calling thread.
        if (mLocationClient.isConnecting()) {
            Logger.c("LocationClient is still connecting.  Check again once it had time to finish.");
            mRetryHandler.postDelayed(new Runnable() {
                public void run() {
                    onConnected(bundle);
                }
            }, 10000);
            return;
        }

        if (mLocationClient.isConnected()) {
            Logger.c("Verified LocationClient is connected");
            // Only a verified connection starts updates and resets the retry count that
            // retryConnection checks.
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
            mNumberOfRetries = 0;
        } else {
            Logger.c("LocationClient still not connected");
            mLocationClient.disconnect();
        }
    }

    /**
     * If the location services have disconnected, drop the client and try to reconnect
     */
    @Override
    public void onDisconnected() {
	Logger.f(mContext, "onDisconnected");
        Logger.c("onDisconnected");

        // Cleared so that onStartCommand may connect again.
        mInProgress = false;

        // Destroy the current location client (make it garbage collected)
        mLocationClient = null;

        // Set a timeout of 10 seconds, without blocking this thread, and then try to reconnect
        mRetryHandler.postDelayed(new Runnable() {
            public void run() {
                retryConnection();
            }
        }, 10000);
    }

    /**
     * Posts one reconnect attempt to a Handler on the calling thread, which must have a Looper.
     * Attempts are counted across calls and reset only by onConnected: calls 1 to 3 build a new
     * client and connect, the fourth stops the service.
     */
    private void retryConnection() {

        // Create a fresh runnable
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                Logger.c("retryConnection");
                mNumberOfRetries++;

                // After more than 3 attempts give up and shut the service down
                if (mNumberOfRetries > 3) {
                    try {
                        Logger.c("Giving up attempting to connect to Google Play Services");
                        throw new LocationServiceShuttingDown("Unable to reconnect to Google Play services, shutting service down");
                    } catch (LocationServiceShuttingDown e) {
                        Crashlytics.logException(e);
                        stopSelf();
                    }
                } else {
                    try {
                        Logger.c("We got disconnected from Google Play Services, attempting to reconnect");
                        throw new DisconnectedGooglePlayServices("Lost connection to Google Play Services, attempting to reconnect");
                    } catch (DisconnectedGooglePlayServices e) {
                        Crashlytics.logException(e);
                        Logger.f(mContext, "Attempting to reconnect to Google Play Services");
                        // Always a fresh client; the old one is never reused after a disconnect or
                        // failure.
                        mLocationClient = null;
                        mLocationClient = new LocationClient(mContext, mConnectionCallback, mConnectionFailedCallback);
                        mLocationClient.connect();
                        Logger.f(mContext, "Called LocationClient.connect");
                    }
                }
            }
        };
        // Execute the runnable using a post
        handler.post(r);
    }



    /**
     *  Handle the failure of the class failing to connect to the location services
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
	Logger.f(mContext, "onConnectionFailed");
        Logger.c("onConnectionFailed");

	Logger.f(mContext, "Error Code = " + connectionResult.getErrorCode());
        Logger.c("Error Code = " + connectionResult.getErrorCode());

	// Cleared so a later start command may connect. hasResolution only changes the log; every
	// failure retries.
	mInProgress = false;

	if(connectionResult.hasResolution()) {
		Logger.f(mContext, "Google Play error has a resolution");
                Logger.c("Google Play error has a resolution");
	} else {
		Logger.f(mContext, "Google Play error does NOT have a resolution");
                Logger.c("Google Play error does NOT have a resolution");
	}

        retryConnection();
    }

    //
    // processLocation receives the location record from onLocationChanged and processes it
    // when it has an accuracy within the threshold; otherwise the location is ignored.
    //
    private void processLocation(Location theLocation) {
        WifiUtil aWifiUtil = new WifiUtil(this, itsWifiDatabaseHandler);
        aWifiUtil.hasConnectedWifi();

        // Accuracy must be known and at most 50 m; exactly 50 passes. Each accepted fix is handled
        // on its own new thread.
        if (theLocation != null && theLocation.hasAccuracy() && !(theLocation.getAccuracy() > LocationConfigKey.LOCATION_ACCURACY_MINIMUM_METERS)) {
            Thread aThread = new Thread() {
                    public void run() {
                        sendAndEvaluateCoordinates(theLocation);
                    }
            };
            aThread.start();
        } else {
            Logger.f(mContext, this.mCurrentLocationString + "Location is not accurate enough to consider, ignoring this location");
        }
    }

    //
    // This function sends the location to the MamaBear servers for a new geo position update
    //
    private void sendAndEvaluateCoordinates(Location newLocation)
    {
        com.mimevo.mamabear.dto.Location aLocation;

        try
        {
            aLocation = new com.mimevo.mamabear.dto.Location();
            aLocation.setPhone(itsUserPhoneNumber);
            aLocation.setEsn(itsDeviceId);
            // String.format uses the default locale, which decides the decimal separator; seven
            // decimals are about a centimetre.
            aLocation.setLat(String.format("%.7f", newLocation.getLatitude()));
            aLocation.setLng(String.format("%.7f", newLocation.getLongitude()));

            // If the formatted lat or lng uses a comma as decimal separator, replace it with a period.

            if (aLocation.getLat().contains(",") || aLocation.getLng().contains(",")) {
                aLocation.setLat(aLocation.getLat().replace(',', '.'));
                aLocation.setLng(aLocation.getLng().replace(',', '.'));
            }

            // Also uses the default locale and time zone; zzz appends the zone name.
            SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
            java.util.Date aVisitedDate = new java.util.Date(newLocation.getTime());

            aLocation.setDateTime(aDateFormat.format(aVisitedDate));
            aLocation.setAccuracy(Float.toString(newLocation.getAccuracy()));

            // Null indicates that this is the first trip point in memory and we can't figure out distance traveled,
            // speed at this point in time, time in view or stops.  So set them all to zero
            if (mOldLocation == null) {
                aLocation.setDistance("0");
                aLocation.setTimeInView("0");
                aLocation.setSpeed("0");
                aLocation.setStops("0");
            } else {  // We have more than one point, can now begin calculating distance, time in view, speed and stops

                // Seconds since the last sent fix, not the last received one, since rejected fixes
                // return before the reference moves. E.g. 1,800,000 ms gives 1800, which forces
                // the send.
                int timeInView = (int) ((newLocation.getTime() - itsOldLocationCapturedTime) / 1000);

                // force sending the update when the time in view reaches 30 minutes
                boolean forceAlert = (LocationConfigKey.FORCED_LOCATION_SEND_SECONDS <= timeInView);

                float distance = newLocation.distanceTo(mOldLocation);

                // Checked in this order: under 100 m rejects first, then under 15 s; a forced send
                // skips both.
                if (distance < LocationConfigKey.DISTANCE_FILTER && forceAlert == false) {
                    Logger.f(mContext, this.mCurrentLocationString + "Not sending location update because distance " + distance + " is less than " + LocationConfigKey.DISTANCE_FILTER);
                    return;
                } else {
                    aLocation.setDistance("" + distance);
                }

                if (timeInView < LocationConfigKey.LOCATION_UPDATE_FAST_INTERVAL && forceAlert == false) {
                    Logger.f(mContext, this.mCurrentLocationString + "Not sending location update because time " + timeInView + " is less than " + LocationConfigKey.LOCATION_UPDATE_FAST_INTERVAL);
                    return;
                } else {
                    aLocation.setTimeInView("" + timeInView);
                }

                double aSpeed = 0;

                // An unknown or negative speed is sent as 0.0.
                if (newLocation.hasSpeed() && 0.0f <= newLocation.getSpeed()) {
                    aSpeed = newLocation.getSpeed();
                }

                aLocation.setSpeed(("" + aSpeed));

                //
                // If the time in view is at least six minutes then we consider this location to be "stopped".
                // The message is still sent to the server
                //

                int stops = (LocationConfigKey.STOP_UPDATE_DURATION <= timeInView) ? 1 : 0;
                aLocation.setStops(Integer.toString(stops));
            }

            // If we have passed tests so far, then record the GPS points into memory for future processing
            mLastLatitude = newLocation.getLatitude();
            mLastLongitude = newLocation.getLongitude();
            mLastLocationTime = newLocation.getTime();

            // A copy, so later changes to the caller's object do not move the reference.
            mOldLocation = new Location(newLocation);
            itsOldLocationCapturedTime = newLocation.getTime();

	    // Updating Alert values
	    AlertsUtil.getAndUpdateAlertAssignmentValues(this);

            Logger.f(mContext, this.mCurrentLocationString + "Sending new location to the server");
            MbServices services = new MbServices(mContext);
			services.sendLocationUpdate(itsUserPhoneNumber, itsDeviceId, aLocation);


            // Alerts are only evaluated for a cub; a mama bear does not check alerts here

            if (itsRole.equals("mama")) {
                Logger.d("This is a guardian, not checking for alerts.");

            } else {
                AlertProcessor alertProcessor = new AlertProcessor(this);
                alertProcessor.evaluateAndCreateAlerts(aLocation);
            }
	}
        catch (MbServices.MamaBearServicesError e)
        {
            Logger.f(mContext, "Exception occurred while processing location record in onLocationChange listener");
            Logger.e(e.getMessage(), e);
        }
    }
    //
    // end sendAndEvaluateCoordinates
    //

    private void sendCubsCurrentLocation() {
        LocationUtil.readCurrentLocation(this, locationResult);
    }

    /**
     * Each fix is handled on a new thread, and only when the internet is reachable and the fix is
     * not null.
     */
    LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult(){

        @Override
        public void gotLocation(final Location theLocation){

            //We got a location fix from the GPS or Network provider. Do something with it.

            Thread aThread = new Thread() {
                public void run() {

                    Util aUtil = new Util(LocationService.this);

                    if(aUtil.isInternetConnected() && theLocation != null) {
                        WifiUtil aWifiUtil = new WifiUtil(LocationService.this, itsWifiDatabaseHandler);

                        if (aWifiUtil.hasConnectedWifi()) {
                            Location aValidLocation;
                            aValidLocation = LocationUtil.associateAndGetBestFix(aWifiUtil, theLocation, null);
                            processCoordinates(aValidLocation);
                        } else {    // Without a wifi connection the location is only reported if it is accurate enough.
                            // Strictly under 50 m here, while processLocation also accepts exactly
                            // 50.
                            if (theLocation.hasAccuracy() && (theLocation.getAccuracy() < LocationConfigKey.LOCATION_ACCURACY_MINIMUM_METERS)) {
                                processCoordinates(theLocation);
                            }
                        }
                    }
                }
            };

            aThread.start();
        }
    };

    /**
     * Sends one fix without distance or time filtering; a stop is judged from the time since the
     * previous fix sent here.
     */
    private void processCoordinates(Location theValidLocation) {
        com.mimevo.mamabear.dto.Location aLocation;
        try {
            aLocation = new com.mimevo.mamabear.dto.Location();

            aLocation.setLat(String.format(Locale.US, "%.7f", theValidLocation.getLatitude()));
            aLocation.setLng(String.format(Locale.US, "%.7f", theValidLocation.getLongitude()));

	    SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
            java.util.Date aVisitedDate = new java.util.Date(theValidLocation.getTime());

	    aLocation.setDateTime(aDateFormat.format(aVisitedDate));
            // Distance, speed and time in view are sent as zeros.
            aLocation.setDistance("0");
            aLocation.setSpeed("0");
            aLocation.setTimeInView("0");

            int stops = 0;

            if (0 != itsTiv) {
                // stopsUpdateInterval is read as minutes: 5 gives 300 s, and a stop needs more
                // than that since itsTiv.
                double aStopsTime = 60 * itsConfigJson.getDouble("stopsUpdateInterval");
                double aTimeInView = (theValidLocation.getTime() - itsTiv) / 1000;

                if (aStopsTime < aTimeInView) {
                    stops = 1;
                }
            }

            aLocation.setStops(Integer.toString(stops));

            // Unknown accuracy is sent as 0.0.
            Float aAccuracy = 0f;

            if (theValidLocation.hasAccuracy()) {
                aAccuracy = theValidLocation.getAccuracy();
            }

            aLocation.setAccuracy(Float.toString(aAccuracy));

            MbServices services = new MbServices(mContext);
			services.sendLocationUpdate(itsUserPhoneNumber, itsDeviceId, aLocation);

            Logger.c("processCoordinates: latitude = " + aLocation.getLat());
            Logger.c("processCoordinates: longitude = " + aLocation.getLng());

            // Set the value of itsTiv:
            itsTiv = theValidLocation.getTime();

            // Alerts are only evaluated for a cub; a mama bear does not check alerts here

            if (itsRole.equals("mama")) {
                Logger.d("This ia a guardian, not checking for alerts");

            } else {
                AlertProcessor alertProcessor = new AlertProcessor(mContext);
                alertProcessor.evaluateAndCreateAlerts(aLocation);
            }
        } catch (MbServices.MamaBearServicesError e) {
            Logger.e(e.getMessage(), e);
        } catch (Exception theException) {
            theException.printStackTrace();
        }
    }

    /**
     * Null until onCreate has run once.
     */
    public static WifiDatabaseHandler getWifiInstance() {
        return itsWifiDatabaseHandler;
    }

    private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallback;
    private GooglePlayServicesClient.OnConnectionFailedListener mConnectionFailedCallback;
    private LocationClient mLocationClient;
    /**
     * True from connect until onDisconnected or onConnectionFailed; blocks a second connect.
     */
    private boolean mInProgress;
    private LocationListener mLocationListener;
    private String mCurrentLocationString;

    // Define an object that holds accuracy and frequency parameters
    private LocationRequest mLocationRequest;
    private Context mContext;
    /**
     * Counts reconnect attempts; reset to 0 only in onConnected after a verified connection.
     */
    private int mNumberOfRetries;
    /**
     * Runs the delayed connection checks and reconnects; emptied when the service is destroyed.
     */
    private final Handler mRetryHandler = new Handler();
}
