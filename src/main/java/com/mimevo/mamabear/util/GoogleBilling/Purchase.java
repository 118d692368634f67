/*
 * Parses one purchase's JSON once, at construction, and keeps the raw text for toString.
 */
package com.mimevo.mamabear.util.GoogleBilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it (its JSON).
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOrderId;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Text that is not a JSON object throws JSONException. IabHelper turns that into a
        // bad-response result or a failed inventory query.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string, not null, for a missing key, so a purchase missing any
        // of these fields still builds.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mOrderId = o.optString("orderId");
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOrderId() { return mOrderId; }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
