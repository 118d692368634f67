/*
 * Sends a JSON body by POST to a URL string and parses the single-line reply as JSON. It also sets
 * the HTTP Basic Authorization header used by every server call. callRestWS wraps
 * invokeWebservice, logs IOException and JSONException, and returns null on either. One
 * addAuthentication overload reads credentials from the saved preferences. The other takes them
 * directly, for use before login.
 */
package com.mimevo.mamabear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUtil {

	/**
	 * Returns null on failure, so callers must check for it. theRequestJSON must be non-null,
	 * because it is serialised before the call.
	 */
	public static JSONObject callRestWS(Context context, String theWebServiceUrl, JSONObject theRequestJSON) {
		JSONObject aResponseJson = null;
		Logger.d("theWebServiceUrl : " + theWebServiceUrl);
		try {
			aResponseJson= invokeWebservice(theWebServiceUrl, theRequestJSON.toString(), context);
		} catch ( IOException theIoException) {
			Logger.e("Exception occurred while accessing webservice. IOException Msg:" + theIoException.getMessage(), theIoException);
		} catch (JSONException theJSONException) {
			Logger.e("Exception occurred while accessing webservice. IOException Msg:" + theJSONException.getMessage(), theJSONException);
		}
		return aResponseJson;
	}
    
	/*
	 * Use this method to invoke the service
	 */
	private static JSONObject invokeWebservice(String theWebServiceUrl,
			String theRequstJSONString, Context context) throws IOException,
			JSONException {
		URLConnection aUrlConnection;
		
		URL aURL = new URL(theWebServiceUrl);
		aUrlConnection = aURL.openConnection();
		aUrlConnection.setDoOutput(true);
		aUrlConnection.setAllowUserInteraction(false);
		aUrlConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
		aUrlConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
		aUrlConnection.setRequestProperty("Content-Type", "application/json");
		
		addAuthentication(aUrlConnection, context);
		
		PrintStream aStream = new PrintStream(aUrlConnection.getOutputStream());
		aStream.print(theRequstJSONString);
		aStream.close();
		BufferedReader aReader = new BufferedReader(new InputStreamReader(
				aUrlConnection.getInputStream()));
		// Only the first line is parsed, so the server must reply with JSON on a single line.
		String responseString = aReader.readLine();
		aReader.close();
		return new JSONObject(responseString);
	}
	
	public static void addAuthentication(URLConnection connection, Context context) {
		SharedPreferences sharedPrefs = 
				context.getSharedPreferences("MamaBearPreferences", Context.MODE_PRIVATE);
		
		boolean isUserLoggedIn = sharedPrefs.getBoolean("authenticated", false);
		// When the saved "authenticated" flag is false, no Authorization header is added.
		if(isUserLoggedIn) {
			// The role defaults to "mama". The username is the phone number stored for that role,
			// while the password is always read from the "mamaPassword" key.
			String role = sharedPrefs.getString("userRole", "mama");
			String password = sharedPrefs.getString("mamaPassword", "");
			String username = "";
			
			if(role.equals("mama"))
				username = sharedPrefs.getString("mamaPhone", "");
			else
				username = sharedPrefs.getString("cubPhone", "");
			
			String basicAuth = username + ":" + password;
			// The header is "Basic " plus the Base64 of "username:password". NO_WRAP stops Base64
			// from adding line breaks, which would corrupt the header value.
			basicAuth = "Basic " + new String(Base64.encode(basicAuth.getBytes(), Base64.NO_WRAP));
			connection.setRequestProperty("Authorization", basicAuth);
		}
		
	}
	
	public static void addAuthentication(URLConnection connection, String username, String password) {
		// Same encoding as the preference-based overload, but with caller-supplied credentials.
		String basicAuth = username + ":" + password;
		basicAuth = "Basic " + new String(Base64.encode(basicAuth.getBytes(), Base64.NO_WRAP));
		connection.setRequestProperty("Authorization", basicAuth);
	}
}
