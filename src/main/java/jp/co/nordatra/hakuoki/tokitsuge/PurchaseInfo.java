/*
 * Pairs a billing Purchase with a start and expiry time in milliseconds. Both times are zero until
 * set stores them together.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import com.android.billingclient.api.Purchase;

class PurchaseInfo {
    final  Purchase purchase;
    long startTimeMillis;
    long expiryTimeMillis;

    PurchaseInfo( Purchase purchase ) {
        this.purchase        = purchase;
        this.startTimeMillis = 0;
        this.expiryTimeMillis= 0;
    }

    void set( long startTimeMillis, long expiryTimeMillis )
    {
        this.startTimeMillis  = startTimeMillis;
        this.expiryTimeMillis = expiryTimeMillis;
    }
}
