/*
 * Filled in place by IabHelper's query steps through the package-private fields, then read by
 * callers through the public getters.
 */
package com.mimevo.mamabear.util.GoogleBilling;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the listings of the SKUs asked for, the purchases owned, and the date the
 * user's subscription is paid through (as the app's server reports it; the epoch when unpaid).
 */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    /**
     * Starts at the epoch, so a query that fails before the server step still returns a non-null
     * date.
     */
    Date mPaidThroughDate = new Date(0);

    /** The listing of the SKU, or null when the store does not know it. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    List<Purchase> getAllPurchases() {
        // Returns a new list each time, so changing it leaves the map untouched.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public Date getPaidThroughDate() {
        return mPaidThroughDate;
    }
}
