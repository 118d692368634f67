/*
 * Holds the advertiser id and key values and three event name strings. The annual event's constant
 * says ANNUAL while its value says "Yearly".
 */
package com.mimevo.mamabear.util.key;

public class HasOffersKey {
	
	public static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
	public static final String ADVERTISER_KEY = "YOUR_ADVERTISER_KEY";
	public static final String REGISTRATION_EVENT = "Registration";
	public static final String MONTHLY_SUBSCRIPTION_EVENT = "Monthly Subscription";
	public static final String ANNUAL_SUBSCRIPTION_EVENT = "Yearly Subscription";

}
