/*
 * Posts a cub's phone and alert duration to a coordinate server, turns significant-stop JSON into
 * AlertItems, reverse- and forward-geocodes through the Google Maps web APIs or the platform
 * Geocoder, picks between a new location and one stored for the connected Wi-Fi, reports which
 * location providers are on, and measures great-circle distance. LocationUtil's methods are static
 * and keep no fields. The network helpers catch their I/O and JSON errors and return null or an
 * empty result instead of throwing, so callers must check what comes back. The output of
 * getLocationJsonUsingMapsApi is meant to be read by getAddressForLocation.
 */
package com.mimevo.mamabear.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;

import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.dto.Wifi;
import com.mimevo.mamabear.location.LocationFinder;
import com.mimevo.mamabear.view.mama.alerts.AlertItems;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil
{

  /**
   * These are the codes sent to the server for which location providers are enabled.
   * updateLocationPermissionsOnServer sends getValue(), so changing a number changes what the
   * server receives.
   */
  public enum LocationPermission
  {
    BOTH_OFF(10),
    GPS_ON(11),
    NETWORK_ON(12),
    GPS_AND_NETWORK_ON(13);

    private int value;

    LocationPermission(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Sends {"phone": theCubPhone, "duration": theAlertDuration} as the request body after WSUtil
   * adds authentication to the connection, then parses the reply. Returns null when opening,
   * writing, reading or parsing fails; the stack trace is printed and the exception is not
   * rethrown.
   */
  public static JSONObject getCubsSignificantStopWS(URL theCoordinateServerUrl, String theCubPhone, final int theAlertDuration, Context context)
  {
    JSONObject aResponseJson = null;
    try
    {
      URLConnection aUrlConnection = theCoordinateServerUrl.openConnection();
      aUrlConnection.setDoOutput(true);
      aUrlConnection.setAllowUserInteraction(false);

      aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
      aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
      WSUtil.addAuthentication(aUrlConnection, context);

      JSONObject aRequestJson = new JSONObject();
      aRequestJson.put("phone", theCubPhone);
      aRequestJson.put("duration", theAlertDuration);

      PrintStream aStream = new PrintStream(aUrlConnection.getOutputStream());
      aStream.print(aRequestJson.toString());
      aStream.close();
      // now read the response
      BufferedReader aReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));
      // Only the first line of the response is read, so the server's JSON must arrive on one line;
      // a body spread over several lines fails to parse and the method returns null.
      String responseString =  aReader.readLine();
      aResponseJson = new JSONObject(responseString);
    }
    catch (IOException theIoException)
    {
      theIoException.printStackTrace();
    }
    catch (JSONException theJSONException)
    {
      theJSONException.printStackTrace();
    }
    return aResponseJson;
  }

  /**
   * Builds one AlertItems per array element, copying address, visitedDuration, timeInViewInfo, lat
   * and lng as strings and flagging each item as having significant stops. A missing key ends the
   * loop, and the list holds only the elements before it, so a bad third entry yields two items.
   */
  public static ArrayList<AlertItems> getSignificantStopsItemList(JSONArray theSignificantStopsArray)
  {
    ArrayList<AlertItems> aSignificantStopsList = new ArrayList<AlertItems>();
    try
    {
      for (int index = 0; index < theSignificantStopsArray.length(); index++)
      {
        JSONObject aSignificantStopsJson = theSignificantStopsArray.getJSONObject(index);
        AlertItems aAlertItem = new AlertItems();
        aAlertItem.setHasSignificantStops(true);
        aAlertItem.setCubAlertsAddress(aSignificantStopsJson.getString("address"));
        aAlertItem.setVisitedDuration(aSignificantStopsJson.getString("visitedDuration"));
        aAlertItem.setCubAlertTime(aSignificantStopsJson.getString("timeInViewInfo"));
        aAlertItem.setCubAlertsLat(aSignificantStopsJson.getString("lat"));
        aAlertItem.setCubAlertsLng(aSignificantStopsJson.getString("lng"));
        aSignificantStopsList.add(aAlertItem);
      }
    }
    catch (JSONException theJsonException)
    {
      theJsonException.printStackTrace();
    }
    return aSignificantStopsList;
  }

  /**
   * Delegates to the shared LocationFinder instance and passes the callback through unchanged; the
   * boolean is whatever LocationFinder returns.
   */
  public static boolean readCurrentLocation(Context theContext, LocationFinder.LocationResult theLocationResult)
  {
    return LocationFinder.getInstance().readCurrentLocation(theContext, theLocationResult);
  }

  /**
   * Reverse-geocodes a Location with the Maps geocode endpoint, using the base URL from key
   * google_api_url in the main_ws_url bundle. Unlike the (double, double, Context) overload, this
   * one returns an empty JSONObject rather than null on failure, so its result can go straight to
   * getAddressForLocation, which then yields "".
   */
  public static JSONObject getLocationJsonUsingMapsApi(Location aLocation,
		  Context context)
  {
	  JSONObject aLocationJson = new JSONObject();
	  try
	  {
		  // Coordinates use Java's default double formatting, so 40.7 and -74.0 give
		  // latlng=40.7,-74.0. The context argument is not used here.
		  String aLocationUrl = ResourceBundle.getBundle("main_ws_url").getString("google_api_url") + "/maps/api/geocode/json?" +
				  "latlng=" + aLocation.getLatitude() + "," +
				  aLocation.getLongitude() +"&sensor=false";

		  URL aGooglePlaceApiUrl = new URL (aLocationUrl);
		  URLConnection aUrlConnection = aGooglePlaceApiUrl.openConnection();
		  aUrlConnection.setDoOutput(true);
		  aUrlConnection.setAllowUserInteraction(false);

		  aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
		  aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);

		  // The output stream is opened and closed with nothing written, so an empty body is sent
		  // before the response is read.
		  PrintStream aPrintStream = new PrintStream(aUrlConnection.getOutputStream());

		  aPrintStream.close();
		  // now read the response
		  BufferedReader aBufferReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));

		  // Response lines are joined without line breaks, which JSON parsing tolerates because
		  // newlines between tokens are only whitespace.
		  String decodedString = "";
		  String aResponse;
		  while ((aResponse = aBufferReader.readLine()) != null)
		  {
			  decodedString = decodedString + aResponse;
		  }
		  aBufferReader.close();
		  aLocationJson = new JSONObject(decodedString);
	  }
	  catch(MalformedURLException theMalformedURLException)
	  {
		  Logger.e("Exception occurred while getting address based on lat,lng using Google API",theMalformedURLException);
	  }
	  catch(IOException theIOException)
	  {
		  Logger.e("Exception occurred while getting address based on lat,lng using Google API",theIOException);
	  }
	  catch(JSONException theJsonException)
	  {
		  Logger.e("Exception occurred while getting address based on lat,lng using Google API",theJsonException);
	  }
	  catch (Exception theException)
	  {
		  Logger.e("Exception occurred while getting address based on lat,lng using Google API",theException);
	  }
	  return aLocationJson;
  }

  /**
   * Returns formatted_address of the first entry in results, or "" when results is missing or
   * empty or the field cannot be read.
   */
  public static String getAddressForLocation(JSONObject theLocationJson)
  {
	  String aCubsLocationAddress = "";
	  try
	  {
		  if(theLocationJson.has("results"))
		  {
			  JSONArray aLocationJsonArray = theLocationJson.getJSONArray("results");
			  if (aLocationJsonArray.length() >= 1)
			  {
				  aCubsLocationAddress = aLocationJsonArray.getJSONObject(0).getString("formatted_address");
			  }
		  }
	  }
	  catch (JSONException theJsonException)
	  {
		  theJsonException.printStackTrace();
	  }
	  return aCubsLocationAddress;
  }
  /**
   * Scans every element and overwrites the match each time, so when several entries share the type
   * the last one wins; returns null when none matches. An element without a type key throws
   * JSONException, which ends the scan and returns any match found before it.
   */
  public static JSONObject getCubsAlertAssignment(String theCubsActionType, JSONArray theCubsAlertAssignmentArray)
  {
	  JSONObject aCubAlertAssignmentJson = null;
	  try
	  {
		  for (int aCubsAssignmentIterator = 0; aCubsAssignmentIterator < theCubsAlertAssignmentArray.length(); ++aCubsAssignmentIterator)
		  {
			  if(theCubsAlertAssignmentArray.getJSONObject(aCubsAssignmentIterator).getString("type").equals(theCubsActionType))
			  {
				  aCubAlertAssignmentJson = theCubsAlertAssignmentArray.getJSONObject(aCubsAssignmentIterator);
			  }
		  }
	  }
	  catch (JSONException e)
	  {
		  e.printStackTrace();
	  }
	  return aCubAlertAssignmentJson;
  }

  /**
   * Forward-geocodes free text with the Places text search endpoint. Returns the first result's
   * lat, lng, formatted_address and name, or null when status is not OK, results is empty, or an
   * I/O or JSON error occurs.
   */
  public static GoogleLocation getExactAddress(String theAlertAddress, Context theContext)
  {
	  GoogleLocation aGoogleLocation = null;
	  try
	  {
		  MamaBearUtil aMamaBearUtil = new MamaBearUtil(theContext);
		  String aValidatedAddress = theAlertAddress;
		  // Each '#' is replaced before encoding, so "Apt #4" is searched as "Apt No.4".
		  if(theAlertAddress.contains("#"))
		  {
		  	aValidatedAddress = theAlertAddress.replaceAll("#", "No.");
		  }
		  // contains("") is true for every string, so the address is always URL-encoded, with
		  // spaces as %20. For example, "12 Main St & 2nd" becomes "12%20Main%20St%20%26%202nd".
		  if(aValidatedAddress.contains(""))
		  {
		  	aValidatedAddress = URLEncoder.encode(aValidatedAddress, "UTF-8").replace("+", "%20");
		  }
		  // The encoded address goes into the query string as is, so the encoding step above must
		  // come first. The Places key comes from a MamaBearUtil built on theContext.
		  final String aGooglePlaceUrl = ResourceBundle.getBundle("main_ws_url").getString("google_api_url") + "/maps/api/place/textsearch/json?query=" + aValidatedAddress + "&sensor=true&key=" +
				  aMamaBearUtil.getGooglePlaceApiKey();

		  URL aGooglePlaceApiUrl = new URL (aGooglePlaceUrl);
		  URLConnection aUrlConnection = aGooglePlaceApiUrl.openConnection();
		  aUrlConnection.setDoOutput(true);
		  aUrlConnection.setAllowUserInteraction(false);
		  aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
		  aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);

		  PrintStream aPrintStream = new PrintStream(aUrlConnection.getOutputStream());

		  aPrintStream.close();
		  // now read the response
		  BufferedReader aBufferReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));

		  String decodedString = "";
		  String aResponse;
		  while ((aResponse = aBufferReader.readLine()) != null)
		  {
			  decodedString = decodedString + aResponse;
		  }
		  aBufferReader.close();
		  JSONObject aResponseJson = new JSONObject(decodedString);
		  // status is read with getString, so a response without it throws JSONException and the
		  // method returns null.
		  if(aResponseJson.getString("status").equals("OK"))
		  {
			  final JSONArray aPlaceJsonArray = aResponseJson.getJSONArray("results");
			  if(aPlaceJsonArray.length() > 0)
			  {
				  aGoogleLocation = new GoogleLocation();
				  final JSONObject aPlaceJson = aPlaceJsonArray.getJSONObject(0);
				  aGoogleLocation.setLat(aPlaceJson.getJSONObject("geometry").getJSONObject("location").getString("lat"));
				  aGoogleLocation.setLng(aPlaceJson.getJSONObject("geometry").getJSONObject("location").getString("lng"));
				  aGoogleLocation.setAddress(aPlaceJson.getString("formatted_address"));
				  aGoogleLocation.setAddressName(aPlaceJson.getString("name"));
			  }
		  }
	  }
	  catch (MalformedURLException e)
	  {
		  e.printStackTrace();
	  }
	  catch (IOException e)
	  {
		  e.printStackTrace();
	  }
	  catch (JSONException e)
	  {
		  e.printStackTrace();
	  }
	  return aGoogleLocation;
  }

  /**
   * Reverse-geocodes with the platform Geocoder in up to three attempts. It returns the first
   * address's lines joined by ", ". If no attempt gives text, it returns the coordinates instead:
   * "lat,lng" after an empty result or an IOException, and "lat, lng" when an address came back
   * with only empty lines.
   */
  public static String getAddressUsingLatLng(Context context, double lattitude, double longitude)
  {
      String add = "";
      boolean gotAddress = false;
      // retries counts the attempts left, 3, 2 then 1. Each failed attempt decrements it, and the
      // loop stops at 0 or once gotAddress is set.
      int retries = 3;
      do
      {
          // Only later attempts wait, so the thread sleeps 500 ms before the second and third
          // tries but not before the first.
          if (retries < 3) {
              try {
                  Thread.sleep(500); // wait a bit
              } catch (InterruptedException e1) {
                  e1.printStackTrace();
              }
          }
          Geocoder geocoder = new Geocoder(context, Locale.getDefault());
          try {
              List<Address> addresses = geocoder.getFromLocation(lattitude, longitude, 1);
              if (addresses != null && addresses.size() > 0)
              {
                  // getMaxAddressLineIndex is the last valid index, hence the <=. Lines "1 Main
                  // St" and "Springfield" give "1 Main St, Springfield". An index of -1 skips the
                  // loop and leaves gotAddress false.
                  for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
                  {
                      add += addresses.get(0).getAddressLine(i);
                      if (i < addresses.get(0).getMaxAddressLineIndex())
                      {
                          add += ", ";
                      }
                      // gotAddress becomes true as soon as any line is visited, even an empty one,
                      // so the retry loop ends after this pass.
                      gotAddress = true;
                  }
                  if (!add.equals(""))
                  {
                      return add;
                  }
                  // Reached only when the address lines joined to nothing. The coordinates become
                  // the fallback, and the sleep below adds to the wait before another try if
                  // gotAddress is still false.
                  add = "" + lattitude + ", " + longitude;
                  retries--;
                  Thread.sleep(500); // wait a bit
              } else {
                  // No address came back. For 12.5 and 77.6 this gives "12.5,77.6", which is
                  // returned if the remaining attempts also fail.
                  add =lattitude + "," + longitude;
                  retries--;
              }
          } catch (IOException e) {
              Logger.e("Exception occured while reverse geocoding using lat lng", e);
              // Geocoder was not available
              add = lattitude + "," + longitude;
              retries--;
          } catch (InterruptedException e) {
              // Only the sleep in the empty-lines branch can raise this. add keeps the coordinate
              // text set just before that sleep.
              Logger.e("Exception occured while reverse geocoding using lat lng", e);
              retries--;
          }
      } while (!gotAddress && retries > 0);

      return add;
  }

  /**
   * Methods to check if location providers are on or off
   */
  public static boolean isNetworkEnabled(Context theContext)
  {
    // Reads the provider setting at the moment of the call; nothing is cached, so each call asks
    // LocationManager again.
    LocationManager aLocationManager = (LocationManager) theContext.getSystemService(Context.LOCATION_SERVICE);
    return aLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  public static boolean isGpsEnabled(Context theContext)
  {
    LocationManager aLocationManager = (LocationManager) theContext.getSystemService(Context.LOCATION_SERVICE);
    return aLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * This method sends the location permissions to the server
   */
  public static void updateLocationPermissionsOnServer(final Context context)
  {
    // The provider checks and the MbServices call run on a new thread, so this method returns at
    // once and gives the caller no result or error; MbServices failures are only logged.
    Thread sendToServer = new Thread(
      new Runnable()
      {
        @Override
        public void run()
        {
          LocationPermission locationPermision;
          boolean gps, network;
          gps = isGpsEnabled(context);
          network = isNetworkEnabled(context);
          // Both providers on gives 13, GPS alone 11, network alone 12, neither 10.
          if (gps && network)
          {
            locationPermision = LocationPermission.GPS_AND_NETWORK_ON;
          }
          else if (gps)
          {
            locationPermision = LocationPermission.GPS_ON;
          }
          else if (network)
          {
            locationPermision = LocationPermission.NETWORK_ON;
          }
          else
          {
            locationPermision = LocationPermission.BOTH_OFF;
          }

          // Send to server
          try
          {
            MbServices services = new MbServices(context);
            services.sendLocationPermissions(locationPermision.getValue());
          }
          catch (MbServices.MamaBearServicesError e)
          {
            Logger.e(e.getMessage(), e);
          }
        }
      }
    );
    sendToServer.start();
  }

  /**
   * Chooses between theNewFix and the location stored for the connected Wi-Fi, and keeps that
   * store up to date. It works on a copy, so theNewFix itself is not changed. context may be null,
   * which only turns off the FileLogger messages.
   */
  public static Location associateAndGetBestFix(WifiUtil theWifiUtil, Location theNewFix, Context context)
  {
    Location aValidLocation = new Location(theNewFix);
    Wifi aAssociatedWifi = theWifiUtil.getAssociatedWifi();
    // If wifi found
    if (aAssociatedWifi != null)
    {
      if (context != null)
      {
        FileLogger.write(context, "Found wifi location in our database with accuracy = " + aAssociatedWifi.getAccuracy());
      }
      // Wi-Fi accuracy is stored as a string; a value that is not numeric throws
      // NumberFormatException out of this method.
      Float aWifiAccuracy = Float.parseFloat(aAssociatedWifi.getAccuracy());
      // If new fix has accuracy
      if (theNewFix.hasAccuracy())
      {
        // Accuracy is a radius in metres, so smaller is better, and a tie goes to the stored Wi-Fi
        // location. With a stored 20 against a new 35, the stored point is used; against a new 15,
        // the new location is used.
        Float aNewFixAccuracy = new Float(theNewFix.getAccuracy());
        // If wifi accuracy is better than new fix
        if (aWifiAccuracy <= aNewFixAccuracy)
        {
          if (context != null)
          {
            FileLogger.write(context, "Using wifi location from our database because it is more accurate");
          }
          // Update location basing on wifi
          aValidLocation.setLatitude(Double.parseDouble(aAssociatedWifi.getLat()));
          aValidLocation.setLongitude(Double.parseDouble(aAssociatedWifi.getLng()));
          aValidLocation.setAccuracy(aWifiAccuracy);
        }
        else
        {
          if (context != null)
          {
            FileLogger.write(context, "Using new location because it is more accurate");
          }
          // Update the wifi from new fix and use new fix
          aValidLocation.setLatitude(theNewFix.getLatitude());
          aValidLocation.setLongitude(theNewFix.getLongitude());
          aValidLocation.setAccuracy(aNewFixAccuracy);
          // The more accurate new location replaces the stored coordinates for this BSSID, so
          // later calls compare against it.
          theWifiUtil.updateValidCoordinates(aValidLocation, aAssociatedWifi.getBssid());
        }
      }
      else
      {
        // The new location has no accuracy to compare against, so the stored Wi-Fi location is
        // used.
        if (context != null)
        {
          FileLogger.write(context, "Using wifi location because new location does not have accuracy.");
        }
        // Use wifi since new fix does not have accuracy
        aValidLocation.setLatitude(Double.parseDouble(aAssociatedWifi.getLat()));
        aValidLocation.setLongitude(Double.parseDouble(aAssociatedWifi.getLng()));
        aValidLocation.setAccuracy(aWifiAccuracy);
      }
    }
    else
    {
      if (context != null)
      {
        FileLogger.write(context, "No location found in the database for the current wifi connection");
      }
      // Use new fix but only if it is not too bad
      if (theNewFix.hasAccuracy() &&
          theNewFix.getAccuracy() < 500)
      {
        // A new location is stored for an unknown BSSID only if its accuracy is under 500 m, so
        // 120 is stored and 650 is not. Otherwise the unchanged copy of theNewFix is returned.
        WifiInfo aWifiInfo = theWifiUtil.getWifiInfo();
        // A null BSSID means there is no access point to link the location to, so nothing is
        // stored.
        if (aWifiInfo.getBSSID() != null)
        {
          if (context != null)
          {
            FileLogger.write(context, "Adding new location for this wifi to database, SSID = " + aWifiInfo.getBSSID());
          }
          String aBssid = aWifiInfo.getBSSID();
          String aWifiName = aWifiInfo.getSSID();

          // Update the wifi info
          aValidLocation.setLatitude(theNewFix.getLatitude());
          aValidLocation.setLongitude(theNewFix.getLongitude());
          aValidLocation.setAccuracy(theNewFix.getAccuracy());

          theWifiUtil.associateValidCoordinates(aValidLocation, aBssid, aWifiName);
        }
      }
    }
    return aValidLocation;
  }

  /**
   * Sends the same request as the Location overload but returns null instead of an empty
   * JSONObject on failure, so check for null before passing the result to getAddressForLocation.
   */
  public static JSONObject getLocationJsonUsingMapsApi(double theLatitude,
                                        double theLongitude, Context context)
  {
    JSONObject aLocationJson = null;
    try
    {
      String aLocationUrl = ResourceBundle.getBundle("main_ws_url").getString("google_api_url") + "/maps/api/geocode/json?" +
              "latlng="+theLatitude+","+
              theLongitude +"&sensor=false";

      URL aGooglePlaceApiUrl = new URL (aLocationUrl);
      URLConnection aUrlConnection = aGooglePlaceApiUrl.openConnection();
      aUrlConnection.setDoOutput(true);
      aUrlConnection.setAllowUserInteraction(false);

      aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
      aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);

      PrintStream aPrintStream = new PrintStream(aUrlConnection.getOutputStream());

      aPrintStream.close();
      // now read the response
      BufferedReader aBufferReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));

      String decodedString = "";
      String aResponse;
      while ((aResponse = aBufferReader.readLine()) != null)
      {
        decodedString = decodedString + aResponse;
      }
      aBufferReader.close();
      aLocationJson = new JSONObject(decodedString);
    }
    catch(MalformedURLException theMalformedURLException)
    {
      Logger.e("Exception occurred while getting address based on lat,lng using Google API",theMalformedURLException);
    }
    catch(IOException theIOException)
    {
      Logger.e("Exception occurred while getting address based on lat,lng using Google API",theIOException);
    }
    catch(JSONException theJsonException)
    {
      Logger.e("Exception occurred while getting address based on lat,lng using Google API",theJsonException);
    }
    catch (Exception theException)
    {
      Logger.e("Exception occurred while getting address based on lat,lng using Google API",theException);
    }
    return aLocationJson;
  }

  /**
   * Haversine great-circle distance on a sphere of radius 6,366,000 m. For (0,0) to (1,0): dLat =
   * 0.017453 rad, a ≈ 7.615e-5, c ≈ 0.017453, giving about 111,108 m.
   */
  public static double getDistance(LatLng theLocation1, LatLng theLocation2)
  {
    // Get LatLng
    double lat1 = theLocation1.latitude;
    double lat2 = theLocation2.latitude;
    double lon1 = theLocation1.longitude;
    double lon2 = theLocation2.longitude;

    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);

    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2);
    double c = 2 * Math.asin(Math.sqrt(a));

    return (6366000 * c); // Output in meters
  }

}
