// Stand-in for Play Billing (com.android.billingclient, not served here): no store is reached.
// The connection always succeeds. The store starts with no products, nothing owned and no history;
// only a test's own call adds them (addProduct, addPurchase, addHistoryRecord). Queries answer
// from it by type and id, at once. A billing flow answers unpaid (USER_CANCELED, no purchases)
// unless a test's own call set the next flow to pay (payNextFlow). acknowledgePurchase marks the
// owned purchase acknowledged; consumeAsync removes it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final Map<String, List<PurchaseHistoryRecord>> history = new HashMap<>();
    private static boolean payNextFlow = false;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Empties the store and makes the next flow unpaid again. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        history.clear();
        payNextFlow = false;
    }

    public static void addProduct(ProductDetails product) {
        catalogue.add(product);
    }

    public static void addPurchase(String productType, Purchase purchase) {
        ownedOf(productType).add(purchase);
    }

    public static void addHistoryRecord(String productType, PurchaseHistoryRecord record) {
        historyOf(productType).add(record);
    }

    /** The next billing flow pays for its product instead of being cancelled. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    private static List<Purchase> ownedOf(String productType) {
        return owned.computeIfAbsent(productType, type -> new ArrayList<>());
    }

    private static List<PurchaseHistoryRecord> historyOf(String productType) {
        return history.computeIfAbsent(productType, type -> new ArrayList<>());
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Here a client can connect again after endConnection; in Play Billing an ended client cannot
     * be used again.
     */
    public void endConnection() {
        ready = false;
    }

    /**
     * Queries never check ready here, so they answer even before startConnection or after
     * endConnection; Play Billing reports SERVICE_DISCONNECTED in that case.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(ownedOf(params.productType)));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(historyOf(params.productType)));
    }

    /**
     * The Activity is ignored and no purchase screen appears; the purchases listener is called
     * before this method returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!payNextFlow) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return new BillingResult(BillingResponseCode.USER_CANCELED);
        }
        payNextFlow = false;
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        try {
            String json = new JSONObject()
                    .put("productId", product.getProductId())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis())
                    .toString();
            Purchase purchase = new Purchase(json, "");
            addPurchase(product.getProductType(), purchase);
            addHistoryRecord(product.getProductType(), new PurchaseHistoryRecord(json, ""));
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (List<Purchase> purchases : owned.values()) {
            for (int i = 0; i < purchases.size(); ++i) {
                Purchase purchase = purchases.get(i);
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    try {
                        String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                        purchases.set(i, new Purchase(json, purchase.getSignature()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
                    return;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        for (List<Purchase> purchases : owned.values()) {
            if (purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken))) {
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set; Play Billing's build throws in that case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
