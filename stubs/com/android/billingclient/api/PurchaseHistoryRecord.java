// Stand-in for Play Billing (not served here); see BillingClient.java.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.List;

/**
 * A record of the purchase history, read from a purchase's JSON as Purchase reads it.
 */
public final class PurchaseHistoryRecord {
    private final Purchase purchase;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.purchase = new Purchase(originalJson, signature);
    }

    public List<String> getProducts() {
        return purchase.getProducts();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }
}
