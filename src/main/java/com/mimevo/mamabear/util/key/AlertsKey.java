/*
 * Collects the string keys that name alert fields, covering location, time, type, media and image
 * details, plus a few upper-case type values. All are compile-time constants, so Java copies each
 * value into the classes that read it, and those classes must be recompiled after a value changes.
 */
package com.mimevo.mamabear.util.key;

public class AlertsKey {
	
	public static final String  LATITUDE = "lat";
	public static final String LONGITUDE= "lng";
	/**
	 * TYPE, ALERT_TYPE_ID and ALERT_TYPE hold "type", "alertTypeId" and "alertType", three
	 * distinct keys, so using the wrong one reads a different field.
	 */
	public static final String TYPE = "type";
	public static final String USER_ID ="userId"; 
	public static final String ALERT_ID="alertId"; 
	public static final String TIME = "time"; 
	public static final String ALERT_TYPE_ID ="alertTypeId" ;
	public static final String ADDRESS="address" ; 
	public static final String USER_NAME = "userName";
	/**
	 * LOCATION_ALERTS is mixed case, "Location", unlike the upper-case codes further down, so a
	 * case-sensitive comparison with "LOCATION" will not match.
	 */
	public static final String LOCATION_ALERTS = "Location" ;
	public static final String SPEED = "speed" ;
	public static final String VISITED_DURATION ="visitedDuration";
	public static final String DURATION ="duration";
	public static final String START_DATE="startDate"; 
	public static final String END_DATE ="endDate";
	/**
	 * DRIVING_ALERTS and INSTAGRAM_UPLOAD hold the same strings as the constants of the same name
	 * in AlertTypeKey, so values taken from either class compare equal.
	 */
	public static final String DRIVING_ALERTS = "DRIVING";
	public static final String INSTAGRAM ="INSTAGRAM" ;
	public static final String SOCIAL_MEDIA = "SOCIAL_MEDIA";
	public static final String INSTAGRAM_UPLOAD = "INSTAGRAM_UPLOAD";
	/**
	 * PROCESSED and ALERT_PROCESSED both hold "processed", so either constant names the same key.
	 */
	public static final String PROCESSED = "processed";
	public static final String ALERT_PROCESSED = "processed";
	public static final String ALERT_MEDIA = "media";
	public static final String ALERT_MESSAGE = "msg";
	public static final String ALERT_IMAGE = "image";
	public static final String ALERT_TEMPLATE ="alertTemplate";
	/**
	 * ALL_ALERT_TYPE is upper case like the alert type codes, not camel case like the field keys
	 * around it.
	 */
	public static final String ALL_ALERT_TYPE ="ALL";
	public static final String CUB_USER_ID = "cubUserId";
	public static final String SEND_TO = "sendTo";
	public static final String  USER_ALERT_ASSIGNMENT_ID = "userAlertAssignmentId"; 
	public static final String SUB_TYPE = "subType"; 
	public static final String ALERT_TYPE = "alertType"; 
	public static final String ALERT_CUSTOM_MESSAGE = "customMessage";
	public static final String ALERT_ASSIGNMENT_ADDRESS_NAME = "alertAssignmentName";
	public static final String ALERT_ASSIGNMENT_ADDRESS_VAL = "alertAssignmentAddress" ;
	public static final String ALERT_EMOJI = "emoji";
	public static final String ALERT_IMAGE_URL ="url";
	public static final String ALERT_IMAGE_FULL_RES = "fullResolution";
	public static final String ALERT_IMAGE_LOW_RES="lowResolution";
	public static final String ALERT_IMAGE_THUMBNAIL ="thumbnail" ;
	public static final String ALERT_IMAGE_WIDTH ="width";
	public static final String ALERT_IMAGE_HEIGHT ="height";
	public static final String ALERT_INFO = "info";
	public static final String TIME_IN_VIEW_INFO= "timeInViewInfo";
	

}
