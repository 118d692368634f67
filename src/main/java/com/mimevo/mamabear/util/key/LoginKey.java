/*
 * Gives the string keys for login fields: credentials, app and OS version, phone type, device
 * token and server URL, plus the result values "success" and "failure".
 */
package com.mimevo.mamabear.util.key;

public class LoginKey {

	public static final String EMAIL_OR_PHONE = "emailOrPhone";
	public static final String PASSWORD = "password";
	public static final String APP_VERSION = "appVersion";
	public static final String OS_VERSION = "OSVersion";
	public static final String PHONE_TYPE = "phoneType";
	/**
	 * SUCCESS and FAILURE hold the same strings as in LocationKey, UserKey and
	 * UserAlertAssignmentsKey.
	 */
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String COORDINATE_SERVER_URL = "coordinateServerUrl";
	public static final String DEVICE_TOKEN="deviceToken" ;
	public static final String CUB_PHONE_NUMBER ="cubPhoneNumber" ;

}
