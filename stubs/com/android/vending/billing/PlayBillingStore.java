// Stand-in for the Google Play store's in-app billing service (version 3). There is no store
// here: it knows the SKUs of its data file (play_store_skus.json), owns no purchase, and ends
// every purchase flow as cancelled by the user. Only a test's own call (setPurchasesSucceed)
// makes a purchase flow end paid.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayBillingStore {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static boolean purchasesSucceed;
    /** purchaseToken to purchase data (JSON) of what is owned. */
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();

    private PlayBillingStore() {}

    /** For tests only: whether purchase flows end paid. */
    public static synchronized void setPurchasesSucceed(boolean succeed) {
        purchasesSucceed = succeed;
        if (!succeed) {
            owned.clear();
        }
    }

    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? BILLING_RESPONSE_RESULT_OK : 3;
    }

    /** DETAILS_LIST holds the JSON of each known SKU asked for. */
    public static Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        try {
            JSONArray skus = catalogue();
            List<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (int i = 0; i < skus.length(); i++) {
                JSONObject sku = skus.getJSONObject(i);
                if (wanted != null && wanted.contains(sku.getString("productId")) && type.equals(sku.getString("type"))) {
                    details.add(sku.toString());
                }
            }
        } catch (JSONException e) {
            reply.putInt("RESPONSE_CODE", 6);
            return reply;
        }
        reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /**
     * The type and continuationToken arguments are ignored in this stub: every owned purchase
     * comes back in one reply with no INAPP_CONTINUATION_TOKEN, and each signature is an empty
     * string, where Play signs each purchase's data with the app's key.
     */
    public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = new Bundle();
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String purchase : owned.values()) {
            try {
                items.add(new JSONObject(purchase).getString("productId"));
            } catch (JSONException e) {
                continue;
            }
            data.add(purchase);
            signatures.add("");
        }
        reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    /**
     * The whole purchase flow of the store's own screen: RESPONSE_CODE, and for a paid purchase
     * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
     */
    public static synchronized Bundle purchase(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!purchasesSucceed) {
            reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
            return reply;
        }
        // A SKU that is owned and not yet consumed is sold again here under a new token, and sku
        // is never looked up in play_store_skus.json, whereas Play answers item-already-owned.
        try {
            String token = UUID.randomUUID().toString();
            JSONObject data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token);
            owned.put(token, data.toString());
            reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            reply.putString("INAPP_PURCHASE_DATA", data.toString());
            reply.putString("INAPP_DATA_SIGNATURE", "");
        } catch (JSONException e) {
            reply.putInt("RESPONSE_CODE", 6);
        }
        return reply;
    }

    /** The store's record of a purchase it made and still owns (what a server checks a token against), or null. */
    public static synchronized JSONObject issued(String purchaseToken) throws JSONException {
        String data = owned.get(purchaseToken);
        return data == null ? null : new JSONObject(data);
    }

    public static synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    private static JSONArray catalogue() throws JSONException {
        return new JSONArray(backend.BackendServer.resource("/play_store_skus.json"));
    }
}
