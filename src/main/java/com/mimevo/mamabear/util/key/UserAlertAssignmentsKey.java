/*
 * Lists keys and values for alert assignments: place name and coordinates, time window and days,
 * speed limit, notify target and status. It also holds terms for social-media alerts and fields
 * for alert subscriptions.
 */
package com.mimevo.mamabear.util.key;

public class UserAlertAssignmentsKey {
 //Alert Assignments
	
	public static final String ALERT_ASSIGNMENTS = "alerts";
	public static final String NAME = "name" ;
	/**
	 * LAT, LNG and ADDRESS hold the same strings as LocationKey's LAT, LNG and CUB_ADDRESS.
	 */
	public static final String LAT = "lat" ; 
	public static final String LNG = "lng" ;
	public static final String ADDRESS = "address" ;
	public static final String TIME = "time" ;
	/**
	 * ALERT_TYPE here is "type", while AlertsKey.ALERT_TYPE is "alertType", so the same constant
	 * name points to different keys in the two classes.
	 */
	public static final String ALERT_TYPE = "type" ;
	public static final String USER_ALERT_ASSIGNMENT_ID ="userAlertAssignmentId" ;
	public static final String SPEED_LIMIT = "speedLimit" ;
	public static final String TIME_STARTS = "starts";
	public static final String TIME_ENDS = "ends";
	public static final String DAYS ="days" ;
	public static final String NOTIFY_TO ="notifyTo" ;
	public static final String ALERT_TYPE_ID ="alertTypeId" ;
	public static final String CUB_USER_ID = "cubUserId" ;
	public static final String STATUS = "status" ;
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure" ;
	public static final String SET_ALERT_ASSIGNMENTS="setAlertAssignments" ;
	public static final String GET_ALERT_ASSIGNMENTS ="getAlertAssignments";
	public static final String SAFE_PLACE_LIST ="safePlaceList" ;
	public static final String SCHOOL_LIST = "schoolList" ;
	public static final String RESTRICTED_PLACE_LIST ="restrictedPlaceList" ;
	public static final String FB_RESTRICTED_FRIENDS = "restrictedFriends";
	/**
	 * FB_RESTRICTED_FRIEND differs from FB_RESTRICTED_FRIENDS in more than a plural:
	 * "restricted_friend" is snake case while "restrictedFriends" is camel case.
	 */
	public static final String FB_RESTRICTED_FRIEND ="restricted_friend" ;
    public static final String FB_NEW_FRIEND="new_friend" ;
    public static final String FB_TAGS_MESSAGE="message" ;
    public static final String FB_TAGS_PHOTO="photo" ;
    public static final String FB_TAGS_LOCATION="location" ;
    /**
     * FB_RESTRICTED_WORD and IG_RESTRICTED_WORD both hold "restrictedWords", and FB_TAGS_PHOTO and
     * IG_PHOTO_UPLOAD both hold "photo", so the value alone does not show which service it belongs
     * to.
     */
    public static final String FB_RESTRICTED_WORD ="restrictedWords" ;
    
    public static final String IG_RESTRICTED_FOLLOWS = "restrictedFollows";
    public static final String IG_RESTRICTED_FOLLOWER ="restricted_follower" ;
    public static final String IG_NEW_FOLLOWER="new_follower" ;
    public static final String IG_PHOTO_UPLOAD="photo" ;
    public static final String IG_RESTRICTED_WORD ="restrictedWords" ;
    /**
     * IG_ALERT_STATUS holds "alertStatus", the same value as ALERT_STATUS declared further down.
     */
    public static final String IG_ALERT_STATUS="alertStatus" ;
    public static final String NOT_ASSIGNED="not_assigned" ;
    
    //Alert Subscription
   public static final String ALERT_STATUS ="alertStatus" ;
   public static final String ALERT_VERSION ="alertVersion";
   public static final String ALERT_ONARRIVAL = "isArrivalAlert" ;
   public static final String ALERT_ONDEPARTURE = "isDepartureAlert" ;
	public static final String BOUNDARY ="boundary";
	public static final String GEO_FENCE_RADIUS ="geoFenceRadius" ;
}
