/*
 * Keeps the app's local state in one private preferences file named "MamaBearPreferences": the
 * parent's profile, the lists of cubs and guardians, maps keyed by phone number, alert settings,
 * the cached subscription date and the last home tab. Most values are stored as JSON text. Setters
 * serialize and commit them, and getters parse them back, swallowing parse errors and returning an
 * empty object, an empty map or null. Identity helpers resolve a user id, name, phone, email or
 * image by searching the parent fields first, then the cub array, then the guardian array.
 * Alongside this sit bitmap and string conversion, an alert interval check, a subscription check
 * that can fall back to a network query, and a launcher for the home screen. Nothing is cached in
 * fields, so every instance created with a Context reads and writes the same shared storage.
 */
package com.mimevo.mamabear.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.ProductsStatus;
import com.mimevo.mamabear.Networking.Types.SubscriptionStatus;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.key.MamaBearKey;
import com.mimevo.mamabear.view.mama.MapView;
import com.mimevo.mamabear.view.mama.NewsView;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter rereads the preferences file, so a write through one instance is visible to any
 * other instance at once.
 */
public class MamaBearUtil {

	// handle to current user's stored preferences
	SharedPreferences itsSharedSettings;
	/**
	 * Needed to open the preferences, to load default images, to build the network service in
	 * isSubscribed and to start activities.
	 */
	Context itsContext;
	/**
	 * 60000 milliseconds is one minute; READ_TIME_OUT below uses the same value.
	 */
	public static final int CONNECTION_TIME_OUT = 60000;
	public static final int READ_TIME_OUT = 60000;
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file; any instance opened with
	 * the same name works on the same data.
	 */
	public MamaBearUtil (Context theContext){
		itsContext = theContext;
		itsSharedSettings = itsContext.getSharedPreferences("MamaBearPreferences", 0);
	}
	
	/**
	 * Returns an empty string when the key was never written, so callers must treat "" as missing.
	 */
	public String getGooglePlaceApiKey(){
		return itsSharedSettings.getString("placeApiKey", "");
		}
	
	/**
	 * An absent key skips parsing and yields the empty array. Malformed text also yields the empty
	 * array, because the initial value survives the caught exception.
	 */
	public JSONArray getCubsAlertAssignmentArray(){
		JSONArray aCubsAssignmentArray = new JSONArray();
			try{
			String aAlertAssignmentVal = itsSharedSettings.getString("cubAlertAssignmentArray", "");
			if(!aAlertAssignmentVal.equals(""))
			aCubsAssignmentArray = new JSONArray(aAlertAssignmentVal);
			}catch(JSONException theJsonException){
				theJsonException.printStackTrace();
				}
		return aCubsAssignmentArray;
		}
	
	/**
	 * The interval is stored as text. Integer.parseInt throws NumberFormatException if the key is
	 * absent (default "") or not numeric, and nothing here catches it.
	 */
	public Integer getCheckInRequestTimeInteval(){
		return Integer.parseInt(itsSharedSettings.getString("checkInRequestTimeInteval", ""));
		}
	
	/**
	 * The default "[]" turns an absent key into an empty array; only malformed stored text makes
	 * this return null.
	 */
	public JSONArray getCubArray() {
		JSONArray aCubArray=null;
			try {
				aCubArray = new JSONArray(itsSharedSettings.getString("cubArray", "[]"));
				}
			catch (JSONException theJsonException) {
				Logger.e("Exception occurred while getting cub json array.", theJsonException);
			}
		return aCubArray;
	}
	
	/**
	 * Scans the cubs in order, compares cubUserId as a long and returns the first match. Because
	 * of the finally block the result is never null. When no cub matches, or an entry has no
	 * cubUserId, it is an empty object, so getCubName and the other callers get a JSONException
	 * from getString rather than a NullPointerException.
	 */
	public JSONObject getCubInfo(long cubId) {
		JSONObject result = null;
		JSONArray cubs = getCubArray();
		try {
			for (int x=0; x<cubs.length(); x++) {
				long localCubId = cubs.getJSONObject(x).getLong("cubUserId");
				if (cubId == localCubId) {
					result = cubs.getJSONObject(x);
					break;
					}
				}
			}
		catch (JSONException e) {
			Logger.e(e.getMessage(), e);
			}
		finally {
			if (result == null) {
				result = new JSONObject();  // return empty object
				}
			}
		return result;
		}
	
	/**
	 * Replaces the whole cub list at once; commit() persists synchronously, and the getters below
	 * read the list back through getCubArray.
	 */
	public void setCubArray(JSONArray theCubJsonArray) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubArray", theCubJsonArray.toString());
		aPrefEditor.commit();
	}

	/**
	 * Returns one id per cub in stored order; for example, entries with cubUserId 7 and 9 give {7,
	 * 9}, and an empty list gives a zero-length array. The array is allocated before the loop, so
	 * a JSONException partway through returns it partly filled, with the remaining slots left at
	 * 0.
	 */
	public long[] getCubUserIdArray() {
		long[] aUserIDs=null;
		try {
			JSONArray cubs = getCubArray();
			if (cubs.length() > 0) {
				aUserIDs = new long[cubs.length()];
				for (int x=0; x<cubs.length(); x++) {
					aUserIDs[x] = cubs.getJSONObject(x).getLong("cubUserId");
					}
				}
			else {
				aUserIDs = new long[0];
				}
		}
		catch (JSONException theJsonException) {
			Logger.e("Exception occurred while getting cub user id array.", theJsonException);
		}
		return aUserIDs;
	}
	
	/**
	 * Unlike getCubPhoneArray, this never returns null or an empty array. Both a parse failure
	 * (null) and an empty stored list reach the one-element fallback below.
	 */
	public String[] getCubPhoneStringArray() {
		String[] aCubPhoneArray=null;
		try {
			JSONArray aCubPhoneJsonArray = new JSONArray(itsSharedSettings.getString("cubPhoneArray", "[]"));
			aCubPhoneArray = new String[aCubPhoneJsonArray.length()];
			for(int index=0;index<aCubPhoneJsonArray.length();index++)
				aCubPhoneArray[index]=aCubPhoneJsonArray.getString(index);
		}
		catch (JSONException theJsonException) {
			Logger.e("Exception occurred while getting cub phone array.", theJsonException);
		}
		if (aCubPhoneArray == null || aCubPhoneArray.length == 0) {
			// If no cubs exist, put in a test data sample
			aCubPhoneArray = new String[] {"5555550100"}; 
		}
		return aCubPhoneArray;
	}
	
	/**
	 * Reads the same key as getCubPhoneStringArray but applies no fallback; malformed text returns
	 * null, and an absent key returns an empty array.
	 */
	public JSONArray getCubPhoneArray() {
		JSONArray aCubPhoneJsonArray=null;
		try {
			aCubPhoneJsonArray = new JSONArray(itsSharedSettings.getString("cubPhoneArray", "[]"));
		}
		catch (JSONException theJsonException) {
			Logger.e("Exception occurred while getting cub phone array.", theJsonException);
		}
		return aCubPhoneJsonArray;
	}
	
	/**
	 * Stored under "cubPhoneArray", which both phone array getters read.
	 */
	public void setCubPhoneArray(JSONArray theCubPhoneArray) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubPhoneArray", theCubPhoneArray.toString());
		aPrefEditor.commit();
	}
	
	/**
	 * The whole array is written as one JSON string; an empty array is stored too, unlike the map
	 * setters further down.
	 */
	public void setCubNameArray(JSONArray theCubNameArray) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubNameArray", theCubNameArray.toString());
		aPrefEditor.commit();
	}
	
	/**
	 * An absent key gives an empty array; malformed text gives null.
	 */
	public JSONArray getCubNameArray() {
		JSONArray aCubNameArray=null;
		try {
			aCubNameArray = new JSONArray(itsSharedSettings.getString("cubNameArray", "[]"));
		}
		catch (JSONException theJsonException) {
			Logger.e("Exception occurred while getting cub name array.", theJsonException);
		}
		return aCubNameArray;
	}
	/**
	 * Guardian entries are read back by getUserId, getUserName, getUserPhone and getUserEmail,
	 * which expect the guardianUserId, guardianPhoneNumber, guardianName and guardianEmailId
	 * fields.
	 */
	public void setGuardianArray(JSONArray theGardianJsonArray) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("guardianArray", theGardianJsonArray.toString());
		aPrefEditor.commit();
	}
	
	/**
	 * An absent key gives an empty array; only malformed text returns null.
	 */
	public JSONArray getGuardianArray() {
		JSONArray aGuardianArray=null;
		try {
			aGuardianArray = new JSONArray(itsSharedSettings.getString("guardianArray", "[]"));
		}
		catch (JSONException theJsonException) {
			Logger.e("Exception occurred while getting guardian json array.", theJsonException);
		}
		return aGuardianArray;
	}
	
	/**
	 * The id is kept as a string. getUserName, getUserPhone and getUserEmail parse it to int, and
	 * an empty value means no parent id is stored.
	 */
	public String getMamaUserId() {
		return itsSharedSettings.getString("mamaUserId", "");
	}
	
	public void setMamaName(String theMamaName) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("mamaName", theMamaName);
		aPrefEditor.commit();
	}
	
	public String getMamaName() {
		return itsSharedSettings.getString("mamaName", "");
	}
	
	public void setMamaPhone(String theMamaPhone) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("mamaPhone", theMamaPhone);
		aPrefEditor.commit();
	}
	
	public String getMamaPhone() {
		return itsSharedSettings.getString("mamaPhone", "");
	}
	
	/**
	 * getBitMapFromString already catches its own errors and returns null, so an absent or
	 * undecodable photo yields null here.
	 */
	public Bitmap getMamaPhoto() {
		Bitmap bitmap = null;
		try {
			String photoString = itsSharedSettings.getString("mamaPhoto", "");
			bitmap = getBitMapFromString(photoString);
		}
		catch (Exception e) { /* no usable photo stored, return null */ }
		return bitmap;
	}
	
	/**
	 * Expects the encoded text that convertBitmapImageToString produces, because getMamaPhoto
	 * decodes it with getBitMapFromString.
	 */
	public void setMamaPhoto(String photoString) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("mamaPhoto", photoString);
		aPrefEditor.commit();
	}

	public void setMamaEmail(String theMamaEmail) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("mamaEmail", theMamaEmail);
		aPrefEditor.commit();
	}
	
	public void setMamaPassword(String theMamaPassword) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("mamaPassword", theMamaPassword);
		aPrefEditor.commit();
	}
	
	public String getMamaEmail() {
		return itsSharedSettings.getString("mamaEmail", "");
	}
	
	/**
	 * Defaults to false when the flag has never been set.
	 */
	public boolean getMamaTrackingStatus() {
		return itsSharedSettings.getBoolean("mamaTrackingFlag", false);
	}

	public void setMamaTrackingStatus(boolean trackingFlag ) {
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putBoolean("mamaTrackingFlag", trackingFlag);
		aPrefEditor.commit();
	}
	
	public String getMamaPassword() {
		return itsSharedSettings.getString("mamaPassword", "");
	}
	
	public String getCoordinateServerUrl() {
		return itsSharedSettings.getString("coordinateServerUrl", "");
	}
	
	/**
	 * JSON keys are strings, so each key is parsed back to a Long; for example {"12": c} becomes
	 * {12L: c}. An absent key parses "" and throws JSONException, which returns an empty map. A
	 * non-numeric key throws NumberFormatException, which this catch does not handle.
	 */
	public HashMap<Long, String> getCubIdColorMap() {
		
		HashMap<Long, String> aCubIdColorMap = new HashMap<Long, String>();
		
		try{
			// The key "cubIdColoMap" must stay spelled exactly as in setCubIdColorMap, or reads
			// and writes will miss each other.
			JSONObject aCubIdColorJson = new JSONObject(itsSharedSettings.getString("cubIdColoMap", ""));
			for (Iterator aIterator = aCubIdColorJson.keys(); aIterator.hasNext();) {
	            String aKey = aIterator.next().toString();
	            String aValue =  aCubIdColorJson.get(aKey).toString();
	            long aKeyL = Long.parseLong(aKey);
	            aCubIdColorMap.put(aKeyL, aValue);
	            }
			}
		catch(JSONException theJsonException){
			Logger.e("Exception occurred while getting cub id:color map.", theJsonException);
		}
		return aCubIdColorMap;
	}
	
	/**
	 * Each Long id is written with Long.toString because JSON object keys must be strings. An
	 * empty input map writes nothing, so the previously stored map stays in place instead of being
	 * cleared.
	 */
	public void setCubIdColorMap(HashMap<Long, String> theCubIdColorMap){
		JSONObject aCubIdColorJson = new JSONObject();
		try{
		for(Long aCubUserId : theCubIdColorMap.keySet()){
			aCubIdColorJson.put(Long.toString(aCubUserId), theCubIdColorMap.get(aCubUserId));
		}

		if(aCubIdColorJson.length()>0){
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubIdColoMap", aCubIdColorJson.toString());
		aPrefEditor.commit();
		}
		
		}catch(JSONException theJsonException){
			Logger.e("Exception occurred while setting cub id:color map.", theJsonException);
		}	
	}
	
	/**
	 * Keys are stored as given, so getCubPhoneColorMap returns them as exact strings. An empty map
	 * leaves any earlier stored value untouched.
	 */
	public void setCubPhoneColorMap(HashMap<String, String> theCubPhoneColorMap){
		JSONObject aCubPhoneColorJson = new JSONObject();
		try{
		for(String aCubPhone : theCubPhoneColorMap.keySet()){
			aCubPhoneColorJson.put(aCubPhone, theCubPhoneColorMap.get(aCubPhone));
		}

		if(aCubPhoneColorJson.length()>0){
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubPhoneColoMap", aCubPhoneColorJson.toString());
		aPrefEditor.commit();
		}
		
		}catch(JSONException theJsonException){
			Logger.e("Exception occurred while setting cub phone:color map.", theJsonException);
		}	
	}
	
	/**
	 * Same pattern as the color map: one JSON object keyed by phone, written only when it has at
	 * least one entry.
	 */
	public void setCubPhoneNameMap(HashMap<String, String> theCubPhoneNameMap){
		JSONObject aCubPhoneNameJson = new JSONObject();
		try{
		for(String aCubPhone : theCubPhoneNameMap.keySet()){
			aCubPhoneNameJson.put(aCubPhone, theCubPhoneNameMap.get(aCubPhone));
		}

		if(aCubPhoneNameJson.length()>0){
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubPhoneNameMap", aCubPhoneNameJson.toString());
		aPrefEditor.commit();
		}
		
		}catch(JSONException theJsonException){
			Logger.e("Exception occurred while setting cub phone:name map.", theJsonException);
		}	
	}
	
	/**
	 * Each bitmap is turned into text with ImageUtil.convertBitmapImageToString. The readers
	 * (getImage, getImageFromCubScreen, getCubPhoneImageMap) decode with
	 * ImageUtil.getBitMapFromString, so the two conversions must stay matched.
	 */
	public void setCubPhoneImageMap(HashMap<String, Bitmap> theCubPhoneImageMap){
		JSONObject aCubPhoneImageJson = new JSONObject();
		try{
		for(String aCubPhone : theCubPhoneImageMap.keySet()){
			Bitmap aBitMap = theCubPhoneImageMap.get(aCubPhone);
			aCubPhoneImageJson.put(aCubPhone, ImageUtil.convertBitmapImageToString(aBitMap));
		}

		if(aCubPhoneImageJson.length()>0){
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubPhoneImageMap", aCubPhoneImageJson.toString());
		aPrefEditor.commit();
		}
		
		}catch(JSONException theJsonException){
			Logger.e("Exception occurred while setting cub phone:Image map.", theJsonException);
		}	
	}
	
	/**
	 * Stores plain path strings keyed by phone; as with the other map setters, an empty map writes
	 * nothing.
	 */
	public void setCubPhoneImagePathMap(HashMap<String, String> theCubPhoneImageMap){
		JSONObject aCubPhoneImageJson = new JSONObject();
		try{
		for(String aCubPhone : theCubPhoneImageMap.keySet()){
			String aImagePath = theCubPhoneImageMap.get(aCubPhone);
			aCubPhoneImageJson.put(aCubPhone, aImagePath);
		}

		if(aCubPhoneImageJson.length()>0){
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubPhoneImagePathMap", aCubPhoneImageJson.toString());
		aPrefEditor.commit();
		}
		
		}catch(JSONException theJsonException){
			Logger.e("Exception occurred while setting cub phone:Image map.", theJsonException);
		}	
	}
	
	/**
	 * Stored as one JSON object and overwritten whole on each call.
	 */
	public void setCubsLocationJson(JSONObject theLocationJson){
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubsLocationJson", theLocationJson.toString());
		aPrefEditor.commit();
	}
	
	/**
	 * An absent key parses "" and throws, so the empty object created first is returned instead of
	 * null.
	 */
	public JSONObject getCubsLocationJson(){
		JSONObject aLocationJson = new JSONObject();
		try {
			aLocationJson = new JSONObject(itsSharedSettings.getString("cubsLocationJson", ""));
		} catch (JSONException theJsonException) {
			Logger.e("Exception occurred while getting cubs location json.", theJsonException);
		}
		return aLocationJson;
	}
	
	/**
	 * Reads what setCubPhoneColorMap wrote; absent or malformed data gives an empty map, never
	 * null.
	 */
	public HashMap<String, String> getCubPhoneColorMap(){
		
		HashMap<String, String> aCubPhoneColorMap = new HashMap<String, String>();
		
		try{
			JSONObject aCubPhoneColorJson = new JSONObject(itsSharedSettings.getString("cubPhoneColoMap", ""));
			for (Iterator aIterator = aCubPhoneColorJson.keys(); aIterator.hasNext();) {
	            String aKey = aIterator.next().toString();
	            String aValue =  aCubPhoneColorJson.get(aKey).toString();
	            aCubPhoneColorMap.put(aKey, aValue);
	            }
			}
		catch(JSONException theJsonException){
			Logger.e("Exception occurred while setting cub phone:color map.", theJsonException);
		}
		return aCubPhoneColorMap;
	}
	
	/**
	 * An absent key or malformed text gives an empty map; values are converted with toString, so
	 * non-string JSON values come back as text.
	 */
	public HashMap<String, String> getCubPhoneNameMap() {
		HashMap<String, String> aCubPhoneNameMap = new HashMap<String, String>();
		try {
			JSONObject aCubPhoneNameJson = new JSONObject(itsSharedSettings.getString("cubPhoneNameMap", ""));
			for (Iterator aIterator = aCubPhoneNameJson.keys(); aIterator.hasNext();) {
	            String aKey = aIterator.next().toString();
	            String aValue =  aCubPhoneNameJson.get(aKey).toString();
	            aCubPhoneNameMap.put(aKey, aValue);
	            }
			}
		catch(JSONException theJsonException){
			Logger.e("Exception occurred while getting cub phone:name map.", theJsonException);
			}
		return aCubPhoneNameMap;
		}
	
	/**
	 * Resolves the id to a phone through getUserPhone (parent, then cubs, then guardians) and then
	 * to an image through getImage, so an unknown id leads to the default image.
	 */
	public Bitmap getUserImage(int userId) {
		return getImage(getUserPhone(userId));
		}
	
	/**
	 * Looks up the encoded image by phone in "cubPhoneImageMap". A JSON failure (no map stored, or
	 * the phone is not a key), an OutOfMemoryError while decoding, or a decode that yields null
	 * all leave imageBitmap null. The finally block then substitutes
	 * ImageUtil.getDefaultImageBitmap. OutOfMemoryError is an Error rather than an Exception, so
	 * it needs its own catch, and it is also reported to Crashlytics.
	 */
	public Bitmap getImage( String phone ) {
		Bitmap imageBitmap = null;
		try {
			JSONObject phoneImageJson = new JSONObject(itsSharedSettings.getString("cubPhoneImageMap", ""));
			String imageString = phoneImageJson.getString(phone);
			imageBitmap = ImageUtil.getBitMapFromString(imageString);
			}
		catch(JSONException theJsonException) {
			Logger.e("Exception occurred while fetching the cubs image from phone number = " + phone, theJsonException);
			}
		catch (java.lang.OutOfMemoryError e) {
			Logger.e("Exception occurred while fetching the cubs image from phone number = " + phone, e);
			Crashlytics.logException(e);
			}
		finally {
			if (imageBitmap == null) {
				imageBitmap = ImageUtil.getDefaultImageBitmap(itsContext);
				}
			}
		return imageBitmap;
		}

	/**
	 * Same lookup as getImage but with no default fallback: it returns null when nothing usable is
	 * stored, leaving the caller to choose what to show.
	 */
	public Bitmap getImageFromCubScreen( String phone ) {
		Bitmap imageBitmap = null;
		try {
			JSONObject phoneImageJson = new JSONObject(itsSharedSettings.getString("cubPhoneImageMap", ""));
			String imageString = phoneImageJson.getString(phone);
			imageBitmap = ImageUtil.getBitMapFromString(imageString);
			}
		catch(JSONException theJsonException) {
			Logger.e("Exception occurred while fetching the cubs image from phone number = " + phone, theJsonException);
			}
		catch (java.lang.OutOfMemoryError e) {
			Logger.e("Exception occurred while fetching the cubs image from phone number = " + phone, e);
			Crashlytics.logException(e);
			}
		return imageBitmap;
		}
	
	/**
	 * Compares cubUserId as a string, so the argument must match the stored text form exactly, for
	 * example "42". An exception on one entry skips that entry and the loop goes on; no match
	 * returns "".
	 */
	public String getCubPhoneNumber(String cubID){
		String cubPhone= "";
		JSONArray cubArray = getCubArray();
		for(int i=0;i<cubArray.length();i++){
			try{
				String aCubID = cubArray.getJSONObject(i).getString("cubUserId");
				if(aCubID.equals(cubID)) {
					cubPhone = cubArray.getJSONObject(i).getString("cubPhoneNumber");
					break;
				}
			}catch (JSONException theJsonException){
			}
			catch(Exception e){
			}
		}
		return cubPhone;}
	
	/**
	 * Compares cubUserId as an int. The catch sits outside the loop, so one bad entry ends the
	 * whole search and "" is returned.
	 */
	public String getCubEmail(int userId){
		String cubEmail= "";
		JSONArray cubArray = getCubArray();
		try {
			for(int i=0;i<cubArray.length();i++){
				int cubId = cubArray.getJSONObject(i).getInt("cubUserId");
				if(cubId == userId) {
					cubEmail = cubArray.getJSONObject(i).getString("cubEmailId");
					break;
				}
			}
		}catch (Exception e){
			Logger.d( "Failed to find the cub email address for user_id = " + userId);
		}
		return cubEmail;}
	
	/**
	 * Uses an exact string match on cubPhoneNumber, so the phone must be formatted as stored.
	 * Returns 0 when no cub matches, and entries that throw are skipped.
	 */
	public int getCubUserId(String phone){
		int cubUserId= 0;
		JSONArray cubArray = getCubArray();
		for(int i=0;i<cubArray.length();i++){
			try{
				String aCubPhone = cubArray.getJSONObject(i).getString("cubPhoneNumber");
				if(aCubPhone.equals(phone)){
					cubUserId = cubArray.getJSONObject(i).getInt("cubUserId");
					break;
				}
			}catch (JSONException theJsonException){
				
			}
			catch(Exception e){
				
			}
		}
		return cubUserId;}
	
	/**
	 * Finds the cub's phone and passes it to getImage. When the id is not found, the phone stays
	 * "", which is not a key in the image map, so the default image comes back.
	 */
	public Bitmap getCubImage( int user_id ) {
		Bitmap imageBitmap = null;
		String phone = "";
		try {
			JSONArray cubs = getCubArray();
			for (int x=0; x<cubs.length(); x++) {
				int cubId = cubs.getJSONObject(x).getInt("cubUserId");
				if (cubId == user_id) {
					phone = cubs.getJSONObject(x).getString("cubPhoneNumber");
					break;
					}
				}
			imageBitmap = getImage(phone);
			if (imageBitmap == null) {
				imageBitmap = ImageUtil.getDefaultImageBitmap(itsContext);
			}
			}
		catch(JSONException theJsonException) {
			Logger.e("Exception occurred while fetching the cubs image from user_id = " + user_id, theJsonException);
			}
		finally {
			if (imageBitmap == null) {
				imageBitmap = ImageUtil.getDefaultImageBitmap(itsContext);
				}
			}
		return imageBitmap;
		}
	
	/**
	 * An empty result means the id is not a cub. getCubInfo returns an empty object, getString
	 * throws, and name stays "". isGuardian and getUserName depend on this.
	 */
	public String getCubName(int user_id){
		String name = ""; 
		JSONObject cubInfo = getCubInfo(user_id);
		try { 
			name = cubInfo.getString("cubName");
			}
		catch(JSONException theJsonException) {
			Logger.d("Failed attempting to fetch cub name where user_id = " + user_id);
			}
		return  name;
		}

	/**
	 * A missing cubColor, including for an unknown id, falls back to the value of CubColor.RED
	 * rather than "".
	 */
	public String getCubColor(int user_id) {
		String color = ""; 
		JSONObject cubInfo = getCubInfo(user_id);
		try { 
			color = cubInfo.getString("cubColor");
			}
		catch(JSONException theJsonException) {
			Logger.e("Failed attempting to fetch cub color where user_id = " + user_id, theJsonException );
			color = CubColor.RED.getValue();
			}
		return  color;
		}
	
	/**
	 * Returns "" for an unknown id or a cub entry without cubPhoneNumber; getUserPhone treats ""
	 * as "not a cub".
	 */
	public String getCubPhone( int user_id ) {
		String phone = "";
		JSONObject cubInfo = getCubInfo(user_id);
		try {
			phone = cubInfo.getString("cubPhoneNumber");
			}
		catch(JSONException theJsonException) {
			Logger.e("Failed attempting to fetch cub phone where user_id =  " + user_id, theJsonException );
			}
		return phone;
		}
	
	/**
	 * "ALL" is a sentinel that decodes every stored image; any other value decodes only that
	 * phone. If that phone is missing, get throws JSONException and the map comes back empty.
	 */
	public HashMap<String, Bitmap> getCubPhoneImageMap(String cubPhone){
		HashMap<String, Bitmap> aCubPhoneImageMap = new HashMap<String, Bitmap>();
		try{
			JSONObject aCubPhoneImageJson = new JSONObject(itsSharedSettings.getString("cubPhoneImageMap", ""));
			if(cubPhone.equals("ALL")){
			for (Iterator aIterator = aCubPhoneImageJson.keys(); aIterator.hasNext();) {
	            String aKey = aIterator.next().toString();
	            Bitmap aBitMap = ImageUtil.getBitMapFromString(aCubPhoneImageJson.get(aKey).toString());
	            aCubPhoneImageMap.put(aKey, aBitMap);
	            }
			}else{
				Bitmap aBitMap = ImageUtil.getBitMapFromString(aCubPhoneImageJson.get(cubPhone).toString());
	            aCubPhoneImageMap.put(cubPhone, aBitMap);}
			}
		catch(JSONException theJsonException){
			Logger.e("Exception occurred while getting cub phone:image map.", theJsonException);
		}
		return aCubPhoneImageMap;
	}
	
	
	/**
	 * Decodes each stored image with this class's getBitMapFromString and hands it to
	 * ImageUtil.saveProfilePicturesToSDCard with the phone as name, mapping each phone to the path
	 * that call returns. An absent map gives an empty result.
	 */
	public HashMap<String, String> getCubPhoneImagePathMap(){
		HashMap<String, String> aCubPhoneImageMap = new HashMap<String, String>();
		try{
			JSONObject aCubPhoneImageJson = new JSONObject(itsSharedSettings.getString("cubPhoneImageMap", ""));
			for (Iterator aIterator = aCubPhoneImageJson.keys(); aIterator.hasNext();) {
				String aKey = aIterator.next().toString();
				Bitmap aBitMap = getBitMapFromString(aCubPhoneImageJson.get(aKey).toString());
				String path = ImageUtil.saveProfilePicturesToSDCard(aBitMap, aKey);
				aCubPhoneImageMap.put(aKey, path);
				}
			}
		catch(JSONException theJsonException){
			Logger.e("Exception occurred while getting cub phone:image map.", theJsonException);
			}
		return aCubPhoneImageMap;
		}


	/**
	 * Flag 0 is passed to MamaBase64.decode. Any failure, including a null string, is logged and
	 * returns null, and BitmapFactory.decodeByteArray itself returns null for bytes it cannot
	 * decode.
	 */
	public Bitmap getBitMapFromString(String theEncodedString){

		Bitmap aBitmap = null;
		try{
			byte[] encodeByte = MamaBase64.decode(theEncodedString, 0);
			aBitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);	

		} catch(Exception theException){
			Logger.e("Exception occurred while getting BitMap from string object.", theException);
		}
		return aBitmap;

	}
	
	
	/**
	 * PNG is lossless, so Bitmap.compress ignores the quality value 90. A null bitmap throws
	 * NullPointerException here.
	 */
	public String convertBitmapImageToString( Bitmap theImageBitmap ) {
		ByteArrayOutputStream stream  = new ByteArrayOutputStream();
		theImageBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
		byte[] byte_arr = stream.toByteArray();
		return MamaBase64.encodeBytes(byte_arr);
		}
	
	/**
	 * The whole array is written as one string under "alertNotificationTypes".
	 */
	public void setMamaAlertNotifications(JSONArray theAlertNotificationJsonArray){
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("alertNotificationTypes", theAlertNotificationJsonArray.toString());
		aPrefEditor.commit();
	}
	
	/**
	 * An absent key gives an empty array; malformed text gives null.
	 */
	public JSONArray getMamaAlertNotifications(){
		JSONArray aAlertNotificationArray = null;
		try {
			aAlertNotificationArray = new JSONArray(itsSharedSettings.getString("alertNotificationTypes", "[]"));
		} catch (JSONException theJsonException) {
			Logger.e("Exception occurred on getting alert notification types of mama", theJsonException);
		}
		return aAlertNotificationArray;
	}
	
	/**
	 * An absent key parses "" and throws, so the empty object is returned.
	 */
	public JSONObject getConfigJson(){
		JSONObject aConfigJson = new JSONObject();
		try {
			aConfigJson = new JSONObject(itsSharedSettings.getString("configJson", ""));
		} catch (JSONException theJsonException) {
			theJsonException.printStackTrace();
		}
		return aConfigJson;
	}
	
	/**
	 * Only "DRIVING", "SAFE_PLACE" and "RESTRICTED_PLACE" are recognized; any other type returns
	 * false, and a null type throws NullPointerException.
	 */
	public boolean getAlertAssignmentStatus(String theAlertType){
		
		boolean aAlertAssignmentStatus= false;
		if(theAlertType.equals("DRIVING")) aAlertAssignmentStatus = itsSharedSettings.getBoolean("hasDrivingAlertAssignment", false);
		else if(theAlertType.equals("SAFE_PLACE")) aAlertAssignmentStatus = itsSharedSettings.getBoolean("hasSafePlaceAlertAssignment", false);
		else if(theAlertType.equals("RESTRICTED_PLACE")) aAlertAssignmentStatus = itsSharedSettings.getBoolean("hasRestrictedPlaceAlertAssignment", false);
		
		return aAlertAssignmentStatus;
	}
	
	/**
	 * Each alert type has its own key. An unknown type or absent value returns an empty object,
	 * and so does malformed text, because the initial empty object is kept when parsing throws.
	 */
	public JSONObject getAlertAssignmentVal(String theAlertType){
		
		JSONObject aAlertAssignmentJson = new JSONObject();
		try {
			
			if(theAlertType.equals("DRIVING")){
				String aAlertAssignmentVal = itsSharedSettings.getString("drivingAlertAssignment", "");
			if(!aAlertAssignmentVal.equals(""))
			aAlertAssignmentJson = new JSONObject(aAlertAssignmentVal);

			}else if(theAlertType.equals("SAFE_PLACE")){
				String aAlertAssignmentVal = itsSharedSettings.getString("safePlaceAlertAssignment", "");
				if(!aAlertAssignmentVal.equals(""))
				aAlertAssignmentJson = new JSONObject(aAlertAssignmentVal);
				
			}else if(theAlertType.equals("RESTRICTED_PLACE")){
				String aAlertAssignmentVal = itsSharedSettings.getString("restrictedPlaceAlertAssignment", "");
				if(!aAlertAssignmentVal.equals(""))
				aAlertAssignmentJson = new JSONObject(aAlertAssignmentVal);		
				
			}
			
		} catch (JSONException theJsonException) {
			theJsonException.printStackTrace();
		}
		return aAlertAssignmentJson;
	}
	
	/**
	 * Uses the same three type names as getAlertAssignmentVal but different keys ("drivingAlerts"
	 * and so on), which setAlertsVal writes.
	 */
	public JSONObject getAlertsVal(String theAlertType){
		
		JSONObject aAlertJson = new JSONObject();
		try {
			
			if(theAlertType.equals("DRIVING")){
				String aAlertsVal = itsSharedSettings.getString("drivingAlerts", "");
			if(!aAlertsVal.equals(""))
			aAlertJson = new JSONObject(aAlertsVal);

			}else if(theAlertType.equals("SAFE_PLACE")){
				String aAlertsVal = itsSharedSettings.getString("safePlaceAlerts", "");
				if(!aAlertsVal.equals(""))
				aAlertJson = new JSONObject(aAlertsVal);
				
			}else if(theAlertType.equals("RESTRICTED_PLACE")){
				String aAlertsVal = itsSharedSettings.getString("restrictedPlaceAlerts", "");
				if(!aAlertsVal.equals(""))
				aAlertJson = new JSONObject(aAlertsVal);		
				
			}
			
		} catch (JSONException theJsonException) {
			theJsonException.printStackTrace();
		}
		return aAlertJson;
	}
	
	/**
	 * An unrecognized type still commits, but with an empty edit, so storage is unchanged.
	 */
	public void setAlertsVal(JSONObject theAlertJson, String theAlertType){
		
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		if(theAlertType.equals("DRIVING")){
			aPrefEditor.putString("drivingAlerts", theAlertJson.toString());

			}else if(theAlertType.equals("SAFE_PLACE")){
				aPrefEditor.putString("safePlaceAlerts", theAlertJson.toString());
				
			}else if(theAlertType.equals("RESTRICTED_PLACE")){
				aPrefEditor.putString("restrictedPlaceAlerts", theAlertJson.toString());
				
			}
		aPrefEditor.commit();
	}
	
	/**
	 * This no-argument overload returns the signed-in cub's own id as text. getCubUserId(String)
	 * instead searches the cub list by phone.
	 */
	public String getCubUserId(){
		return itsSharedSettings.getString("cubUserId", "");
	}
	
	public String getCubUserName(){
		return itsSharedSettings.getString("cubName", "");
	}
	
	/**
	 * Returns the messageTemplate of the first entry whose alertTypeId equals theAlertTypeId as a
	 * string. No match, an absent key or a parse error returns "".
	 */
	public String getAlertMessageTemplate(String theAlertTypeId, String theAlertTypeName){
		String aAlertMsgTemplate = "";
		try{
			String aMessageVal = itsSharedSettings.getString("alertMessageTemplate", "");
			if(!aMessageVal.equals("")){
			JSONArray aTemplateArray = new JSONArray(aMessageVal);
			JSONObject aMessageTemplateJson = new JSONObject();
			
			for(int index=0;index<aTemplateArray.length();index++){
				aMessageTemplateJson = aTemplateArray.getJSONObject(index);
				if((aMessageTemplateJson.getString("alertTypeId")).equals(theAlertTypeId)){
					aAlertMsgTemplate = aMessageTemplateJson.getString("messageTemplate");
					break;
					}
				}
			}
		} catch (JSONException theJsonException) {
			theJsonException.printStackTrace();
		}
		return aAlertMsgTemplate;
	}
	
	/**
	 * Both times are parsed as yyyy-MM-dd HH:mm:ss in the device's default time zone, and the
	 * interval is in minutes. Example: previous 10:05:00 and current 10:20:00 on the same day give
	 * 900000 ms; with interval "10" the limit is 600000 ms, so the result is true. An exactly
	 * equal difference returns false, and a parse failure returns false.
	 */
	public boolean isValidAlerts(String theCurrentLocTime, String thePrevoiusAlertedTime, String theAlertInterval){
		boolean isValidAlerts = false; 
		try{
		SimpleDateFormat aFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date aCurrentLocTime = aFormatter.parse(theCurrentLocTime);
		Date aPreviousAlertedTime = aFormatter.parse(thePrevoiusAlertedTime);
		long aTimeDifference = aCurrentLocTime.getTime() - aPreviousAlertedTime.getTime();
		long theAlertTimeInterval = Long.parseLong(theAlertInterval)*60*1000;
		if(aTimeDifference > theAlertTimeInterval) isValidAlerts = true;
		}catch(ParseException theParseException){
			theParseException.printStackTrace();
		}
		return isValidAlerts;
	}
	
	/**
	 * An absent key gives an empty array, and malformed text does too, because the initial array
	 * is kept.
	 */
	public JSONArray getCubAlertsArray(){
		JSONArray aCubAlertsArray = new JSONArray();
		try {
			String aCubAlerts = itsSharedSettings.getString("cubValidAlerts", "");
			if(!aCubAlerts.equals(""))
			aCubAlertsArray = new JSONArray(aCubAlerts);
		} catch (JSONException theJsonException) {
			theJsonException.printStackTrace();
		}
		return aCubAlertsArray;
	}
	
	/**
	 * Overwrites the whole stored list under "cubValidAlerts", which getCubAlertsArray reads.
	 */
	public void setCubAlertsArray(JSONArray theCubAlertsArray){
		SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
		aPrefEditor.putString("cubValidAlerts", theCubAlertsArray.toString());
		aPrefEditor.commit();
	}
	
	/**
	 * An absent key parses "" and throws, so the result is null rather than an empty array.
	 */
	public String[] getFbPermssionsArray(){
		String[] aFbPermssions = null;
		String aPermssionsList = itsSharedSettings.getString("fb_access_permission", "");
		try {
			JSONArray aPermssionsArray = new JSONArray(aPermssionsList);
			
			aFbPermssions = new String[aPermssionsArray.length()];
			
			for(int index=0; index<aPermssionsArray.length();index++){
				aFbPermssions[index] = aPermssionsArray.getString(index);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return aFbPermssions;
	}
	
	/**
	 * Checks the cached paid-through time (epoch milliseconds) first and calls
	 * MbServices.getMyOwnedProducts only when it is missing or past. Example: cached 1000 and now
	 * 900 give subscribed with paidThroughEpoch 1000, with no network call. A service error leaves
	 * the result not subscribed, with paidThroughEpoch 0.
	 */
	public SubscriptionStatus isSubscribed() {
		Date now = new Date();
		SubscriptionStatus status = new SubscriptionStatus();
		status.isSubscribed = false;
		status.paidThroughEpoch = 0L;
		
		// 0 means the date was never cached.
		long paidThroughEpoch = itsSharedSettings.getLong("paidThroughDate", 0L);
		if (paidThroughEpoch > 0L && now.getTime() <= paidThroughEpoch) {
				// locally cached paid-through date has not passed yet
				status.isSubscribed = true;
				status.paidThroughEpoch = paidThroughEpoch;
			}
			
		if (status.isSubscribed == false) {
			// we were not subscribed in this app, therefore we should check the network...
			try {
				ProductsStatus products = new MbServices(itsContext).getMyOwnedProducts(null);
				// The network value is compared against the time taken at entry, so a value of 0
				// simply fails the comparison.
				if (now.getTime() <= products.paidThroughEpoch) {
					status.isSubscribed = true;
					status.paidThroughEpoch = products.paidThroughEpoch;
					}
					
				if (status.isSubscribed == true) {
					// we are subscribed, cache that status locally so that next time we do not have to query the network...
					SharedPreferences.Editor aPrefEditor = itsSharedSettings.edit();
					aPrefEditor.putLong("paidThroughDate", status.paidThroughEpoch);
					// apply() writes asynchronously; the in-memory preferences update at once, so
					// the next call on this file sees the cached date.
					aPrefEditor.apply();
					}
				}
			catch (MbServices.MamaBearServicesError e) {
				// treated as not subscribed
				Logger.e(e.getMessage(), e);
				}
			}
		return status;
		}

	
	/**
	 * The window is inclusive at both ends, and once now passes paidThroughDate the result is
	 * false.
	 */
	public boolean isRenewalPeriod( Date paidThroughDate ) {
		// renewal period starts 7 days before the paid-through date.
		Date now = new Date();
		Date renewalPeriodStartDate = DateUtil.getDateOffset(paidThroughDate, -7);
		return now.getTime() >= renewalPeriodStartDate.getTime() && now.getTime() <= paidThroughDate.getTime();
		}
		
	
	/**
	 * Searches the parent phone, then the cubs, then the guardians, and moves to a later list only
	 * while the id is still 0. The loops do not break, so if a phone appears twice in a list the
	 * last entry wins. aResultUserId is set only after every search, so any exception returns 0
	 * even if a match was already found.
	 */
	public int getUserId(String theUserPhone){
		int aUserId = 0, aResultUserId = 0;
		try{
			
		// checking for Mama Phone Number.
		String aMamaPhone = getMamaPhone();
		if(aMamaPhone.equals(theUserPhone)){
				try{
				aUserId = Integer.parseInt(getMamaUserId());
				}catch(NumberFormatException theNumberFormatException){}
			}
		
		if(aUserId==0){
		// checking for the Cub Phone Number.
		JSONArray cubArray = getCubArray();
		for(int i=0;i<cubArray.length();i++){
				String aCubPhone = cubArray.getJSONObject(i).getString("cubPhoneNumber");
				if(aCubPhone.equals(theUserPhone)){
					aUserId = cubArray.getJSONObject(i).getInt("cubUserId");
				}
			}
		}
		if(aUserId ==0){
		// checking for Guardian Phone Number.
		JSONArray guardianArray = getGuardianArray();
		for(int i=0;i<guardianArray.length();i++){
				String aGuardianPhone = guardianArray.getJSONObject(i).getString("guardianPhoneNumber");
				if(aGuardianPhone.equals(theUserPhone)){
					aUserId = guardianArray.getJSONObject(i).getInt("guardianUserId");
				}
			}
		}
		aResultUserId = aUserId;
		}
		catch(JSONException theJsonException){
			Logger.e(theJsonException.getMessage(), theJsonException);
		}
		catch(Exception theException){
			Logger.e(theException.getMessage(), theException);
		}
		return aResultUserId;
	}
	
	
	/**
	 * An unset role defaults to "mama", so the parent's phone is returned.
	 */
	public String getCurrentUsersPhone() {
	    SharedPreferences settings = itsContext.getSharedPreferences( "MamaBearPreferences", 0);
	    String currentUsersPhone;
	    if (settings.getString("userRole", "mama").equals("mama")) {
	        currentUsersPhone = settings.getString("mamaPhone", "");
	    } else {
	        currentUsersPhone = settings.getString("cubPhone", "");
	    }
	    return currentUsersPhone;
	}
	
	/**
	 * Picks the phone the same way as getCurrentUsersPhone, then maps it through getUserId; 0
	 * means unresolved.
	 */
	public int getCurrentUsersId() {
	    SharedPreferences settings = itsContext.getSharedPreferences( "MamaBearPreferences", 0);
	    String currentUsersPhone;
	    if (settings.getString("userRole", "mama").equals("mama")) {
	        currentUsersPhone = settings.getString("mamaPhone", "");
	    } else {
	        currentUsersPhone = settings.getString("cubPhone", "");
	    }
	    return getUserId (currentUsersPhone);
	}
	
	/**
	 * Reads "mamaPassword" whatever the current role is.
	 */
	public String getCurrentUsersPassword() {
		SharedPreferences settings = itsContext.getSharedPreferences( "MamaBearPreferences", 0);
		return settings.getString("mamaPassword", "");
	}
	
	/**
	 * Order is parent id, then cub name, then guardians, and "" means unknown. Here a non-numeric
	 * stored parent id throws NumberFormatException, unlike getUserId, which swallows it.
	 */
	public String getUserName(int user_id) {
		String result = "", cubName = "", guardianName="";
		int guardianUserId=0; 			
		String mamaID=getMamaUserId();
		if(!mamaID.isEmpty()){
			int aMamaUserId = Integer.parseInt(mamaID);
			if(user_id == aMamaUserId ) return getMamaName(); 
		}
		cubName = getCubName(user_id);

		if(cubName.length()>0) result = cubName;
		else{
			JSONArray aGuardianArray = getGuardianArray();
		
			for(int index=0;index<aGuardianArray.length();index++){
			// The opt accessors return 0 or "" for missing fields instead of throwing, so an
			// incomplete guardian entry simply does not match.
			guardianUserId = aGuardianArray.optJSONObject(index).optInt("guardianUserId");
			if(user_id == guardianUserId) {	
				guardianName = aGuardianArray.optJSONObject(index).optString("guardianName");
				result = guardianName;
				break;
				}
			}
		}
		return result;
	}
	

	/**
	 * Checks only whether the id is a cub, so the parent id and unknown ids also return true.
	 */
	public boolean isGuardian( int user_id ) {
		String cubName = getCubName(user_id);
		return cubName.length() > 0? false : true;
        }
	
	
	/**
	 * -1 is used when no parent id is stored, so the comparison fails for any non-negative id. An
	 * unknown id falls through to "".
	 */
	public String getUserPhone( int userId ) {
		String result = "", cubPhone = "", guardianPhone="";
		int guardianUserId=0; 
			
			int aMamaUserId = getMamaUserId().isEmpty() ? -1 : Integer.parseInt( getMamaUserId() );
			if( userId == aMamaUserId)
				result = getMamaPhone();
			else {
				cubPhone = getCubPhone(userId);
			
			if(cubPhone.length()>0)
				result = cubPhone;
			else {
				JSONArray aGuardianArray = getGuardianArray();
				
				for(int index=0;index<aGuardianArray.length();index++) {
					guardianUserId = aGuardianArray.optJSONObject(index).optInt("guardianUserId");
					if( userId == guardianUserId ) {
						guardianPhone = aGuardianArray.optJSONObject(index).optString("guardianPhoneNumber");
						result = guardianPhone;
						break;
                    	}
					}
				}
			}
		return result;
		}
	
	
	/**
	 * Cub lookup uses getCubEmail, which returns "" at the first bad cub entry, and then the
	 * search continues in the guardian list.
	 */
	public String getUserEmail( int userId ) {
		String result = "", cubEmail = "", guardianEmail="";
		int guardianUserId=0;
		int aMamaUserId = getMamaUserId().isEmpty() ? -1 : Integer.parseInt( getMamaUserId() );
		if( userId == aMamaUserId ) {
			result = getMamaEmail();
			}
		else {
			cubEmail = getCubEmail(userId);
			if( cubEmail.length()>0 )
				result = cubEmail;
			else {
				JSONArray aGuardianArray = getGuardianArray();
				for(int index=0;index<aGuardianArray.length();index++) {
					guardianUserId = aGuardianArray.optJSONObject(index).optInt("guardianUserId");
					if( userId == guardianUserId ) {
						guardianEmail = aGuardianArray.optJSONObject(index).optString("guardianEmailId");
						result = guardianEmail;
						break;
                    	}
					}
				}
			}
		return result;
		}
	
	
	/**
	 * Maps each check-in mood to its emo_N drawable, from EXCITED as 1 to PURPLE_HEART as 24. Any
	 * other value falls back to emo_1, and a null checkInType throws NullPointerException at the
	 * switch.
	 */
	public int getBackgroundImage(UserAlert.CheckIn checkInType) {
		int backgroundImage; 
		switch (checkInType) {
			case EXCITED:
				backgroundImage = R.drawable.emo_1;
				break;
			case COOL_GUY:
				backgroundImage = R.drawable.emo_2;
				break;
			case TEARS_OF_JOY:
				backgroundImage = R.drawable.emo_3;
				break;
			case LAUGHING_TONGUE_OUT:
				backgroundImage = R.drawable.emo_4;
				break;
			case XOXO:
				backgroundImage = R.drawable.emo_5;
				break;
			case WATERFALL_TEARS:
				backgroundImage = R.drawable.emo_6;
				break;
			case SAD_FACE:
				backgroundImage = R.drawable.emo_7;
				break;
			case ALL_GOOD:
				backgroundImage = R.drawable.emo_8;
				break;
			case SICK_GREEN:
				backgroundImage = R.drawable.emo_9;
				break;
			case I_COULD_CRY:
				backgroundImage = R.drawable.emo_10;
				break;
			case RED_DEVIL:
				backgroundImage = R.drawable.emo_11;
				break;
			case PURPLE_DEVIL:
				backgroundImage = R.drawable.emo_12;
				break;
			case BLUE:
				backgroundImage = R.drawable.emo_13;
				break;
			case TIRED:
				backgroundImage = R.drawable.emo_14;
				break;
			case BEAR:
				backgroundImage = R.drawable.emo_15;
				break;
			case PIG:
				backgroundImage = R.drawable.emo_16;
				break;
			case ALIEN:
				backgroundImage = R.drawable.emo_17;
				break;
			case POOP:
				backgroundImage = R.drawable.emo_18;
				break;
			case STAR:
				backgroundImage = R.drawable.emo_19;
				break;
			case THUNDER_CLOUD:
				backgroundImage = R.drawable.emo_20;
				break;
			case RAIN_CLOUD:
				backgroundImage = R.drawable.emo_21;
				break;
			case SUNNY:
				backgroundImage = R.drawable.emo_22;
				break;
			case RED_HEART:
				backgroundImage = R.drawable.emo_23;
				break;
			case PURPLE_HEART:
				backgroundImage = R.drawable.emo_24;
				break;
			default:
				backgroundImage = R.drawable.emo_1;
				break;
			}
		return backgroundImage;
        }
 
	
	/**
	 * Maps the emoji_N drawable ids back to the UserAlert.CheckIn constant names in the same 1 to
	 * 24 order as getBackgroundImage. Any other id returns "", and the names must stay in step
	 * with that enum.
	 */
	public String getCubsEmoji( int selectedImage ) {
		String emojiName = "";
		
		if(selectedImage ==  R.drawable.emoji_1)
			emojiName = "EXCITED";
		else if(selectedImage ==  R.drawable.emoji_2)
			emojiName = "COOL_GUY";
		else if(selectedImage ==  R.drawable.emoji_3)
			emojiName = "TEARS_OF_JOY";
		else if(selectedImage ==  R.drawable.emoji_4)
			emojiName = "LAUGHING_TONGUE_OUT";
		else if(selectedImage ==  R.drawable.emoji_5)
			emojiName = "XOXO";
		else if(selectedImage ==  R.drawable.emoji_6)
			emojiName = "WATERFALL_TEARS";
		else if(selectedImage ==  R.drawable.emoji_7)
			emojiName = "SAD_FACE";
		else if(selectedImage ==  R.drawable.emoji_8)
			emojiName = "ALL_GOOD";
		else if(selectedImage ==  R.drawable.emoji_9)
			emojiName = "SICK_GREEN";
		else if(selectedImage ==  R.drawable.emoji_10)
			emojiName = "I_COULD_CRY";
		else if(selectedImage ==  R.drawable.emoji_11)
			emojiName = "RED_DEVIL";
		else if(selectedImage ==  R.drawable.emoji_12)
			emojiName = "PURPLE_DEVIL";
		else if(selectedImage ==  R.drawable.emoji_13)
			emojiName = "BLUE";
		else if(selectedImage ==  R.drawable.emoji_14)
			emojiName = "TIRED";
		else if(selectedImage ==  R.drawable.emoji_15)
			emojiName = "BEAR";
		else if(selectedImage ==  R.drawable.emoji_16)
			emojiName = "PIG";
		else if(selectedImage ==  R.drawable.emoji_17)
			emojiName = "ALIEN";
		else if(selectedImage ==  R.drawable.emoji_18)
			emojiName = "POOP";
		else if(selectedImage ==  R.drawable.emoji_19)
			emojiName = "STAR";
		else if(selectedImage ==  R.drawable.emoji_20)
			emojiName = "THUNDER_CLOUD";
		else if(selectedImage ==  R.drawable.emoji_21)
			emojiName = "RAIN_CLOUD";
		else if(selectedImage ==  R.drawable.emoji_22)
			emojiName = "SUNNY";
		else if(selectedImage ==  R.drawable.emoji_23)
			emojiName = "RED_HEART";
		else if(selectedImage ==  R.drawable.emoji_24)
			emojiName = "PURPLE_HEART";
			
		return emojiName;

	}
	
	/**
	 * Opens the screen for the last saved tab. -1 means no tab was ever saved and, like any
	 * unknown value, leads to NewsView with an error log.
	 */
	public void startMamaBearHomePage() {

        	int currentHomePage = itsSharedSettings.getInt("currentTabState", -1);
        	
        	Intent intent = new Intent();
	    	// FLAG_ACTIVITY_NEW_TASK is required when itsContext is not an Activity, such as an
	    	// application or service context; without it startActivity throws.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	
        	if (currentHomePage == MamaBearKey.MAP_TAB) {
        		intent.setClass(itsContext, MapView.class);
        		}
        	else if (currentHomePage == MamaBearKey.NEWS_TAB) {
        		intent.setClass(itsContext, NewsView.class);	
        		}
        	else {
				Logger.e("Unable to determine the default home page, defaulting to the News Feed");
        		intent.setClass(itsContext, NewsView.class);	
        		}
	    	itsContext.startActivity(intent);
			}
	}
