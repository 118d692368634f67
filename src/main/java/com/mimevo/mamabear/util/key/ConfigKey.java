/*
 * Lists the string keys for configuration settings. Most are intervals, distances and accuracy
 * options for location tracking and alert checks, and the rest are a few app settings.
 */
package com.mimevo.mamabear.util.key;

public class ConfigKey {

	/**
	 * COORD_READ_INTERVAL holds "coordReadInterval", the same string as
	 * MamaBearKey.COOR_READ_INTERVAL, so both constants name one key.
	 */
	public static final String  COORD_READ_INTERVAL = "coordReadInterval";
	public static final String STOPS_UPDATE_INTERVAL= "stopsUpdateInterval";
	public static final String SIGNIFICANT_STOPS_DISTANCE = "significantStopsDistance" ;
	public static final String DISTANCE_FILTER = "distanceFilter"; 
	public static final String SPEED_ACCURACY ="speedAccuracy";
	public static final String TRACK_HIGH_SPEED = "trackHighSpeed" ;
	public static final String LOCATION_SERVICE_TYPE ="locationServiceType" ;
	public static final String PLACES_API_KEY ="placesAPIKey" ;
	public static final String FLUSH_DURATION ="flushDuration" ;
	public static final String ACCURACY_TYPE = "accuracyType" ;
	public static final String SCHOOL_ALERT_INTERVAL = "schoolAlertInterval";
	public static final String DRIVING_ALERT_INTERVAL ="drivingAlertInterval" ;
	public static final String SAFE_PLACE_ALERT_INTERVAL = "safePlaceAlertInterval" ;
	public static final String RESTRICTED_PLACE_INTERVAL = "restrictedPlaceAlertInterval" ;
	public static final String GET_CUBS_LOCATION_INTERVAL = "getCubLocationInterval" ;
	public static final String FORCE_UPDATE_STATUS ="forceUpdateStatus" ;
	public static final String APP_ID = "appId" ;
	public static final String DISPLAY_TIV ="displayTIV" ;
	public static final String CUB_CURRENT_LOC_INTERVAL = "cubCurrentLocInterval" ;
	/**
	 * FB_APP_CODE has the same value, "fbAppCode", as the constants of that name in MamaBearKey
	 * and UserKey.
	 */
	public static final String FB_APP_CODE ="fbAppCode" ;
	public static final String ALERT_BATCH_SIZE ="alertBatchSize" ;
	
	/**
	 * The value, "alertAssignmentInteval", differs in wording from the constant name, so search
	 * for the value itself when tracing where this key is read.
	 */
	public static final String GET_CUBS_ALERT_ASSIGNMENT_INTERVAL = "alertAssignmentInteval" ;
}
