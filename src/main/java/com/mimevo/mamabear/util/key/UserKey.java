/*
 * Names the string keys for user records: identity, contact and role, session times, trip start
 * and end coordinates, and links between parent, child and guardian users. It also holds the plain
 * strings "cub", "guardian" and "color".
 */
package com.mimevo.mamabear.util.key;

public class UserKey {

	public static final String USER_ID = "userId";
	/**
	 * NAME is "userName" and EMAIL is "emailId", so these values do not match the words of their
	 * constant names.
	 */
	public static final String NAME = "userName";
	public static final String EMAIL = "emailId";
	public static final String PHONE = "phone";
	public static final String ADDRESS = "address";
	public static final String ROLE = "role";
	public static final String AVATAR = "avatar";
	public static final String CUB_PHONE_NUMBER = "cubPhoneNumber";
	/**
	 * SUCCESS and STATUS hold the same strings as SocialKey.SUCCESS and SocialKey.STATUS.
	 */
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String STATUS = "status";
	public static final String PASSWORD = "password";
	public static final String MESSAGE = "message";
	public static final String DEVICE_TOKEN = "deviceToken";
	public static final String COORDINATE_SERVER_URL = "coordinateServerUrl";
	public static final String ALERT_NOTIFICATION_TYPE = "alertNotificationTypes";
	public static final String GUARDIAN_EMAIL = "guardianEmailId";
	public static final String GUARDIAN_PHONE_NUMBER = "guardianPhoneNumber";
	public static final String ROLE_ID = "roleId";
	/**
	 * SESSION_DURATION holds "duration", the same string as LocationKey.DURATION and
	 * AlertsKey.DURATION.
	 */
	public static final String SESSION_DURATION = "duration";
	public static final String SESSION_START_TIME = "sessionStartTime";
	public static final String SESSION_END_TIME = "sessionEndTime";
	public static final String ALLOW_TRACKING_FLAG = "trackingEnabled";
	public static final String DOB = "dob";
	public static final String CUB_EMAIL_ID = "cubEmailId";
	public static final String CHECKIN_REQUEST_TIME_INTERVAL = "checkInRequestTimeInteval";
	/**
	 * The four trip coordinate keys use short values, "slat", "slng", "elat" and "elng", unlike
	 * the "lat" and "lng" used in the other key classes.
	 */
	public static final String START_LAT = "slat";
	public static final String START_LNG = "slng";
	public static final String END_LAT = "elat";
	public static final String END_LNG = "elng";
	public static final String PLACES_API_KEY = "placesAPIKey";
	public static final String CUB_DEVICE_TOKEN = "cubDeviceToken";
	public static final String MAMA_NAME = "mamaName";
	public static final String CUB_NAME = "cubName";
	public static final String CUB_USER_ID = "cubUserId";
	public static final String MAMA_USER_ID = "mamaUserId";
	public static final String MAMA_EMAIL_ID = "mamaEmailId";
	public static final String MAMA_PHONE_NUMBER = "mamaPhoneNumber";
	public static final String CUB_COLOR = "cubColor";
	public static final String FB_APP_CODE = "fbAppCode";
	public static final String GUARDIAN_USER_ID = "guardianUserId";
	public static final String GUARDIAN_NAME = "guardianName";
	public static final String GUARDIAN_ALERT_NOTIFICATION_TYPE = "guardianAlertNotificationTypes";

	/**
	 * KEY_TYPE and KEY_VALUE are the generic strings "type" and "value"; KEY_TYPE matches
	 * UserAlertAssignmentsKey.ALERT_TYPE.
	 */
	public static final String KEY_TYPE = "type";
	public static final String KEY_VALUE = "value";
	
	public static final String CUB = "cub";
	public static final String GUARDIAN = "guardian";
	public static final String COLOR = "color";

}
