/*
 * Holds a subscribed flag, a paid-through date and a product id for a payment.
 */
package com.mimevo.mamabear.Networking.Types;

import java.util.Date;

public class PaymentStatus
{
    public boolean isSubscribed;
    public Date paidThroughDate;
    public String productId;
}
