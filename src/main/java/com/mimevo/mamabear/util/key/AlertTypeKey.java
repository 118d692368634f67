/*
 * Holds upper-case string codes that name each kind of alert. There is one public static final
 * String per kind, and the class has no methods or state.
 */
package com.mimevo.mamabear.util.key;

public class AlertTypeKey {
	

	 /**
	  * Each value here is its constant name with the _ALERTS suffix dropped, e.g.
	  * SAFE_PLACE_ALERTS holds "SAFE_PLACE".
	  */
	 public static final String SCHOOL_ALERTS = "SCHOOL" ;
	 public static final String DROPOFF_ALERTS = "DROPOFF";
	 public static final String ARRIVAL_ALERTS = "ARRIVAL";
	 public static final String SAFE_PLACE_ALERTS = "SAFE_PLACE";
	 public static final String RESTRICTED_PLACE_ALERTS = "RESTRICTED_PLACE";
	 public static final String DRIVING_ALERTS = "DRIVING";
	 /**
	  * From here on, each value equals its constant name exactly.
	  */
	 public static final String FACEBOOK_FRIENDS = "FACEBOOK_FRIENDS";
	 public static final String FACEBOOK_TAGS = "FACEBOOK_TAGS";
	 public static final String FACEBOOK_RESTRICTED_WORDS = "FACEBOOK_RESTRICTED_WORDS";
	 public static final String INSTAGRAM_FOLLOWS = "INSTAGRAM_FOLLOWS";
	 public static final String INSTAGRAM_RESTRICTED_WORD = "INSTAGRAM_RESTRICTED_WORD";
	 public static final String INSTAGRAM_UPLOAD = "INSTAGRAM_UPLOAD";
	 

}
