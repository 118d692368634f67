package com.mimevo.mamabear.util.key;

public class LocationConfigKey {
	
	public static final double SAFE_PLACE_DEFAULT_RADIUS = 200; //200 Meter
	
	/**
	 * 60 × 6 = 360, so the unit here is seconds.
	 */
	public static final double STOP_UPDATE_DURATION = 60 * 6; // 6 mins
	
	/**
	 * 60 × 30 = 1800 seconds.
	 */
	public static final long FORCED_LOCATION_SEND_SECONDS = (60 * 30);  // 30 mins
	
	/**
	 * 1 m/s is about 2.23694 mph; for example, 10 m/s is about 22.4 mph.
	 */
	public static final double METERS_PER_SECOND_TO_MILES_PER_HOUR = 2.23694;

	public static final float DISTANCE_FILTER = 100;
	
	public static final float  LOCATION_ACCURACY_MINIMUM_METERS= 50;

	// interval for fast location update in second

	public static final int LOCATION_UPDATE_FAST_INTERVAL = 15;

	// interval for slow location update in second

	public static final int LOCATION_UPDATE_SLOW_INTERVAL= 60;

}
