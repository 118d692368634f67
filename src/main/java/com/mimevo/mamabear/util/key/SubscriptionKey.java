/*
 * Holds the product ids of a long and a short subscription, and the length of the renewal window.
 */
package com.mimevo.mamabear.util.key;

public class SubscriptionKey {
	
	public static final String SKU_LONG_SUBSCRIPTION = "subscription.long.duration";
	public static final String SKU_SHORT_SUBSCRIPTION = "subscription.short.duration";
	public static final int RENEWAL_WINDOW = 7 ;   // 7 days 

}
