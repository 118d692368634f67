/*
 * Names the string keys for location reports: device and phone identity, the time of a fix,
 * coordinates, accuracy and speed, batches of locations, and stops with their address, duration
 * and distance.
 */
package com.mimevo.mamabear.util.key;

public class LocationKey {

	public static final String DEVICE_ID = "deviceId";

	/**
	 * TIMESTAMP holds "time", not "timestamp", and equals AlertsKey.TIME.
	 */
	public static final String TIMESTAMP = "time";

	public static final String LAT = "lat";

	public static final String LNG = "lng";

	/**
	 * ACCURACY and ACCURACY_VAL are two separate keys, "confidence" and "confidence_factor"; the
	 * second is written in snake case, unlike the rest of this class.
	 */
	public static final String ACCURACY = "confidence";

	public static final String ACCURACY_VAL = "confidence_factor";

	public static final String SPEED = "speed";

	public static final String LOCATION_BATCH = "locationBatch";

	public static final String LOCATIONS = "locations";

	public static final String PHONE = "phone";

	public static final String ESN = "esn";

	public static final String LOCATION_BATCH_ID = "locationBatchId";

	public static final String SUCCESS = "success";

	public static final String STOPS = "stops";

	public static final String CUB_ADDRESS = "address";

	public static final String VISITED_DATE = "visitedDate";

	public static final String TIME_IN_VIEW = "timeInView";

	public static final String DISTANCE = "distance";

	public static final String DURATION = "duration";

	public static final String FAILURE = "failure";

	public static final String HAS_LOCATION = "hasLocation";
	
	public static final String CUB_PHONE_NUMBER ="cubPhoneNumber"; 
	
	public static final String USER_STOPS ="userStops"; 
	

}
