/*
 * Stand-in for the Play Billing library (a billing service that cannot be had here).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
