/*
 * Extracts a product ID from a billing purchase or a history record. Each returns null for null
 * input and reads only the first entry of getProducts, so a purchase covering several products
 * reports just that one.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

final class PurchaseHelper {
    public static String getProductID(Purchase purchase) {
        if (purchase == null) return null;
        return purchase.getProducts().get(0);
    }

    public static String getProductID(PurchaseHistoryRecord purchase) {
        if (purchase == null) return null;
        return purchase.getProducts().get(0);
    }
}
