/*
 * Stand-in for the Play Billing library (a billing service that cannot be had here). It answers
 * unpaid: a billing flow ends USER_CANCELED with no purchase, unless a test's own call to
 * setPaysForTest(true) makes it pay, when the flow ends OK with one PURCHASED purchase under a new
 * token, carrying the flow's obfuscated account id. Paid purchases stay owned (for this process,
 * like the store's account) until they are consumed. Callbacks come on the main thread, as the
 * library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, Purchase> owned = Collections.synchronizedMap(new LinkedHashMap<>());
    private static volatile boolean pays = false;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: whether the next billing flows are paid. */
    public static void setPaysForTest(boolean paid) {
        pays = paid;
    }

    /**
     * The context is ignored here; the library binds to the Play Store billing service with it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * build() here succeeds without enablePendingPurchases(), where the library throws
         * IllegalArgumentException unless pending purchases were enabled.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once and always OK here; the library connects to the Play Store asynchronously
        // and may fail.
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener skuListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            // Every id gets made-up details here, without price; the library returns only products
            // the store knows.
            for (String sku : params.skus) {
                JSONObject json = new JSONObject().put("productId", sku).put("type", params.type).put("title", sku);
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            mainHandler.post(() -> skuListener.onSkuDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR, e.getMessage()), null));
            return;
        }
        mainHandler.post(() -> skuListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || params.skuDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "not connected or no product");
        }
        if (pays) {
            // A product already owned and not consumed is bought again here under a new token,
            // where the library answers ITEM_ALREADY_OWNED.
            Purchase purchase = new Purchase(UUID.randomUUID().toString(), params.skuDetails.getSku(),
                    params.obfuscatedAccountId, Purchase.PurchaseState.PURCHASED);
            owned.put(purchase.getPurchaseToken(), purchase);
            List<Purchase> purchases = Collections.singletonList(purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        } else {
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "unpaid"), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases;
        synchronized (owned) {
            purchases = new ArrayList<>(owned.values());
        }
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = owned.remove(params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> consumeListener.onConsumeResponse(result(code, ""), params.purchaseToken));
    }
}
