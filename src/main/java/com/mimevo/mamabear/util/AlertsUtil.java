/*
 * Supports the cub side of location alerts: geofence tests, parsing of location time stamps,
 * refreshing stored alert assignments and posting alert JSON to a coordinate server. Distances
 * come from calcDistance, a Haversine result in miles, which calcDistanceInMeters scales and both
 * geofence checks compare against radii. getAndUpdateAlertAssignmentValues fetches assignments
 * through MbServices and writes flags and JSON strings into the "MamaBearPreferences" store.
 * createAndSendAlerts reads the cub's id, name and assignments via MamaBearUtil, geocodes the
 * location, builds the base alert in constructAlertsJson, adds a message and posts it. All methods
 * are static and the only field is a constant.
 */
package com.mimevo.mamabear.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.UserAlert.CheckIn;
import com.mimevo.mamabear.dto.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsUtil {
	
	/**
	 * Sentinel address; createAndSendAlerts treats it like a null or empty address and then sends
	 * messages without a place phrase.
	 */
	private final static String ADDRESS_NOT_AVAILABLE = "Not Available";
	
	/**Tells whether the user has entered the safe place.
	 * 
	 * @param userLatitude
	 * @param userLongitude
	 * @param monitoredLatitude
	 * @param monitoredLongitude
	 * @param safePlaceRadius
	 * @param userRadius
	 * @return
	 */
	public static boolean hasUserEnteredArea(double userLatitude, double userLongitude, double monitoredLatitude, 
			double monitoredLongitude, double safePlaceRadius, double userRadius) {
		boolean hasEnteredArea = false;
		
		// Distance between the two centres in meters; calcDistance returns 0 when any coordinate
		// is exactly zero, which this method then reports as entered.
		final double distance = calcDistanceInMeters(monitoredLatitude, monitoredLongitude, userLatitude, userLongitude);
		// The circles overlap or touch when the gap between centres is at most the sum of the
		// radii, e.g. 120 m apart with radii 100 and 30 gives 120 - 130 = -10, so entered.
		if(distance - (safePlaceRadius+userRadius) <= 0){
			hasEnteredArea = true;
		}
		
		return hasEnteredArea;
	}
	
	/**Calculates the distance between the two points.
	 * 
	 * @param theLatitude1
	 * @param theLongitude1
	 * @param theLatitude2
	 * @param theLongitude2
	 * @return
	 */
	public static double calcDistanceInMeters(double theLatitude1, double theLongitude1, double theLatitude2, double theLongitude2) {
		double distanceInMiles = calcDistance(theLatitude1, theLongitude1, theLatitude2, theLongitude2);
		// 1609.34 meters per mile; e.g. one degree of latitude along a meridian is about 69.1
		// miles from calcDistance, so about 111,230 m here.
		return distanceInMiles * 1609.34;
	}

	/**
	 * Calculates the distance between the two points.
	 * @param theLatitude1
	 * @param theLongitude1
	 * @param theLatitude2
	 * @param theLongitude2
	 * @return
	 */
	public static double calcDistance ( double theLatitude1, double theLongitude1, double theLatitude2, double theLongitude2 ) {
		
		// Returns 0.0 without computing when any coordinate is exactly 0, so callers' range tests
		// then see zero distance.
		if (theLatitude1 == 0 || theLatitude2 == 0 || theLongitude1 == 0 || theLongitude2 == 0) {
			
			return (0.0);
			
		}
		else {

			double aDistance = 0.0;
			
			final double PI = 3.14159265;
			final double deg2radians = PI/180.0;    // deg to radian conversion factor
			final double radiusVal = 3960.0;        // approx. Earth's radius in miles
			
			// Degrees become radians because Math's trigonometric functions take radians.
			double lat1 = theLatitude1 * deg2radians;
			double lat2 = theLatitude2 * deg2radians;
			double lon1 = theLongitude1 * deg2radians;
			double lon2 = theLongitude2 * deg2radians;
			
	        /* 
			 * Haversine form of the great-circle distance, which is more numerically
			 * stable on small distances than the plain trig formula.
			 */
			
			double radd=2.0 * Math.asin(
							Math.sqrt(Math.pow(Math.sin((lat1 - lat2)/2.0),2.0)
									+Math.cos(lat1) * Math.cos(lat2) 
									* Math.pow(Math.sin((lon1 - lon2)/2.0),2.0)));
			
			// radd is the central angle in radians, and multiplying by the 3960-mile radius gives
			// miles, e.g. an angle of 1 degree (0.01745 rad) yields about 69.1 miles.
			aDistance = Math.abs ( ( radd * radiusVal ) );
			return (aDistance);
		}
	}
	
	/**To get time stamp value of when the cub visited a place.
	 * 
	 * @param theCubsVisitedDate
	 * @return
	 */
	public static Date getCubsVisitedDateFromTimeStamp(String theCubsVisitedDate) {
		Date aCubsVisitedDate = null;

		try {

			// The stored time stamp is reduced to a clock string in the device's default time zone
			// and handed to DateUtil.getDate; a null or unparsable input becomes the epoch first.
			Timestamp aCubsVisitedTimeStamp = getTimeStampFromStr(theCubsVisitedDate);
			final Calendar aCalendar = new GregorianCalendar();
			aCalendar.setTimeInMillis(aCubsVisitedTimeStamp.getTime());
			String aMeridianVal;
			if ( aCalendar.get(Calendar.AM_PM) == Calendar.AM ) 
				aMeridianVal = "AM";
			else
				aMeridianVal = "PM";
			// Calendar.HOUR runs 0 to 11 and minutes are not zero-padded, so 14:05 becomes "2:5
			// PM" and 12:00 noon becomes "0:0 PM".
			final String aCubsVisitedTime = aCalendar.get(Calendar.HOUR)
					+ ":" + aCalendar.get(Calendar.MINUTE) + " " + aMeridianVal;
			aCubsVisitedDate = DateUtil.getDate(aCubsVisitedTime);

		} catch (Exception ex) {
			ex.getLocalizedMessage();

		}

		// Stays null when any step throws, because the exception is swallowed above.
		return aCubsVisitedDate;
	}
	
	/**Gives time stamp value for given string value.
	 * 
	 * @param theCubsVisitedDate
	 * @return
	 */
	private static Timestamp getTimeStampFromStr(String theCubsVisitedDate){
		
		// Starts at the epoch (0 ms), so a null input, or one for which DateUtil.formatDate
		// returns null, yields the epoch instead of null and callers need no null check.
		Timestamp aCubsVisitedTimeStamp = new Timestamp(0);
		if ( theCubsVisitedDate != null ) {
			
			final Timestamp aDate = DateUtil.formatDate(theCubsVisitedDate.trim());
			if ( aDate != null ) {
				aCubsVisitedTimeStamp = aDate;
			}
		}
		
		return aCubsVisitedTimeStamp;
		
	}
	
	/**To check if the kid is in restricted place.
	 * 
	 * @param theCubsLocation
	 * @param theRestrictedPlaceLat
	 * @param theRestrictedPlaceLng
	 * @param theBoundaryRange 
	 * @return
	 */
	public static boolean isCubInRestrictedPlace(Location theCubsLocation, 
			double theRestrictedPlaceLat, double theRestrictedPlaceLng, double theBoundaryRange) {
		
		boolean isCubInRestrictedPlace = false;
						
			/* First check, if the current time - location age is very very high, don't assume it. */
		final Date aCubsVisitedDate = getTimeStampFromStr(theCubsLocation.getDateTime());
		// The GMT zone does not change getTime(), which is absolute milliseconds since the epoch,
		// so the age below does not depend on time zones.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		final Date currentLocalTime = cal.getTime();
		// Elapsed milliseconds divided by 60000, truncated by the division, so 330000 ms gives 5.
		// A missing or unparsable date counts as the epoch, so it is never fresh.
		final long minutes = (currentLocalTime.getTime() - aCubsVisitedDate.getTime()) / (1000 * 60);
			
		final double alat = Double.valueOf(theCubsLocation.getLat());
		final double aLon = Double.valueOf(theCubsLocation.getLng());
		// Distance in miles from the restricted place to the cub; a zero coordinate on either side
		// gives 0 and so counts as inside.
		final double aDistance = 	calcDistance(theRestrictedPlaceLat, 
				theRestrictedPlaceLng, alat, aLon);
		// theBoundaryRange is in meters, e.g. 500 m times 0.000621371192 is about 0.311 miles,
		// matching calcDistance's unit.
		final double aMaxAssumedDistance = theBoundaryRange * 0.000621371192; /** Convert meter to miles. */
		// Both conditions must hold: strictly within range, and a fix no more than 5 minutes old.
		if((aDistance < aMaxAssumedDistance) && (minutes <= 5)) {
			isCubInRestrictedPlace = true;
		}
		return isCubInRestrictedPlace;
	}
	
	/** Sends alerts to Co-ordinates server.
	 * 
	 * @param theCoordinateServerAddress
	 * @param theRequestJson
	 * @param context 
	 * @return
	 */
	public static String insertAlerts(String theCoordinateServerAddress, JSONObject theRequestJson, Context context){
		
		// Returned unchanged when an IOException occurs, so callers can test for "FAILED";
		// exceptions of other kinds propagate to the caller.
		String aResponseString = "FAILED";
		
		try{
			
			// The fixed path is appended as-is to the given base address.
			final URL aWebServiceUrl = new URL ( theCoordinateServerAddress 
					+ "/client/alerts/insertAlertsV3" );
			final URLConnection aUrlConnection = aWebServiceUrl.openConnection();			
			// Output enabled so the request carries a body; for an HTTP URL, writing the body
			// makes the request a POST.
			aUrlConnection.setDoOutput(true); 
			aUrlConnection.setAllowUserInteraction(false); 
			aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);	
			aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);	
			// Authentication goes on before getOutputStream, because request headers cannot be set
			// once the connection is open.
			WSUtil.addAuthentication(aUrlConnection, context);
			final PrintStream aStream = new PrintStream(aUrlConnection.getOutputStream()); 
			aStream.print(theRequestJson.toString()); 
			// Closing the stream finishes the body before getInputStream sends the request and
			// waits for the reply.
			aStream.close ();
			
			final BufferedReader aReader = new BufferedReader
			(new InputStreamReader(aUrlConnection.getInputStream()));
			// Only the first response line is kept; an empty body makes readLine return null, so
			// the result can be null.
			aResponseString = aReader.readLine();
			
		}catch ( IOException theIoException ) {
			theIoException.printStackTrace();
		}
		
		return aResponseString;
	}
	
	/**To get the updated alert assingnment values from the server and store into preference.
	 * 
	 * @param theContext
	 */
	public static void   getAndUpdateAlertAssignmentValues(Context theContext) {

		 
		try {
		  
		   final SharedPreferences aSharedSettings = theContext.getSharedPreferences ( 
		     "MamaBearPreferences", 0 );
		   // With no stored cub id the default "" makes Integer.parseInt throw
		   // NumberFormatException, caught below, so nothing is written.
		   final String aCubsUserId = aSharedSettings.getString ("cubUserId","");
		   final MbServices services = new MbServices(theContext);

		   final JSONObject aResponseJson = services.getUserAlertAssignments(Integer.parseInt(aCubsUserId));
		   
		   // A response without "alerts" leaves every stored flag and assignment as it was.
		   if (aResponseJson.has("alerts")) {
		    final SharedPreferences.Editor aPrefEditor = aSharedSettings.edit ();
		    // Cleared first and set true only for the recognised types found, so a removed
		    // assignment stops being enforced.
		    aPrefEditor.putBoolean("hasLocationAlertsAssignment", false);
		    aPrefEditor.putBoolean("hasDrivingAlertAssignment", false);
		    aPrefEditor.putBoolean("hasSafePlaceAlertAssignment", false);
		    aPrefEditor.putBoolean("hasRestrictedPlaceAlertAssignment", false);
		    final JSONArray aCubsAlertAssignmentArray = aResponseJson.getJSONArray("alerts");
		    // Each recognised type stores its whole JSON object and sets its own flag plus the
		    // shared hasLocationAlertsAssignment flag; a repeated type overwrites the earlier
		    // entry, and other types are ignored.
		    for(int index = 0; index < aCubsAlertAssignmentArray.length(); index++) {
		     final JSONObject aCubsAlertJson = aCubsAlertAssignmentArray.getJSONObject(index);
		     if(aCubsAlertJson.getString("type").equals("DRIVING")){
		      aPrefEditor.putString("drivingAlertAssignment", aCubsAlertJson.toString());
		      aPrefEditor.putBoolean("hasLocationAlertsAssignment", true);
		      aPrefEditor.putBoolean("hasDrivingAlertAssignment", true);
		     }else if(aCubsAlertJson.getString("type").equals("SAFE_PLACE")){
		      aPrefEditor.putString("safePlaceAlertAssignment", aCubsAlertJson.toString());
		      aPrefEditor.putBoolean("hasLocationAlertsAssignment", true);
		      aPrefEditor.putBoolean("hasSafePlaceAlertAssignment", true);
		     }else if(aCubsAlertJson.getString("type").equals("RESTRICTED_PLACE")){
		      aPrefEditor.putString("restrictedPlaceAlertAssignment", aCubsAlertJson.toString());
		      aPrefEditor.putBoolean("hasLocationAlertsAssignment", true);
		      aPrefEditor.putBoolean("hasRestrictedPlaceAlertAssignment", true);
		     }
		    }
		    
		    // The edits are saved together only here, so an exception inside the loop, such as a
		    // missing "type" key, discards all of them, including the reset flags.
		    aPrefEditor.apply();
		   }

		  }catch(Exception e){
		   e.printStackTrace();
		  }
	}
	
	/**To create the alert json and send it to Co-ordinate server.
	 * 
	 * @param theContext
	 * @param theActionType
	 * @param theEmoticonType 
	 * @param theCoordinateServerAlertUrl 
	 * @param theLocation 
	 */
	public static void  createAndSendAlerts(Context theContext, String theActionType, String theEmoticonType,
			URL theCoordinateServerAlertUrl, android.location.Location theLocation) {

		try {
			// MamaBearUtil supplies the stored assignment list, cub id and cub name used below.
			final MamaBearUtil aMamaBearUtil = new MamaBearUtil(theContext);
			final JSONArray aCubAlertsAssignmentArray = aMamaBearUtil.getCubsAlertAssignmentArray();
			
			final String aCubUserId = aMamaBearUtil.getCubUserId();
			final String aCubName = aMamaBearUtil.getCubUserName();

			/** To get user's address from current location using
			 * Google's Geo coding API. */
			final JSONObject aLocationJson = LocationUtil.getLocationJsonUsingMapsApi(
					theLocation, theContext);
			final String aCubsAddress = LocationUtil
					.getAddressForLocation(aLocationJson);

			// Built before the address check; for an empty address constructAlertsJson puts the
			// coordinates into "address" instead.
			final JSONObject aAlertsJson = constructAlertsJson(theActionType, aCubUserId,
					theLocation, aCubsAddress, aCubAlertsAssignmentArray);

			// Only a real address, not null, empty or the "Not Available" sentinel, is quoted in
			// msg; e.g. HELP for a cub named Kim at Main St gives "Kim needs help at Main St".
			if ( aCubsAddress != null && !aCubsAddress.equals(ADDRESS_NOT_AVAILABLE)
					&& !aCubsAddress.equals("")  ) {
				
				aAlertsJson.put("userName", aCubName);
				
				// An action type other than the four handled here leaves msg unset, but the alert
				// is still sent.
				if ( theActionType.equals("HELP") ) {
					aAlertsJson.put("msg", aCubName + " needs help at "
							 + aCubsAddress);	
				} else if ( theActionType.equals("PICKUP") ) {
					aAlertsJson.put("msg", aCubName + " wants to be picked up from "
							 + aCubsAddress);	
				} else if ( theActionType.equals("APPLICATION_STATUS") ) {
					// APPLICATION_STATUS uses neither name nor address in msg and adds subType
					// "start"; the else branch does the same.
					aAlertsJson.put("msg", "MamaBear App Started");	
					aAlertsJson.put("subType", "start");
				} else if ( theActionType.equals("CHECK_IN") ) {
					aAlertsJson.put("msg", aCubName + " is checking in at "
							 + aCubsAddress);
					// Only CHECK_IN carries the emoji, stored as given; with org.json, putting a
					// null value removes the key instead.
					aAlertsJson.put("emoji", theEmoticonType);
				}

			} else {
				
				aAlertsJson.put("userName", aCubName);
				if ( theActionType.equals("HELP") ) {
					aAlertsJson.put("msg", aCubName + " needs help");	
				} else if ( theActionType.equals("PICKUP") ){
					aAlertsJson.put("msg", aCubName + " wants to be picked up");
				} else if ( theActionType.equals("APPLICATION_STATUS") ) {
					aAlertsJson.put("msg", "MamaBear App Started");
					aAlertsJson.put("subType", "start");
				} else if ( theActionType.equals("CHECK_IN") ) {
					aAlertsJson.put("msg", aCubName + " is checking in");
					aAlertsJson.put("emoji", theEmoticonType);
				}				
			}
			
			// The body has the shape {"alerts":[alert]} even for a single alert.
			final JSONArray aAlertsJsonArray = new JSONArray();
			aAlertsJsonArray.put ( aAlertsJson );
			
			final JSONObject aRequestJson = new JSONObject();
			aRequestJson.put("alerts", aAlertsJsonArray);
			
			// Blocking network I/O; on Android's main thread this throws, and the catch below only
			// logs it.
			final URLConnection aUrlConnection = theCoordinateServerAlertUrl.openConnection();
			aUrlConnection.setDoOutput(true);
			aUrlConnection.setAllowUserInteraction(false);
			aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
			aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
			WSUtil.addAuthentication(aUrlConnection, theContext);
			final PrintStream aStream = new PrintStream(aUrlConnection
					.getOutputStream());
			// print writes the JSON's toString text in the platform default charset.
			aStream.print(aRequestJson);
			aStream.close();
			
			final BufferedReader aReader = new BufferedReader(
					new InputStreamReader(aUrlConnection.getInputStream()));
			// The reply line is read to complete the exchange and then discarded, so the caller
			// learns nothing of the outcome.
			aReader.readLine();

		} catch (JSONException theJsonException) {
			// Both handlers log the same message; a failure ends the method with no retry.
			Logger.e("Exception  occurred while creating & sending alerts in CubHomeView",
					theJsonException);
		} catch (Exception theException) {
			Logger.e("Exception  occurred while creating & sending alerts in CubHomeView",
					theException);
		}

	}
	
	/**To construct alerts json.
	 * 
	 * @param theActionType
	 * @param theCubUserId
	 * @param theLocation
	 * @param theCubsAddress
	 * @param theCubAlertsAssignmentArray
	 * @return
	 * @throws Exception 
	 */
	private static JSONObject constructAlertsJson(String theActionType, String theCubUserId,
			android.location.Location theLocation, String theCubsAddress,
			JSONArray theCubAlertsAssignmentArray) throws Exception {
		
		final JSONObject aRequestJson = new JSONObject ();
		// The alert's type and ids come from the assignment found for theActionType, not from
		// theActionType itself.
		final JSONObject aCubAlertsAssignment = LocationUtil.getCubsAlertAssignment(
				theActionType, theCubAlertsAssignmentArray);
		
		try {
			// Coordinates are sent as strings, not as numbers.
			aRequestJson.put("lat", String.valueOf(theLocation
					.getLatitude()));
			aRequestJson.put("lng", String.valueOf(theLocation
					.getLongitude()));
			if (!theCubsAddress.equals(""))
				aRequestJson.put("address", theCubsAddress);
			else
				aRequestJson.put("address", "lat: " + theLocation.getLatitude()
						+ ", lng: " + theLocation.getLongitude());
			// A new formatter on each call; it uses the device's default time zone and locale and
			// appends a zone abbreviation.
			final SimpleDateFormat aDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss zzz");
			final Date aVisitedDate = new Date();
			aRequestJson.put("time", aDateFormat.format(aVisitedDate));
			// getString throws JSONException when the assignment lacks "type", "alertTypeId" or
			// "userAlertAssignmentId"; the exception is logged and rethrown, so
			// createAndSendAlerts sends nothing.
			aRequestJson.put("type", aCubAlertsAssignment.getString("type"));
			aRequestJson.put("processed", 0);
			aRequestJson.put("userId", theCubUserId);
			aRequestJson.put("alertTypeId",
					aCubAlertsAssignment.getString("alertTypeId"));
			aRequestJson.put("userAlertAssignmentId",
					aCubAlertsAssignment.getString("userAlertAssignmentId"));
		
		} catch (JSONException theJsonException) {
			Logger.e(
					"Exception occurred while creating alert json object in CubHomeView",
					theJsonException);
			throw theJsonException;
		} catch (Exception theException) {
			Logger.e(
					"Exception occurred while creating alert json object in CubHomeView",
					theException);
			throw theException;
		}

		return aRequestJson;
	}
	
	/**To get the CheckInType (emoticon) as per the value set.
	 * 
	 * @param emoji
	 * @return
	 */
	public static CheckIn getCheckInType(String emoji) {
		CheckIn checkInType;
		
		// Each of the 24 names is matched exactly and case-sensitively to the CheckIn constant of
		// the same name; a null emoji throws NullPointerException.
		if(emoji.equals("EXCITED")) {
			checkInType = CheckIn.EXCITED;
		}else if(emoji.equals("COOL_GUY")) {
        	checkInType = CheckIn.COOL_GUY;
        }else if(emoji.equals("TEARS_OF_JOY")) {
        	checkInType = CheckIn.TEARS_OF_JOY;
        }else if(emoji.equals("LAUGHING_TONGUE_OUT")) {
        	checkInType = CheckIn.LAUGHING_TONGUE_OUT;
        }else if(emoji.equals("XOXO")) {
        	checkInType = CheckIn.XOXO;
        }else if(emoji.equals("WATERFALL_TEARS")) {
        	checkInType = CheckIn.WATERFALL_TEARS;
        }else if(emoji.equals("SAD_FACE")) {
        	checkInType = CheckIn.SAD_FACE;
        }else if(emoji.equals("ALL_GOOD")) {
        	checkInType = CheckIn.ALL_GOOD;
        }else if(emoji.equals("SICK_GREEN")) {
        	checkInType = CheckIn.SICK_GREEN;
        }else if(emoji.equals("I_COULD_CRY")) {
        	checkInType = CheckIn.I_COULD_CRY;
        }else if(emoji.equals("RED_DEVIL")) {
        	checkInType = CheckIn.RED_DEVIL;
        }else if(emoji.equals("PURPLE_DEVIL")) {
        	checkInType = CheckIn.PURPLE_DEVIL;
        }else if(emoji.equals("BLUE")) {
        	checkInType = CheckIn.BLUE;
        }else if(emoji.equals("TIRED")) {
        	checkInType = CheckIn.TIRED;
        }else if(emoji.equals("BEAR")) {
        	checkInType = CheckIn.BEAR;
        }else if(emoji.equals("PIG")) {
        	checkInType = CheckIn.PIG;
        }else if(emoji.equals("ALIEN")) {
        	checkInType = CheckIn.ALIEN;
        }else if(emoji.equals("POOP")) {
        	checkInType = CheckIn.POOP;
        }else if(emoji.equals("STAR")) {
        	checkInType = CheckIn.STAR;
        }else if(emoji.equals("THUNDER_CLOUD")) {
        	checkInType = CheckIn.THUNDER_CLOUD;
        }else if(emoji.equals("RAIN_CLOUD")) {
        	checkInType = CheckIn.RAIN_CLOUD;
        }else if(emoji.equals("SUNNY")) {
        	checkInType = CheckIn.SUNNY;
        }else if(emoji.equals("RED_HEART")) {
        	checkInType = CheckIn.RED_HEART;
        }else if(emoji.equals("PURPLE_HEART")) {
        	checkInType = CheckIn.PURPLE_HEART;
        } else {
        	// Any unrecognised value, including an empty string, maps to CheckIn.NONE instead of
        	// failing.
        	checkInType = CheckIn.NONE;
        }
		
		return checkInType;
		
	}

}
