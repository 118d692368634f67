/*
 * Lets a cub send a one-tap check-in: each mood button records a CHECK_IN action and a mood
 * string, asks LocationUtil for a fix through the locationResult callback, and then closes the
 * activity. When a fix arrives, a worker thread picks the fix to use and passes it to
 * processUserAction. That method uploads the location with MbServices, sends the mood alert to the
 * coordinate server and runs the local AlertProcessor. These steps share state through static
 * fields. onCreate loads the server URL and phone number from shared preferences,
 * checkAndEnableProviders stores the device ID, and the click handlers set the action and mood
 * before the read starts.
 */
package com.mimevo.mamabear.view.cub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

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

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CubCheckInView extends CubActivity
{
  /**
   * Static so that values set by onCreate and the click handlers are still reachable from the
   * worker thread in processUserAction; all instances share them, and each new check-in overwrites
   * them.
   */
  static String itsCubsAction = "";
  static String itsCubsEmoji = "";
  static String itsUsersCoordinateServerUrl = "";
  static String itsCubsPhoneNumber = "";
  static String itsDeviceId = "";
  String itsConfigObj = "";
  static SharedPreferences aSharedSettings;
  static ProgressDialog itsProgressDialog;
  private TextView headerTextView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cub_check_in_view);

    headerTextView = (TextView) findViewById(R.id.headerTextView);
    headerTextView.setTypeface(typeFaceGothamLight);

    setupCubActivityRelativeLayout();
    setupButtonHandlers();
    // processUserAction later reads the server URL and phone number loaded here from the location
    // callback thread, so they must be set before any button is tapped.
    loadCubProperties();
    checkAndEnableProviders();
  }

  /**
   * Each of the nine buttons sets the same CHECK_IN action and its own mood string, which
   * AlertsUtil later sends. The string comes from the handler, not the button id; for example,
   * ummImageButton sends EXCITED and exhaustedImageButton sends TIRED.
   */
  protected void setupButtonHandlers()
  {

    findViewById(R.id.allGoodImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "ALL_GOOD";
        checkInCurrentLocation();
      }
    });

    findViewById(R.id.boredImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "BORED";
        checkInCurrentLocation();
      }
    });

    findViewById(R.id.ummImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "EXCITED";
        checkInCurrentLocation();
      }
    });

    findViewById(R.id.soMadImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "SO_MAD";
        checkInCurrentLocation();
      }
    });

    findViewById(R.id.iCouldCryImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "I_COULD_CRY";
        checkInCurrentLocation();
      }
    });

    findViewById(R.id.omgImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "OMG";
        checkInCurrentLocation();
      }
    });

    findViewById(R.id.uhOhImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "UH_OH";
        checkInCurrentLocation();
      }
    });

    findViewById(R.id.xoxoImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "XOXO";
        checkInCurrentLocation();
      }
    });

    findViewById(R.id.exhaustedImageButton).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        itsCubsAction = "CHECK_IN";
        itsCubsEmoji = "TIRED";
        checkInCurrentLocation();
      }
    });

  }

  /**
   * Missing keys fall back to empty strings, and mode 0 is the private preferences mode. An
   * exception is only logged, so the static fields keep whatever values they held before.
   */
  private void loadCubProperties()
  {
    try
    {
      aSharedSettings = getSharedPreferences("MamaBearPreferences", 0);
      itsConfigObj = aSharedSettings.getString("configJson", "");
      itsUsersCoordinateServerUrl = aSharedSettings.getString("coordinateServerUrl", "");
      itsCubsPhoneNumber = aSharedSettings.getString("cubPhone", "");
    }
    catch (Exception theException)
    {
      Logger.e("Exception occurred while loading cub properties in CubHomeView.", theException);
    }
  }

  /**
   * The finally block closes the activity whether the read started, failed or threw, so the screen
   * never stays open after one tap. The success toast reflects only that readCurrentLocation
   * returned true, not that the upload in processUserAction succeeded.
   */
  private void checkInCurrentLocation()
  {
    try
    {
      boolean isReadSuccessful = getCurrentLocation();

      if (isReadSuccessful)
      {
        ToastMsgUtil.showSuccessMessage(getString(R.string.successful_check_in), this);
      }
    }
    catch (Exception e)
    {
      Logger.e("Exception occurred while doing check-in", e);
    }
    finally
    {
      finish();
    }
  }

  /**
   * Returns readCurrentLocation's result and shows the read-error toast when it is false.
   * Exceptions are logged here and rethrown, so checkInCurrentLocation logs them again and still
   * finishes.
   */
  private boolean getCurrentLocation() throws Exception
  {
    try
    {
      boolean isReadSuccessful = LocationUtil.readCurrentLocation(this, locationResult);

      if (!isReadSuccessful)
      {
        ToastMsgUtil.showMessage(getString(R.string.read_location_error), this);
      }

      return isReadSuccessful;
    }
    catch (Exception e)
    {
      Logger.e("Exception occurred while reading current location", e);
      throw e;
    }
  }

  /**
   * Nothing is processed without an internet connection or with a null fix. Every other case
   * reaches processUserAction. With connected Wi-Fi it sends the fix returned by
   * associateAndGetBestFix; otherwise it sends the raw fix. The 500 m test only selects the log
   * message, so a fix with 120 m accuracy, one with 800 m accuracy and one with no accuracy are
   * all sent.
   */
  LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult()
  {
    @Override
    public void gotLocation(final Location theNewFix)
    {
      // Called when a new location fix is found; processing runs off the UI thread.
      Thread aThread = new Thread()
      {
        @Override
        public void run()
        {
          Util aUtil = new Util(CubCheckInView.this);
          if (aUtil.isInternetConnected() && theNewFix != null)
          {
            try
            {
              WifiUtil aWifiUtil = new WifiUtil(CubCheckInView.this, LocationService.getWifiInstance());
              boolean hasConnectedWifi = aWifiUtil.hasConnectedWifi();
              SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");

              if (hasConnectedWifi)
              {
                Logger.d("Have WiFi connection");
                // The returned fix, not theNewFix, is what gets logged and sent on this branch.
                Location aBestFix = LocationUtil.associateAndGetBestFix(aWifiUtil, theNewFix, null);
                Date aBestFixDate = new Date(aBestFix.getTime());
                Logger.d("Determined best fix. Latitude = " + aBestFix.getLatitude() + " Longitude = "
                    + aBestFix.getLongitude() + " Accuracy = " + aBestFix.getAccuracy() + " Time = "
                    + logDateFormat.format(aBestFixDate));

                processUserAction(aBestFix);
              }
              else if (theNewFix.hasAccuracy()
                  && theNewFix.getAccuracy() < 500.0F)
              {
                Date aNewFixDate = new Date(theNewFix.getTime());
                Logger.d("No Wifi and GPS fix is accurate within 500m Latitude = " + theNewFix.getLatitude()
                    + " Longitude = " + theNewFix.getLongitude() + " Accuracy = " + theNewFix.getAccuracy()
                    + " Time = " + logDateFormat.format(aNewFixDate));

                processUserAction(theNewFix);
              }
              else
              {
                Logger.d("No Wifi and GPS fix is NOT accurate within 500m");
                Date aNewFixDate = new Date(theNewFix.getTime());
                Logger.d("Using inaccurate GPS location Latitude = " + theNewFix.getLatitude()
                    + " Longitude = " + theNewFix.getLongitude() + " Accuracy = " + theNewFix.getAccuracy()
                    + " Time = " + logDateFormat.format(aNewFixDate));

                processUserAction(theNewFix);
              }
            }
            catch (Exception theException)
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
   * The steps run in order: upload the location, send the mood alert, then evaluate local alerts.
   * An empty stored server URL leaves a string with no protocol, so the URL constructor throws
   * MalformedURLException before anything is sent. A MamaBearServicesError from any step skips the
   * steps after it and is only logged.
   */
  private void processUserAction(Location theBestFix)
  {
    try
    {
      URL aCoordinateServerAlertUrl = new URL(itsUsersCoordinateServerUrl + "/client/alerts/insertAlertsV3");

      // Create Location object to send to server
      com.mimevo.mamabear.dto.Location aCubLocation = new com.mimevo.mamabear.dto.Location();
      // Seven decimals with a period whatever the device locale, for example 37.4219983.
      aCubLocation.setLat(String.format(Locale.US, "%.7f", theBestFix.getLatitude()));
      aCubLocation.setLng(String.format(Locale.US, "%.7f", theBestFix.getLongitude()));

      // The fix time is formatted in the device's default time zone with the zone name appended,
      // the same pattern used for logging.
      SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
      Date aVisitedDate = new Date(theBestFix.getTime());
      aCubLocation.setDateTime(aDateFormat.format(aVisitedDate));

      // A single check-in carries fixed movement values: zero distance, zero speed, zero time in
      // view, and one stop.
      aCubLocation.setDistance("0");
      aCubLocation.setSpeed("0");
      aCubLocation.setTimeInView("0");
      aCubLocation.setStops("1");
      // Accuracy is sent in meters as Float.toString renders it, so 12.5F becomes "12.5".
      aCubLocation.setAccuracy(Float.toString(theBestFix.getAccuracy()));

      MbServices services = new MbServices(this);
      // itsDeviceId is filled by checkAndEnableProviders during onCreate, and the phone number
      // comes from loadCubProperties.
      services.sendLocationUpdate(itsCubsPhoneNumber, itsDeviceId, aCubLocation);

      // Create and send alert to its parent.
      AlertsUtil.createAndSendAlerts(this, itsCubsAction, itsCubsEmoji, aCoordinateServerAlertUrl, theBestFix);

      AlertProcessor alertProcessor = new AlertProcessor(this);
      // The local evaluation receives the DTO built above, not the Android Location.
      alertProcessor.evaluateAndCreateAlerts(aCubLocation);
    }
    catch (MalformedURLException theMalformedURLException)
    {
      Logger.e("Exception occurred while processing location result", theMalformedURLException);
    }
    catch (MbServices.MamaBearServicesError e)
    {
      Logger.e(e.getMessage(), e);
    }
  }

  /**
   * Shows a busy dialog only for the duration of these synchronous checks; the finally block
   * always dismisses it. The device ID stored here is sent with each later location update.
   * LocationService starts only when both GPS and network providers are enabled. Otherwise one
   * settings prompt appears, with text naming what is off: both providers, GPS only, or network
   * only.
   */
  private void checkAndEnableProviders()
  {
    try
    {
      itsProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      itsDeviceId = telephonyManager.getDeviceId();
      boolean isGpsEnabled = LocationUtil.isGpsEnabled(this);
      boolean isNetworkEnabled = LocationUtil.isNetworkEnabled(this);

      if (isGpsEnabled && isNetworkEnabled)
        startService(new Intent(this, LocationService.class));
      else if ((!isGpsEnabled) && (!isNetworkEnabled))
      {
        enableLocationSettings(this.getString(R.string.alert_text));
      }
      else if (!isGpsEnabled)
      {
        enableLocationSettings(this.getString(R.string.gps_alert_text));
      }
      else if (!isNetworkEnabled)
      {
        enableLocationSettings(this.getString(R.string.network_alert_text));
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

  /**
   * The dialog cannot be cancelled and has only an Ok button, which opens the system location
   * source settings with request code 1.
   */
  private void enableLocationSettings(String theAlertText)
  {
    AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(this);
    aDialogBuilder.setMessage(theAlertText).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(final DialogInterface theDialog, final int theId)
      {
        Intent aCallGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(aCallGPSSettingIntent, 1);
      }
    });

    AlertDialog aAlertDialog = aDialogBuilder.create();
    aAlertDialog.show();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // activityStart here and activityStop in onStop bracket the visible period for analytics.
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }
}
