/*
 * Holds a subscribed flag and a paid-through epoch that may be null.
 */
package com.mimevo.mamabear.Networking.Types;

public class SubscriptionStatus
{
    public boolean isSubscribed;
    public Long paidThroughEpoch;
}
