/*
 * Gathers the string keys under which the app keeps its own settings and cached data. These cover
 * account details, server addresses and proxy options, per-child arrays and maps, alert assignment
 * data, and display flags. Several values repeat ones in ConfigKey and UserKey, so the same key
 * string can be reached through either class. The class also holds two int tab codes, and every
 * constant is a compile-time literal copied into the classes that use it.
 */
package com.mimevo.mamabear.util.key;

public class MamaBearKey {

	public static final String PROVIDER = "provider";
	public static final String LOCATION_LISTENER = "locationListener";
	public static final String LOCATION_MANAGER = "locationManager";
	public static final String COOR_READ_INTERVAL = "coordReadInterval";
	/**
	 * LOCATION_BATCH_ID is "locBatchId" here but "locationBatchId" in LocationKey, so the two are
	 * different keys.
	 */
	public static final String LOCATION_BATCH_ID = "locBatchId";

	public static final String COOR_READ_DISTANCE = "coordReadDistance";

	public static final String APP_STATUS = "appStatus";

	public static final String APP_FOREGROUND = "foreground";

	public static final String APP_BACKGROUND = "background";

	/**
	 * COORDINATE_SERVER_URL matches the value of the constants of the same name in LoginKey and
	 * UserKey.
	 */
	public static final String COORDINATE_SERVER_URL = "coordinateServerUrl";

	public static final String MAMA_NAME = "mamaName";

	public static final String MAMA_USER_ID = "mamaUserId";

	public static final String MAMA_PHONE = "mamaPhone";

	public static final String MAMA_EMAIL = "mamaEmail";

	public static final String MAMA_PASSWORD = "mamaPassword";

	public static final String AUTHENTICATED = "authenticated";

	public static final String CUB_PHONE = "cubPhone";

	public static final String MAIN_WEB_SERVICE_URL = "webServiceURL";

	public static final String PLACE_API_KEY = "placeApiKey";

	/**
	 * Its value is the short form "lostConnWarn", so a search for the words in the constant name
	 * will not find where the string is used.
	 */
	public static final String LAST_LOST_CONNECTION_WARNNING = "lostConnWarn";

	public static final String CUB_ARRAY = "cubArray";

	public static final String CUB_NAME = "cubName";

	public static final String CUB_EMAIL = "cubEmail";

	public static final String IS_MANUAL_PROXY = "isManualProxy";

	public static final String MANUAL_PROXY_HOST = "proxyHost";

	public static final String MANUAL_PROXY_PORT = "proxyPort";

	public static final String MAMA_TRACKING_FLAG = "mamaTrackingFlag";

	public static final String LAST_UPDATED_DATE = "lastUpdateDate";

	public static final String PAID_THROUGH_DATE = "paidThroughDate";

	public static final String ALERT_MESSAGE_TEMPLATE = "alertMessageTemplate";

	/**
	 * ALERT_NOTIFICATION_TYPE, GUARDIAN_EMAIL, GUARDIAN_PHONE and GUARDIAN_ALERT_NOTIFICATION_TYPE
	 * hold the same strings as their UserKey counterparts, e.g. "guardianEmailId" and
	 * "guardianPhoneNumber".
	 */
	public static final String ALERT_NOTIFICATION_TYPE = "alertNotificationTypes";

	public static final String GUARDIAN_EMAIL = "guardianEmailId";

	public static final String GUARDIAN_PHONE = "guardianPhoneNumber";

	public static final String GUARDIAN_ALERT_NOTIFICATION_TYPE = "guardianAlertNotificationTypes";

	public static final String GUARDIAN_ARRAY = "guardianArray";

	public static final String GUARDIAN_NAME_ARRAY = "guardianNameArray";

	public static final String CUB_USER_ID = "cubUserId";

	public static final String BI_SERVER_URL = "biServerUrl";

	/**
	 * The six safe-place keys split into an arrival set and a departure set, each with a latitude,
	 * a longitude and an already-checked flag, so the two sides are stored under separate keys.
	 */
	public static final String SAFE_PLACE_ARRIVAL_LOCATION_LAT = "safePlaceArrivalLocationLatitude";

	public static final String SAFE_PLACE_ARRIVAL_LOCATION_LONG = "safePlaceArrivalLocationLongitude";

	public static final String SAFE_PLACE_ARRIVAL_ALREADY_CHECK = "safePlaceArrivalAlreadyCheck";

	public static final String SAFE_PLACE_DEPARTURE_LOCATION_LAT = "safePlaceDepartureLocationLatitude";

	public static final String SAFE_PLACE_DEPARTURE_LOCATION_LONG = "safePlaceDepartureLocationLongitude";

	public static final String SAFE_PLACE_DEPARTURE_ALREADY_CHECK = "safePlaceDepartureAlreadyCheck";

	public static final String CONFIG_JSON = "configJson";

	/**
	 * These five values are camel case, e.g. "drivingAlerts", unlike AlertTypeKey's upper-case
	 * "DRIVING", so the two sets never compare equal.
	 */
	public static final String DRIVING_ALERTS = "drivingAlerts";
	public static final String DROPOFF_ALERTS = "dropoffAlerts";
	public static final String SAFE_PLACE_ALERTS = "safePlaceAlerts";
	public static final String RESTRICTED_PLACE_ALERTS = "restrictedPlaceAlerts";
	public static final String SCHOOL_ALERTS = "schoolAlerts";

	/**
	 * These assignment keys cover the same five kinds as the alert keys above and the HAS_ flags
	 * below: driving, dropoff, safe place, school and restricted place.
	 */
	public static final String DRIVING_ALERT_ASSIGNMENT = "drivingAlertAssignment";
	public static final String DROPOFF_ALERT_ASSIGNMENT = "dropoffAlertAssignment";
	public static final String SAFE_PLACE_ALERT_ASSIGNMENT = "safePlaceAlertAssignment";
	public static final String SCHOOL_ALERT_ASSIGNMENT = "schoolAlertAssignment";
	public static final String RESTRICTED_PLACE_ALERT_ASSIGNMENT = "restrictedPlaceAlertAssignment";

	public static final String CUB_PHONE_ARRAY = "cubPhoneArray";
	/**
	 * The two color map values end in "ColoMap", e.g. "cubPhoneColoMap" here and "cubIdColoMap" at
	 * CUB_ID_COLOR_MAP, so lookups must use those exact strings.
	 */
	public static final String CUB_PHONE_COLOR_MAP = "cubPhoneColoMap";
	public static final String CUB_PHONE_NAME_MAP = "cubPhoneNameMap";
	public static final String CUB_PHONE_IMAGE_MAP = "cubPhoneImageMap";
	
	public static final String CUB_NAME_ARRAY = "cubNameArray";
	public static final String CUB_USER_ID_ARRAY = "cubUserIdArray";
	public static final String CUB_ID_COLOR_MAP = "cubIdColoMap";
	public static final String SELECTED_CUB_COLOR ="selectedCubColor" ;
	public static final String SELECTED_CUB_PHONE = "selectedCubPhone";
	public static final String SELECTED_CUB_CURRENT_ADDRESS = "selectedCubCurrentAddress";
	public static final String CUBS_LOCATION_JSON = "cubsLocationJson" ;
	
	public static final String HAS_DRIVING_ALERT_ASSIGNMENTS = "hasDrivingAlertAssignment";
	public static final String HAS_SCHOOL_ALERT_ASSIGNMENTS = "hasSchoolAlertAssignment";
	public static final String HAS_DROPOFF_ALERT_ASSIGNMENTS = "hasDropoffAlertAssignment";
	public static final String HAS_SAFE_PLACE_ALERT_ASSIGNMENTS = "hasSafePlaceAlertAssignment";
	public static final String HAS_RESTRICTED_PLACE_ALERT_ASSIGNMENTS = "hasRestrictedPlaceAlertAssignment";
	public static final String HAS_LOCATION_ALERTS_ASSIGNMENT = "hasLocationAlertsAssignment";
	public static final String HAS_APPLICATION_STATUS_ALERT="hasApplicationStatusAlert" ;
	
	public static final String MOBILE_GCM_REGISTRATION_ID = "mobileRegId";
	public static final String HAS_DISPLAYED_SUBSCRIPTION_DIALOG = "hasDisplayedSubscriptionDialog" ;
	public static final String HAS_DISPLAYED_INSTAGRAM_LIKES_TUTORIAL = "hasDisplayedInstagramLikesTutorial" ;
	public static final String SUBSCRIPTION_CHANGED_FLAG= "subscriptionChangedFlag" ;
	/**
	 * CURRENT_HOME_SCREEN_USER holds "currentUserId", a value that does not repeat the words of
	 * the constant name.
	 */
	public static final String CURRENT_HOME_SCREEN_USER ="currentUserId" ;
	/**
	 * CHECKIN_REQUEST_TIME_INTERVAL shares its value, "checkInRequestTimeInteval", with
	 * UserKey.CHECKIN_REQUEST_TIME_INTERVAL.
	 */
	public static final String CHECKIN_REQUEST_TIME_INTERVAL = "checkInRequestTimeInteval" ;
	public static final String CUB_ALERT_ASSIGNMENT_ARRAY = "cubAlertAssignmentArray" ;
	public static final String VALID_ALERTS = "cubValidAlerts" ;
	public static final String USER_ROLE= "userRole" ;
	
	public static final String IS_DEVICE_RESTARTED ="isDeviceRestarted" ;
	
	public static final String CURRENT_TAB_STATE = "currentTabState" ;
	
	/**
	 * MAP_TAB and NEWS_TAB are the only int constants in this class; their values, 2 and 1,
	 * differ, so they can be told apart.
	 */
	public static final int MAP_TAB = 2 ;
	public static final int NEWS_TAB = 1;
	/**
	 * FB_ACCESS_PERMISSION is snake case, "fb_access_permission", while FB_ACCESS_PERMISSION_LIST
	 * is camel case, "fbAccessPermissionList", so they are two separate keys.
	 */
	public static final String FB_ACCESS_PERMISSION ="fb_access_permission" ;
	
	public static final String FACEBOOK_APP_ID ="facebookAppId" ;
	public static final String MESSAGE_TEMPLATE = "messageTemplate";
	public static final String MAMA_PHOTO = "mamaPhoto";
	public static final String FB_ACCESS_PERMISSION_LIST = "fbAccessPermissionList" ;
	public static final String FB_APP_CODE = "fbAppCode" ;
}
