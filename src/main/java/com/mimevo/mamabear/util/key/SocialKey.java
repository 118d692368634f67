/*
 * Names the string keys for linking social accounts: status and success, a user id, an access
 * token and secret, and per-service user ids.
 */
package com.mimevo.mamabear.util.key;

public class SocialKey {
	
	public static final String SUCCESS = "success"; 
	public static final String STATUS = "status"; 
	public static final String USER_ID ="userId" ;
	public static final String ACCESS_TOKEN = "accessToken" ;
	public static final String ACCESS_SECRET ="accessSecret" ;
	public static final String FACEBOOK_ACCESS_TOKEN = "fbAccessToken" ;
	/**
	 * FACEBOOK_USER_ID and FACEBOOK_USER_ID_LONG hold different strings, "fbUserId" and
	 * "facebookUserId", so they name two separate keys.
	 */
	public static final String FACEBOOK_USER_ID = "fbUserId" ;
	public static final String FACEBOOK_USER_ID_LONG ="facebookUserId" ;
	public static final String TWITTER_USER_ID = "twitterUserId";
	public static final String INSTAGRAM_USER_ID = "instagramUserId";

}
