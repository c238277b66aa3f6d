/*
 * Stand-in for the Play Billing library (a billing service that cannot be had here).
 */
package com.android.billingclient.api;

/** A purchase of one product, with its token and the account id given to the billing flow. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String purchaseToken;
    private final String sku;
    private final AccountIdentifiers accountIdentifiers;
    private final int purchaseState;

    Purchase(String purchaseToken, String sku, String obfuscatedAccountId, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId);
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always an object here, even for a null id; the library returns null when no account id was
     * set.
     */
    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase{" + sku + ", token " + purchaseToken + ", " + accountIdentifiers.getObfuscatedAccountId() + "}";
    }
}
