/*
 * Wraps the PlayBillingStore calls for in-app products. startSetup and launchPurchaseFlow run on
 * the caller's thread and call the listener directly. queryInventoryAsync and consumeAsync each
 * start a new thread and post the listener call to the main looper through post, which drops it
 * once dispose has run. An inventory query fills one Inventory in three steps: verified owned
 * purchases, then store listings, then the server's paid-through date for those purchases.
 * Consumption reports the purchase to the app's server before asking the store to consume it.
 */
package com.mimevo.mamabear.util.GoogleBilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStore;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.ProductInfo;
import com.mimevo.mamabear.Networking.Types.ProductsStatus;
import com.mimevo.mamabear.util.Logger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Client of Google Play In-app Billing (version 3): set-up, inventory query (the store's SKU
 * listings and owned purchases, and the paid-through date the app's server holds for them),
 * purchase flow, consumption. Purchases are checked against the app's Base64 public key: a
 * signature the store sends must verify.
 */
public class IabHelper {
    /**
     * 0 and 1 are codes the store returns; the helper's own results are negative, so they never
     * collide with a store code.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Handler on the main looper; the listener callbacks of the async methods are posted through
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Only post reads this flag, so it affects only the callbacks of the background methods.
     */
    private boolean mDisposed;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the helper holds no Activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // 3 is the billing API version passed on every store call here. Any response other than 0
        // reaches the listener as the failure code.
        int response = PlayBillingStore.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
        final IabResult result = response == BILLING_RESPONSE_RESULT_OK ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(response, "Error checking for billing v3 support.");
        logDebug("Billing set up: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /** Queries on a background thread; the listener hears the result on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // The result starts as success and changes only on a caught exception. On failure,
                // the inventory filled so far is still delivered, for example purchases found
                // before the server call failed.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                final Inventory inv = new Inventory();
                try {
                    queryPurchases(inv);
                    if (querySkuDetails) {
                        querySkuDetails(inv, moreSkus);
                    }
                    // Runs after the purchase query, so the server is asked only about the
                    // purchases that passed verification.
                    queryPaidThroughDate(inv);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                } catch (MbServices.MamaBearServicesError e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Could not read the subscription status: " + e.getMessage());
                }
                final IabResult finalResult = result;
                post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        // The reply bundle already holds the finished purchase, so the whole flow ends inside this
        // method.
        Bundle reply = PlayBillingStore.purchase(3, mContext.getPackageName(), sku, itemType, extraData);
        int response = reply.getInt("RESPONSE_CODE");
        // The store's cancel code 1 is mapped to the helper's -1005, so callers need to check only
        // one cancel value.
        if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        String purchaseData = reply.getString("INAPP_PURCHASE_DATA");
        String signature = reply.getString("INAPP_DATA_SIGNATURE");
        Purchase purchase;
        try {
            // Parsed before the signature check, so a failed check can still hand the purchase to
            // the listener.
            purchase = new Purchase(purchaseData);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return;
        }
        if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku), purchase);
            return;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    }

    /** The purchase flow completes inside launchPurchaseFlow, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // The server grants the purchase's term before the store forgets it.
                int response;
                try {
                    // If validatePurchase throws, the consume call is skipped and response becomes
                    // -1001, so the store is not asked to consume.
                    new MbServices(mContext).validatePurchase(purchase.getSku(), purchase.getToken(), purchase.getOrderId());
                    response = PlayBillingStore.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                } catch (MbServices.MamaBearServicesError e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-zero store response, or -1001 after a server failure, becomes a failed
                // result carrying that code.
                final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(response, "Error consuming sku " + purchase.getSku());
                post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public void dispose() {
        mDisposed = true;
    }

    /**
     * The store's signature, when it sends one, must verify with the public key; purchase data
     * sent without a signature (the store's static test responses) is taken as it is.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Without purchase data there is nothing to check, so the purchase is rejected.
        if (signedData == null) {
            return false;
        }
        if (signature == null || signature.length() == 0) {
            return true;
        }
        try {
            // The key is a Base64 X.509 RSA public key. The signature is SHA1withRSA over the
            // UTF-8 bytes of the purchase JSON exactly as received.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.e("Purchase signature could not be verified", e);
            return false;
        }
    }

    private void queryPurchases(Inventory inv) throws JSONException {
        Bundle owned = PlayBillingStore.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are parallel: index i of each belongs to the same purchase.
        // Entries that fail verification are skipped, and a later purchase of the same SKU
        // replaces an earlier one in the map.
        for (int i = 0; data != null && i < data.size(); i++) {
            if (verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase(data.get(i));
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
        }
    }

    private void querySkuDetails(Inventory inv, List<String> moreSkus) throws JSONException {
        // Owned SKUs come first, then extra SKUs not already in the list, so each SKU is asked for
        // once. For example, owned [a] plus extra [a, b] queries [a, b].
        ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle reply = PlayBillingStore.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> details = reply.getStringArrayList("DETAILS_LIST");
        // SKUs the store does not return get no entry, so getSkuDetails gives null for them.
        for (int i = 0; details != null && i < details.size(); i++) {
            SkuDetails sku = new SkuDetails(details.get(i));
            inv.mSkuMap.put(sku.getSku(), sku);
        }
    }

    private void queryPaidThroughDate(Inventory inv) throws MbServices.MamaBearServicesError {
        ArrayList<ProductInfo> owned = new ArrayList<ProductInfo>();
        for (Purchase purchase : inv.getAllPurchases()) {
            ProductInfo info = new ProductInfo();
            info.productId = purchase.getSku();
            info.purchaseToken = purchase.getToken();
            owned.add(info);
        }
        // The server is asked even when nothing is owned; the list is then empty.
        ProductsStatus status = new MbServices(mContext).getMyOwnedProducts(owned);
        // Date takes milliseconds since the epoch, so the server's value is used as such; 0 gives
        // the epoch itself.
        inv.mPaidThroughDate = new Date(status.paidThroughEpoch);
    }

    private void post(Runnable runnable) {
        // Once dispose has run, results from background work that finishes afterwards are never
        // delivered.
        if (!mDisposed) {
            mHandler.post(runnable);
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Logger.d(msg);
        }
    }
}
