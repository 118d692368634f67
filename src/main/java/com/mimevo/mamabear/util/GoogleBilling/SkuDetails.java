/*
 * Parses one product's store JSON once in the constructor and keeps its id, price and description
 * as final strings, so the object never changes after it is built.
 */
package com.mimevo.mamabear.util.GoogleBilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's listing in the store, read from the store's JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mDescription;

    public SkuDetails(String json) throws JSONException {
        // Malformed JSON throws JSONException here, but missing keys do not: optString supplies a
        // default instead of failing.
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getDescription() { return mDescription; }

    @Override
    public String toString() {
        return "SkuDetails:" + mSku + " " + mPrice;
    }
}
