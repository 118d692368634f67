/*
 * Holds static helpers that talk to the server. Most follow the same steps: open a URLConnection,
 * apply the MamaBearUtil timeouts, add Basic auth through WSUtil, write a JSON body, close the
 * stream, then read only the first reply line. Failures are printed and turned into a default
 * return value: null, "failure" or an empty string. The file also handles reading one cub from
 * stored data, getting the GCM registration id, and sending session start and end events to the BI
 * server.
 */
package com.mimevo.mamabear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.mimevo.mamabear.dto.User;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUtil {
	/**
	 * Sent as "phoneType" in the login body. CURRENT_VERSION is captured once at class load from
	 * Build.VERSION.RELEASE and sent as "OSVersion".
	 */
	private static String PHONE_NAME = "Android";
	private static String CURRENT_VERSION = Build.VERSION.RELEASE;
	
	public static boolean isValidEmailAddress(final String theEmail)
    {
        final Pattern aPattern = Pattern.compile("[a-zA-Z0-9.\\-_]{2,32}@[a-zA-Z0-9.\\-_]{2,32}\\.[A-Za-z]{2,4}");
        final Matcher aMatcher = aPattern.matcher(theEmail);
        return aMatcher.matches();
    }
	
	/*
	 * This method is used for executing the login api for both mama user and cub user
	 */
	public static JSONObject callLoginAuthenticateWS(URL theWebServiceUrl, String theEmailOrPhone, String thePassword, String theMobileRegId, 
			String theAppVersion) {
		URLConnection aUrlConnection;
		JSONObject aResponseJson = null;
		try {
			aUrlConnection = theWebServiceUrl.openConnection();
			aUrlConnection.setDoOutput(true);
			aUrlConnection.setAllowUserInteraction(false);
			aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
			aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
			aUrlConnection.setRequestProperty("Content-Type", "application/json");
			// Login builds the Authorization header from the credentials it was given, not from
			// saved preferences. The same pair is also repeated in the JSON body.
			WSUtil.addAuthentication(aUrlConnection, theEmailOrPhone, thePassword);
			JSONObject aRequestJson = new JSONObject();
			aRequestJson.put("emailOrPhone", theEmailOrPhone);
			aRequestJson.put("password", thePassword);
			aRequestJson.put("deviceToken", theMobileRegId);
			aRequestJson.put("appVersion", theAppVersion);
			aRequestJson.put("OSVersion", CURRENT_VERSION);
			aRequestJson.put("phoneType", PHONE_NAME);
			PrintStream aStream = new PrintStream(aUrlConnection.getOutputStream());
			aStream.print(aRequestJson.toString());
			aStream.close();
			
			BufferedReader aReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));
			// The server's whole JSON reply is expected on one line. Any IOException or
			// JSONException leaves the result null.
			String responseString = aReader.readLine();
			aResponseJson = new JSONObject(responseString);
		} catch (IOException theIoException) {
			theIoException.printStackTrace();
		} catch (JSONException theJSONException) {
			theJSONException.printStackTrace();
		}
		return aResponseJson;
	}
	
	
	/*
	 * To call the log out API call
	 */
	public static String callLogOutWS(URL theWebServiceUrl, String theCoordinateServerUrl, String theMamaUserId, JSONArray theCubUserIdArray, Context context) {
		URLConnection aUrlConnection;
		// "failure" is returned when the request cannot be made. Otherwise the first reply line is
		// returned unparsed.
		String aResponse = "failure";
		try {
			aUrlConnection = theWebServiceUrl.openConnection();
			aUrlConnection.setDoOutput(true);
			aUrlConnection.setAllowUserInteraction(false);
			aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
			aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
			WSUtil.addAuthentication(aUrlConnection,context);
			JSONObject aRequestJson = new JSONObject();
			aRequestJson.put("coordinatesServerUrl", theCoordinateServerUrl);
			aRequestJson.put("mamaUserId", theMamaUserId);
			aRequestJson.put("cubUserId", theCubUserIdArray);
			PrintStream aStream = new PrintStream(aUrlConnection.getOutputStream());
			aStream.print(aRequestJson.toString());
			aStream.close();
			BufferedReader aReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));
			aResponse = aReader.readLine();
		} catch (IOException theIoException) {
			theIoException.printStackTrace();
		} catch (JSONException theJSONException) {
			theJSONException.printStackTrace();
		}
		return aResponse;
	}
	
	/*
	 * To fetch the cubs' current location by executing a web service,
	 * passing the cub phones as parameters
	 */
	public static JSONObject getCubsCurrentLocationWS(URL theCubLocationUrl,  String[] theCubsPhoneArray, Context context){
		URLConnection aUrlConnection;
		JSONObject aResponseJson = null;
		try {
			aUrlConnection = theCubLocationUrl.openConnection();
			aUrlConnection.setDoOutput(true);
			aUrlConnection.setAllowUserInteraction(false);
			aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
			aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
			WSUtil.addAuthentication(aUrlConnection,context);
			JSONArray aRequestJsonArray = new JSONArray();
			JSONObject aRequestJson = new JSONObject();
			// Each phone becomes {"deviceToken":"","phone":...} inside the "cubs" array. For
			// example, two phones produce a two-element array.
			for (int index = 0; index < theCubsPhoneArray.length; index++) {
				JSONObject aCubJson = new JSONObject();
				aCubJson.put("deviceToken", "");
				aCubJson.put("phone", theCubsPhoneArray[index]);
				aRequestJsonArray.put(aCubJson);
			}
			aRequestJson.put("cubs", aRequestJsonArray);
			PrintStream aPrintStream = new PrintStream(aUrlConnection.getOutputStream());
			aPrintStream.print(aRequestJson.toString());
			aPrintStream.close();
			BufferedReader aReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));
			String responseString = aReader.readLine();
			aResponseJson = new JSONObject(responseString);
		} catch (IOException theIoException) {
			theIoException.printStackTrace();
		} catch (JSONException theJSONException) {
			theJSONException.printStackTrace();
		}
		return aResponseJson;
	}
	
	/*
	 * To get a specific cub object based on the cub user id
	 */
	public static User getSelectedCubObj(int theSelectedCubUserId, Context theContext) {
		// With no matching id, an empty User is returned. Because the loop keeps going after a
		// match, a later duplicate id overwrites an earlier one.
		User aCubUserObj = new User();
		JSONObject aCubJson = new JSONObject();
		MamaBearUtil aMamaBearUtil = new MamaBearUtil(theContext);
		JSONArray aCubJsonArray = aMamaBearUtil.getCubArray();
		try {
			for (int index = 0 ; index < aCubJsonArray.length() ; index++) {
				aCubJson = aCubJsonArray.getJSONObject(index);
				if (aCubJson.getInt("cubUserId") == theSelectedCubUserId) {
					aCubUserObj.setUserId(aCubJson.getInt("cubUserId"));
					aCubUserObj.setEmail(aCubJson.getString("cubEmailId"));
					aCubUserObj.setPhone(aCubJson.getString("cubPhoneNumber"));
					aCubUserObj.setName(aCubJson.getString("cubName"));
					aCubUserObj.setColor(aCubJson.getString("cubColor"));
					// "dob" is optional in the stored cub JSON; when it is missing, an empty
					// string is stored.
					if (aCubJson.has("dob")) {
						aCubUserObj.setDob(aCubJson.getString("dob"));
					} else {
						aCubUserObj.setDob("");
					}
				}
			}
		} catch (JSONException theJsonException) {
			// A missing field stops the search, leaving any fields already set on the returned
			// User.
			theJsonException.printStackTrace();
		}
		return aCubUserObj;
	}
	
	/*
	 * To get the mobile registration id for gcm registration
	 */
	public static String getMobileRegistrationId(Context theContext) {
		// An empty string means no id. It is returned when registration is still empty after the
		// second read or when any exception is thrown.
		String aMobileRegId = "";
		try {
			GCMRegistrar.checkDevice(theContext);
			GCMRegistrar.checkManifest(theContext);
			aMobileRegId = GCMRegistrar.getRegistrationId(theContext);
			if (aMobileRegId.equals("")) {
				// The sender id comes from the "gcm" resource bundle under the key "sender_id".
				final ResourceBundle myResources = ResourceBundle.getBundle("gcm");
				String GCM_SENDER_ID = myResources.getString("sender_id");
				GCMRegistrar.register(theContext, GCM_SENDER_ID);
				aMobileRegId = GCMRegistrar.getRegistrationId(theContext);
			}
		} catch (Exception theException) {
			theException.printStackTrace();
		}
		return aMobileRegId;
	}
	
	/*
	 * To post the mama location to the server
	 */
	public static String shareMamaLocation(URL theWebServiceUrl, JSONObject theRequestJson, 
			Context context) {
		URLConnection aUrlConnection;
		// An empty string is the failure value. readLine can also return null when the reply has
		// no lines, and callers must handle both.
		String aResponse = "";
		try {
			aUrlConnection = theWebServiceUrl.openConnection();
			aUrlConnection.setDoOutput(true);
			aUrlConnection.setAllowUserInteraction(false);
			aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
			aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
			WSUtil.addAuthentication(aUrlConnection, context);
			PrintStream aStream = new PrintStream(aUrlConnection.getOutputStream());
			aStream.print(theRequestJson.toString());
			aStream.close();
			BufferedReader aReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));
			aResponse = aReader.readLine();
		} catch (IOException theIoException) {
			theIoException.printStackTrace();
		}
		return aResponse;
	}
	
	/*
	 * To log the user session to the bi server
	 */
	public static void trackLogSession(Context theContext, String theAppStatus, Location theLocation, Context context) {
		// Preferences are read through theContext, while the Authorization header is built from
		// the separate context argument. Nothing is sent when biServerUrl or the resolved user id
		// is empty.
		try {

			SharedPreferences aSharedSettings = theContext.getSharedPreferences(
				"MamaBearPreferences", Context.MODE_PRIVATE);
			String aBiServerUrl = aSharedSettings.getString("biServerUrl", "");
			if(!aBiServerUrl.equals("")) {
				URL aWebServiceUrl = null;
				JSONObject aRequestJson = new JSONObject();
				String aUserRole = aSharedSettings.getString("userRole", "");
				String aUserId = "";
				// The "mama" role reads mamaUserId. Any other role, including an empty one, reads
				// cubUserId.
				if( aUserRole.equals("mama") ) {
					aUserId = aSharedSettings.getString("mamaUserId", "");
				} else {
					aUserId = aSharedSettings.getString("cubUserId", "");
				}
				if( aUserId.length() > 0 ) {
					aRequestJson.put("userId", aUserId  );
					aRequestJson.put("role", aUserRole );
					// Foreground posts the start coordinates with duration 0. Background posts the
					// end coordinates and the time elapsed since sessionStartTime. theLocation is
					// read in both branches.
					if(theAppStatus.equals("foreground")) {
						aWebServiceUrl = new URL(aBiServerUrl + "/logSessions/foreground");
						aRequestJson.put("slat", theLocation.getLatitude());
						aRequestJson.put("slng", theLocation.getLongitude());
						aRequestJson.put("duration", 0);
					}else if(theAppStatus.equals("background")) {
						aWebServiceUrl = new URL(aBiServerUrl + "/logSessions/background");
						aRequestJson.put("elat", theLocation.getLatitude());
						aRequestJson.put("elng", theLocation.getLongitude());
						aRequestJson.put("duration", getSessionDifference(aSharedSettings.getLong("sessionStartTime", 0)));
					}
					URLConnection aUrlConnection = aWebServiceUrl.openConnection();
					aUrlConnection.setDoOutput(true);
					aUrlConnection.setAllowUserInteraction(false);
					aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
					aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
					WSUtil.addAuthentication(aUrlConnection, context);
					PrintStream aPrintStream = new PrintStream(aUrlConnection.getOutputStream());
					aPrintStream.print(aRequestJson.toString());
					aPrintStream.close();
					BufferedReader aReader = new BufferedReader(new InputStreamReader(aUrlConnection.getInputStream()));
					// The reply line is read so the exchange completes, and its content is
					// ignored.
					aReader.readLine();
				}
			}
		} catch (IOException theIoException) {
			theIoException.printStackTrace();
		} catch (JSONException theJSONException) {
			theJSONException.printStackTrace();
		}
	}
      
	/*
	 * Time elapsed since the session start, as minutes:seconds
	 */
    private static String getSessionDifference(long theStartSessionTime) {
		// The duration is split into whole minutes and remaining seconds, with no zero padding.
		// For example, 125000 ms gives 125 s, so 2 minutes and 5 seconds, and returns "2:5".
		// Minutes are not capped: two hours gives "120:0".
		long aSessionEndTime = new Date().getTime();
		long aDuration = aSessionEndTime - theStartSessionTime;
		int seconds = (int) ((aDuration / 1000) % 60);
		int minutes = (int) ((aDuration / 1000) / 60);
		return minutes+":"+seconds;
	}
}
