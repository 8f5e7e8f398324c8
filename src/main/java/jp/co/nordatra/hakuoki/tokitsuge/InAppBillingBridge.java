/*
 * Bridges the app to the Play Billing client: it connects, loads product details and ownership
 * into PurchaseData entries in batches, launches purchases, checks and acknowledges them, verifies
 * subscriptions through GPD_APIBridge, consumes owned purchases and builds subscription receipt
 * strings. Every query, purchase and consume call goes through billingClient, so initialize has to
 * finish setting it up first, and requestGetProductInfo also checks mBillingSetup. ready has to
 * supply product_map before products are queried, and requestPurchase relies on skuDetailsMap,
 * which requestGetProductInfo fills. A purchase passes from onPurchasesUpdated to the receipt
 * checks, then to acknowledgement, then, for subscriptions, to server verification. Each stage
 * keeps shared counters that resetCounters clears when a new flow starts.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;

/**
 * Receives three kinds of callback: the billing client reports purchase results to
 * onPurchasesUpdated, ReceiptCheckerBridge reports receipt check outcomes to onReceipt*, and
 * AcknowledgePurchaseBridge reports acknowledge results to onAcknowledgePurchaseResponse.
 */
public class InAppBillingBridge implements PurchasesUpdatedListener, ReceiptCheckerBridge.Listener, AcknowledgePurchaseBridge.Listener {

    private static final String TAG = AppNativePurchaseAndroid.class.getSimpleName();

    /**
     * Init states passed to InitializeCallback: initialize sends 0 at once, setup sends 1 on OK,
     * and a setup error or a disconnect sends 2.
     */
    private static final int PURCHASE_INIT_NON = 0;
    private static final int PURCHASE_INIT_SUCCESS = 1;
    private static final int PURCHASE_INIT_FAILED = 2;

    /**
     * Sentinel in product_list_rest: the next requestGetProductInfo call must rebuild product_list
     * and the end-index map before it batches.
     */
    private static final int PRODUCT_LIST_RESET = -1;
    /**
     * Maps a product type to the exclusive end index of its entries in product_list. INAPP entries
     * come first, then SUBS, so 3 INAPP and 2 SUBS IDs give INAPP→3 and SUBS→5. The map is static,
     * so all instances share it.
     */
    private static final Map<String, Integer> product_list_sku_end_map = new HashMap<>();

    /**
     * Static, so every instance shares it. onBillingSetupFinished sets it only on an OK result,
     * and initialize and release clear it.
     */
    private static boolean mBillingSetup = false;

    /**
     * Total entries in product_list for the current batching pass, or PRODUCT_LIST_RESET once a
     * pass has ended or failed.
     */
    private int product_list_rest = PRODUCT_LIST_RESET;
    /**
     * Next product_list position to query. It carries over between requestGetProductInfo calls, so
     * each call resumes where the last batch stopped.
     */
    private int product_list_index = 0;

    private BillingClient billingClient = null;
    /**
     * Callback of the purchase in progress. callOnPurchaseFinished and callOnPurchaseFailed set it
     * to null after calling it, so a purchase result reaches the caller at most once.
     */
    private PurchaseResultCallback purchaseResultCallback = null;

    /**
     * ProductDetails by product ID. requestProductInfo adds to it across batches, requestPurchase
     * reads it, and ready clears it.
     */
    private final Map<String, ProductDetails> skuDetailsMap = new HashMap<>();

    /**
     * Successful consumes in the current requestConsumeExec pass, compared with the number of
     * purchases that query returned.
     */
    private int consumedCount = 0;

    /**
     * acknowledgeFlowMax counts acknowledge requests sent and acknowledgeFlowCount counts their
     * responses. When the two meet, the subscription stage may start.
     */
    private int acknowledgeFlowMax = 0;
    private int acknowledgeFlowCount = 0;
    /**
     * Purchases whose receipt check succeeded, keyed by product ID. A later purchase with the same
     * ID replaces the earlier one.
     */
    private final Map<String, PurchaseInfo> acknowledgePurchases = new HashMap<>();

    /**
     * Receipt checks started by onPurchasesUpdated and results received. Acknowledging waits until
     * both are equal.
     */
    private int receiptCheckFlowMax = 0;
    private int receiptCheckFlowCount = 0;

    /**
     * Number of purchase history query callbacks received.
     * clearGooglePlayStoreBillingCacheIfPossible sends two queries and reports once both have
     * answered.
     */
    private int purchaseHistoryFlowCount = 0;
    private final Map<String, PurchaseHistoryRecord> purchaseHistoryRecords = new HashMap<>();

    /**
     * Comma-joined "productID/start/expiry/autoResume" records built by addSubsValidFormats for
     * requestSubsReceipt.
     */
    private final StringBuffer subsreceiptValidFormats = new StringBuffer();
    /**
     * This counter and the next count validated and failed subscriptions. requestSubsReceipt and
     * the verification after acknowledging both use them, and each flow resets them when it
     * starts.
     */
    int subsreceiptValided = 0;
    int subsreceiptFialedValidation = 0;
    /**
     * Subscription purchases that still need server verification after they are acknowledged,
     * keyed by product ID.
     */
    private final Map<String, Purchase> subsreceiptValidates = new HashMap<>();

    /**
     * Caller's product map from ready. The same map object is read to build product_list, and
     * requestProductInfo writes priced entries back into it.
     */
    private Map<String, PurchaseData> product_map = null;
    /**
     * Ordered copy of product_map's values, INAPP entries first and then SUBS, built by
     * requestGetProductInfo. Batch positions refer to this list.
     */
    private final ArrayList<PurchaseData> product_list = new ArrayList<>();

    /**
     * Reports state 0 before anything else, then clears counters and the product list and builds a
     * new client with this object as the purchase listener. The final state arrives later, through
     * the connection listener.
     */
    public void initialize(@NonNull final InitializeCallback callback) {
        callback.onInitializeEnd(PURCHASE_INIT_NON);

        resetCounters();
        product_list.clear();
        mBillingSetup = false;

        billingClient = BillingClient.newBuilder(HKTokitsugeApplication.getActivity())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The connection result arrives asynchronously. Until onBillingSetupFinished reports OK,
        // mBillingSetup stays false and requestGetProductInfo returns -1.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    Logger.v(TAG, "call MyBillingImpl.onBillingSetupFinished");

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mBillingSetup = true;

                        callback.onInitializeEnd(PURCHASE_INIT_SUCCESS);

                    } else {
                        callback.onInitializeEnd(PURCHASE_INIT_FAILED);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Logger.v(TAG, "call MyBillingImpl.onBillingServiceDisconnected");

                    // A disconnect can also come after a successful setup, so the callback may
                    // receive 2 after it has already received 1.
                    callback.onInitializeEnd(PURCHASE_INIT_FAILED);
                }
            });
        }
    }

    /**
     * Ends the connection and drops the client and the product list. initialize must run again
     * before any query or purchase.
     */
    public void release() {
        if (billingClient != null) {
            billingClient.endConnection();
        }

        product_list.clear();
        billingClient = null;
        mBillingSetup = false;
    }

    /**
     * Clears the cached details and the batching state, so the next requestGetProductInfo call
     * rebuilds product_list from this map.
     */
    public void ready(@NonNull Map<String, PurchaseData> product_map) {
        clearMap();
        resetProductList();
        this.product_map = product_map;
    }

    void clearMap() {
        skuDetailsMap.clear();
    }

    boolean isBillingSetup() {
        return mBillingSetup;
    }

    /**
     * Linear search of product_list. Returns null when the ID is absent or the list has not been
     * built yet.
     */
    PurchaseData getPurchaseData(String productID) {
        for (int i = 0; i < product_list.size(); ++i) {
            PurchaseData data = product_list.get(i);
            if (data.productID.equals(productID)) {
                return data;
            }
        }

        return null;
    }

    private ProductDetails getProductDetails(String productID) {
        if (!skuDetailsMap.containsKey(productID)) {
            return null;
        }

        return skuDetailsMap.get(productID);
    }

    /**
     * Clears the collected history and sends the INAPP and SUBS history queries at the same time.
     * Both replies go to setHistoryRecordsAndCheckCall, which calls the callback once after the
     * second reply.
     */
    void clearGooglePlayStoreBillingCacheIfPossible(@NonNull final PurchaseCacheCallback callback) {
        //マップのクリア
        purchaseHistoryRecords.clear();
        purchaseHistoryFlowCount = 0;

        //アイテムの購入履歴の取得(クライアント側の請求キャッシュのクリア)
        QueryPurchaseHistoryParams.Builder builder = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP);
        billingClient.queryPurchaseHistoryAsync(builder.build(), (billingResult, purchases) -> {
                    setHistoryRecordsAndCheckCall(billingResult, purchases, callback);
                }
        );

        //定期購入の購入履歴の取得(クライアント側の請求キャッシュのクリア)
        QueryPurchaseHistoryParams.Builder builder2 = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS);
        billingClient.queryPurchaseHistoryAsync(builder2.build(), (billingResult, purchases) -> {
                    setHistoryRecordsAndCheckCall(billingResult, purchases, callback);
                }
        );
    }

    /**
     * On OK, adds records keyed by product ID, and a later record replaces an earlier one with the
     * same ID. A failed query adds nothing but still counts, so the callback fires after two
     * replies whatever their results.
     */
    private void setHistoryRecordsAndCheckCall(BillingResult billingResult,
                                               List<PurchaseHistoryRecord> purchases,
                                               PurchaseCacheCallback callback) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (PurchaseHistoryRecord record: purchases) {
                purchaseHistoryRecords.put(PurchaseHelper.getProductID(record), record);
            }
        }

        ++purchaseHistoryFlowCount;
        if (purchaseHistoryFlowCount >= 2) {
            callback.onCacheFinished(purchaseHistoryRecords);
            // Resets the count so that a later cache clear again waits for two fresh replies.
            purchaseHistoryFlowCount = 0;
        }
    }

    /**
     * Queries product info in batches of at most 20 IDs of one type. With 25 INAPP and 3 SUBS IDs,
     * the first INAPP call sends entries 0–19. The callback then sends entries 20–24, which reach
     * the INAPP end of 25, so onRetryExec(INAPP, true) follows. A SUBS call then sends entries
     * 25–27, which reach the total of 28, and ends with onEndCallback(0).
     */
    void requestGetProductInfo(String productType, @NonNull final GetProductCallback callback) {
        if (!isBillingSetup()) {
            callback.onEndCallback(-1);
            return;
        }

        List<String> productIds = new ArrayList<>();

        try {
            // The first call of a pass rebuilds product_list from product_map: INAPP IDs first,
            // then SUBS IDs, each group sorted by isSubsProductID.
            if (product_list_rest == PRODUCT_LIST_RESET) {
                product_list.clear();
                product_list_sku_end_map.clear();

                String[] billingTypeArray = {BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS};
                for (String typeName:billingTypeArray) {
                    for (String productID:product_map.keySet()) {
                        boolean subsTypeID = AppNativePurchaseAndroid.isSubsProductID(productID);
                        if ((typeName.equals(BillingClient.ProductType.INAPP) && !subsTypeID) ||
                                (typeName.equals(BillingClient.ProductType.SUBS) && subsTypeID)) {
                            PurchaseData data = product_map.get(productID);
                            product_list.add(data);
                        }
                    }
                    // Records the exclusive end index after each type's entries, e.g. INAPP→25,
                    // then SUBS→28.
                    product_list_sku_end_map.put(typeName, product_list.size());
                }

                // The rest total covers both types. requestProductInfo compares product_list_index
                // with it to tell when every batch is done.
                product_list_rest = product_list.size();
                product_list_index = 0;
            }

            // For a type not in the map, productIds stays empty and an empty list is passed on to
            // requestProductInfo.
            if (product_list_sku_end_map.containsKey(productType)) {
                Integer end_index = product_list_sku_end_map.get(productType);
                if (end_index != null) {
                    //一度のクエリで問い合わせるのは最大20件まで
                    Logger.d("billing", String.format(Locale.US, "product_list.size: %d, product_list_index: %d, product_list_rest: %d",
                            product_list.size(), product_list_index, product_list_rest));
                    int cnt = 0;

                    while (product_list_index < end_index) {
                        PurchaseData data = product_list.get(product_list_index);
                        // Entries with an empty ID are skipped and do not count toward the 20.
                        if (!data.productID.equals("")) {
                            productIds.add(data.productID);
                            ++cnt;
                            Logger.d("billing", String.format(Locale.US, "addSkuList[ %d ] = %s", product_list_index, data.productID));

                            // break skips the increment at the end of the loop, so the index is
                            // advanced here. The next batch then starts after this entry.
                            if (cnt >= 20) {
                                ++product_list_index;
                                break;
                            }
                        }
                        ++product_list_index;
                    }
                }
            }
        } catch (Exception e) {
            Logger.d("Activity", "Error Execute");
            e.printStackTrace();
            // The exception path reports -1 without resetting the batching state.
            callback.onEndCallback(-1);
            return;
        }

        Logger.d("billing", "requestProductInfo() start");
        requestProductInfo(productIds, productType, callback);
    }

    /**
     * Queries details for the batch, then the owned purchases of the same type, and then merges
     * both into the product_list entries. The last step decides whether to finish, hand over to
     * the next type, or fetch the next batch.
     */
    private void requestProductInfo(List<String> productIds, String productType, @NonNull final GetProductCallback callback) {

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            QueryProductDetailsParams.Product product =
                    QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build();
            products.add(product);
        }

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder().setProductList(products);
        billingClient.queryProductDetailsAsync(
                builder.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // A failure resets batching, so the next requestGetProductInfo call
                        // rebuilds product_list and starts again from index 0.
                        resetProductList();
                        callback.onEndCallback(-1);
                        return;
                    }

                    Logger.d("billing", "Query inventory getInfo was successful.");

                    QueryPurchasesParams.Builder builder2 = QueryPurchasesParams.newBuilder()
                            .setProductType(productType);
                    billingClient.queryPurchasesAsync(
                            builder2.build(),
                            (billingResult12, purchases) -> {
                                if (billingResult12.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    resetProductList();
                                    callback.onEndCallback(-1);
                                    return;
                                }

                                // Details are added to the shared skuDetailsMap, so they
                                // accumulate across batches and requestPurchase can find them
                                // later.
                                for (ProductDetails skuDetails : skuDetailsList) {
                                    skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
                                }

                                Map<String, Purchase> purchasesMap = new HashMap<>();
                                for (Purchase purchase : purchases) {
                                    purchasesMap.put(PurchaseHelper.getProductID(purchase), purchase);
                                }

                                try {
                                    // Walks all of product_list. Any entry that has cached details
                                    // of this type is updated, so entries from earlier batches of
                                    // the same type are refreshed too.
                                    for (int i = 0; i < product_list.size(); ++i) {
                                        PurchaseData data = product_list.get(i);
                                        String productID = data.productID;
                                        if (productID.equals("")) {
                                            continue;
                                        }

                                        ProductDetails details = getProductDetails(productID);
                                        if (details == null) {
                                            continue;
                                        }
                                        if (!details.getProductType().equals(productType)) {
                                            continue;
                                        }

                                        //購入済みフラグ
                                        if (purchasesMap.containsKey(productID)) {
                                            Purchase purchase = purchasesMap.get(productID);
                                            if (purchase != null) {
                                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                    data.purchased = true;
                                                    data.purchaseTime = purchase.getPurchaseTime();
                                                } else {
                                                    data.purchased = false;
                                                    data.purchaseTime = 0;
                                                }
                                            }
                                        } else {
                                            data.purchased = false;
                                            data.purchaseTime = 0;
                                        }

                                        ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails = details.getOneTimePurchaseOfferDetails();
                                        List<ProductDetails.SubscriptionOfferDetails> subscriptions = details.getSubscriptionOfferDetails();

                                        //価格の設定
                                        {
                                            String currPriceText = null;
                                            String currencyCode = null;

                                            // One-time products take their single offer's price.
                                            // For subscriptions the loops overwrite on each pass,
                                            // so the last pricing phase of the last offer wins.
                                            if (oneTimeDetails != null) {
                                                currPriceText = oneTimeDetails.getFormattedPrice();
                                                currencyCode = oneTimeDetails.getPriceCurrencyCode();
                                            } else if (subscriptions != null) {
                                                for (ProductDetails.SubscriptionOfferDetails subs : subscriptions) {
                                                    ProductDetails.PricingPhases pricingPhases = subs.getPricingPhases();
                                                    List<ProductDetails.PricingPhase> phases = pricingPhases.getPricingPhaseList();
                                                    for (ProductDetails.PricingPhase phase : phases) {
                                                        currPriceText = phase.getFormattedPrice();
                                                        currencyCode = phase.getPriceCurrencyCode();
                                                    }
                                                }
                                            }
                                            if (currPriceText != null && currencyCode != null) {
                                                // Every character except digits and dots is removed
                                                // before parsing, e.g. "$1.99" becomes 1.99 and
                                                // "¥1,200" becomes 1200. Text with no digits makes
                                                // parseFloat throw, and the catch below turns that
                                                // into -1.
                                                data.price = Float.parseFloat(currPriceText.replaceAll("[^0-9.]", ""));
                                                data.ratePrice = currPriceText;
                                                data.priceCurrencyCode = currencyCode;

                                                Logger.d("billing", String.format(Locale.US,
                                                        "product_list set[ %d ] = %s, price: %g (%s) -> curCode: %s, purchased: %b",
                                                        i, productID, data.price, data.ratePrice, data.priceCurrencyCode, data.purchased));

                                                // Writes the priced entry back into the caller's map
                                                // under its ID.
                                                product_map.put(productID, data);
                                            }
                                        }
                                    }

                                    boolean retry = false;
                                    // When the index reaches the total, every batch of both types
                                    // has been sent, so batching resets and the caller gets 0.
                                    if (product_list_index >= product_list_rest) {
                                        resetProductList();
                                        callback.onEndCallback(0);

                                    } else {
                                        Integer end_index = product_list_sku_end_map.get(productType);
                                        // Reaching this type's end index, while entries of the
                                        // other type remain, hands control back through
                                        // onRetryExec. Otherwise the method recurses to send the
                                        // next 20 of the same type.
                                        if (end_index == null || product_list_index == end_index) {
                                            retry = true;
                                        }

                                        if (retry) {
                                            callback.onRetryExec(productType, retry);

                                        } else {
                                            requestGetProductInfo(productType, callback);
                                        }
                                    }

                                } catch (Exception e) {
                                    Logger.d("Activity", "Error Execute");
                                    e.printStackTrace();
                                    resetProductList();
                                    callback.onEndCallback(-1);
                                }

                            }
                    );
                }
        );
    }

    /**
     * Builds the receipt string for the comma-separated subscription IDs. Only IDs present in
     * productMap are queried, and restoreReceiptMap must be non-null because it is looked up
     * directly. Each ID becomes one record, a server check, or, when it has neither details nor a
     * restore record, only a count. Completion goes through checkCallSubsReceipt.
     */
    void requestSubsReceipt(@NonNull Map<String, PurchaseData> productMap, //定期購入のIDのみ渡すこと
                            String productIDs,
                            Map<String, PurchaseHistoryRecord> restoreReceiptMap,
                            long nowTimeMillis,
                            boolean checkWithServer,
                            @NonNull final CheckReceiptCallback callback) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        String[] productIDArray = productIDs.split(",");
        for (String productID : productIDArray) {
            if (productMap.containsKey(productID)) {
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product
                                .newBuilder()
                                .setProductId(productID)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                products.add(product);
            }
        }

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder().setProductList(products);
        billingClient.queryProductDetailsAsync(
                builder.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        callback.onFailedCallback(-3);
                        return;
                    }

                    Logger.d("billing", "Query inventory getInfo was successful.");

                    QueryPurchasesParams.Builder builder2 = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS);
                    billingClient.queryPurchasesAsync(
                            builder2.build(),
                            (billingResult12, purchases) -> {
                                if (billingResult12.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    callback.onFailedCallback(-3);
                                    return;
                                }

                                // This local map hides the skuDetailsMap field, so this flow does
                                // not change the shared details cache.
                                Map<String, ProductDetails> skuDetailsMap = new HashMap<>();
                                for (ProductDetails skuDetails : skuDetailsList) {
                                    skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
                                }

                                Map<String, Purchase> purchasesMap = new HashMap<>();
                                for (Purchase purchase : purchases) {
                                    purchasesMap.put(PurchaseHelper.getProductID(purchase), purchase);
                                }

                                long startTimeMillis;
                                long currExpiryTimeMillis;
                                long autoResumeTimeMillis;

                                // Clears the string and the counters at the start of each call. A
                                // second call made while server checks are still running would
                                // share these fields.
                                this.subsreceiptValidFormats.delete(0, this.subsreceiptValidFormats.length());
                                subsreceiptValided = 0;
                                subsreceiptFialedValidation = 0;

                                for (String productID : productIDArray) {
                                    // IDs with neither details nor a restore record count as
                                    // validated without adding a record, so checkCallSubsReceipt
                                    // can still reach the array length.
                                    if (!skuDetailsMap.containsKey(productID)
                                            && !restoreReceiptMap.containsKey(productID)) {
                                        ++subsreceiptValided;
                                        continue;
                                    }

                                    boolean purchased = false;
                                    long purchaseTime = 0;
                                    String purchaseToken = null;

                                    if (purchasesMap.containsKey(productID)) {
                                        Purchase purchase = purchasesMap.get(productID);
                                        if (purchase != null) {
                                            purchased = (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
                                            purchaseTime = purchase.getPurchaseTime();
                                            purchaseToken = purchase.getPurchaseToken();
                                        }

                                    } else if (checkWithServer && restoreReceiptMap.containsKey(productID)) {
                                        PurchaseHistoryRecord restorePurchase = restoreReceiptMap.get(productID);
                                        if (restorePurchase != null) {
                                            // 購入履歴のレシートはサーバーで確認する
                                            purchased = true;
                                            purchaseTime = restorePurchase.getPurchaseTime();
                                            purchaseToken = restorePurchase.getPurchaseToken();
                                        }
                                    }

                                    // 24 hours is 86,400,000 ms and fits in an int. With now =
                                    // 1,000,000,000 these give expiry 1,086,400,000, start
                                    // 827,200,000 and auto-resume 913,600,000.
                                    currExpiryTimeMillis = nowTimeMillis + (24 * 60 * 60 * 1000);
                                    startTimeMillis = nowTimeMillis - (48 * 60 * 60 * 1000);
                                    autoResumeTimeMillis = nowTimeMillis - (24 * 60 * 60 * 1000);

                                    if (purchased) {
                                        if (checkWithServer) {
                                            final String _productID = productID;
                                            GPD_APIBridge.getInstance().requestCheckSubs(HKTokitsugeApplication.getContext().getPackageName(),
                                                    productID,
                                                    purchaseToken,
                                                    new GPD_APIBridge.CheckSubsReceiptListener() {
                                                        @Override
                                                        public void onSuccess(APISubsResult apiResult) {
                                                            addSubsValidFormats(_productID,
                                                                    apiResult.startTimeMillis,
                                                                    apiResult.expiryTimeMillis,
                                                                    apiResult.autoResumeTimeMillis);
                                                            // Server replies arrive asynchronously and each one
                                                            // tries to complete with fromServer true. Whichever
                                                            // check first brings validated plus failed up to the
                                                            // ID count delivers the result.
                                                            checkCallSubsReceipt(productIDArray,true, callback);
                                                        }

                                                        @Override
                                                        public void onFailure() {
                                                            ++subsreceiptFialedValidation;
                                                            checkCallSubsReceipt(productIDArray,true, callback);
                                                        }
                                                    });
                                        } else {
                                            // A purchase checked locally gets its purchase time as
                                            // start, an expiry 24 hours from now and an
                                            // auto-resume of 0.
                                            addSubsValidFormats(productID, purchaseTime, currExpiryTimeMillis, 0);
                                        }
                                    } else {
                                        // Products not purchased get start now−48h and expiry
                                        // now−24h, so the record describes a subscription that has
                                        // already lapsed.
                                        addSubsValidFormats(productID, startTimeMillis, autoResumeTimeMillis, 0);
                                    }
                                }

                                // This local call completes the flow when no server checks were
                                // started. When server checks are still pending, the counts fall
                                // short and it returns without doing anything.
                                checkCallSubsReceipt(productIDArray,false, callback);
                            }
                    );
                }
        );
    }

    /**
     * Does nothing until validated plus failed covers every requested ID. After that, a single
     * failure gives -3; otherwise the caller receives the joined records.
     */
    final void checkCallSubsReceipt(String[] productIDArray, boolean checkWithServer, @NonNull final CheckReceiptCallback callback) {
        if (subsreceiptValided + subsreceiptFialedValidation >= productIDArray.length) {
            if (subsreceiptFialedValidation == 0) {
                callback.onFinishedCallback(this.subsreceiptValidFormats.toString(), checkWithServer);
            } else {
                callback.onFailedCallback(-3);
            }
        }
    }

    /**
     * Adds a comma only after the first record, e.g. "a/1/2/0,b/3/4/0", and counts the ID as
     * validated.
     */
    final void addSubsValidFormats(String productID, long startTimeMillis, long currExpiryTimeMillis, long autoResumeTimeMillis) {
        if (this.subsreceiptValidFormats.length() > 0) {
            this.subsreceiptValidFormats.append(",");
        }
        ++subsreceiptValided;

        this.subsreceiptValidFormats.append(String.format(Locale.US, "%s/%d/%d/%d",
                productID, startTimeMillis, currExpiryTimeMillis, autoResumeTimeMillis));
    }

    private void resetProductList() {
        product_list_index = 0;
        product_list_rest = PRODUCT_LIST_RESET;
    }

    /**
     * Needs details that requestGetProductInfo cached; without them it fails at once. The callback
     * is stored before the billing flow launches, and the result arrives through
     * onPurchasesUpdated.
     */
    void requestPurchase(String productID, @NonNull final PurchaseResultCallback purchaseResultCallback) {
        ProductDetails skuDetails = getProductDetails(productID);

        if (skuDetails == null) {
            purchaseResultCallback.onPurchaseFailed();
            resetCounters();
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder builderDetails = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(skuDetails);

        if (skuDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList =
                    skuDetails.getSubscriptionOfferDetails();

            // Subscriptions need an offer token. When there is no offer list, the purchase fails
            // before the flow launches.
            if (subscriptionOfferDetailsList == null) {
                purchaseResultCallback.onPurchaseFailed();
                resetCounters();
                return;
            }

            // 先頭のオファーを使用する
            builderDetails.setOfferToken(subscriptionOfferDetailsList.get(0).getOfferToken());
        }
        productDetailsParamsList.add(builderDetails.build());
        this.purchaseResultCallback = purchaseResultCallback;

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setProductDetailsParamsList(productDetailsParamsList);

        billingClient.launchBillingFlow(
                HKTokitsugeApplication.getActivity(),
                builder.build()
        );
    }

    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged. acknowledgeFlowMax
     * is raised before the asynchronous call, so responses are counted against the full number of
     * requests. Returns whether a request was sent.
     */
    private boolean requestAcknowledge(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            ++acknowledgeFlowMax;

            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());

            AcknowledgePurchaseBridge lister = new AcknowledgePurchaseBridge(PurchaseHelper.getProductID(purchase), this);
            billingClient.acknowledgePurchase(builder.build(), lister);

            return true;
        }

        return false;
    }

    /**
     * Consumes INAPP purchases first and SUBS purchases second. The second pass starts only after
     * the first reports 0, and any non-zero code ends with -1.
     */
    void requestConsume(@NonNull final ProductConsumeCallback callback) {
        requestConsumeExec(BillingClient.ProductType.INAPP, code -> {
            if (code == 0) {
                requestConsumeExec(BillingClient.ProductType.SUBS, code2 -> {
                    if (code2 == 0) {
                        callback.onConsumeEnd(0);
                    } else {
                        callback.onConsumeEnd(-1);
                    }
                });
            } else {
                callback.onConsumeEnd(-1);
            }
        });
    }

    /**
     * Queries owned purchases of one type and sends a consume request for each. It reports 0 when
     * consumedCount reaches the number queried, and -1 as soon as a consume reply is not OK.
     */
    private void requestConsumeExec(String productType, @NonNull final InnerProductConsumeCallback callback) {
        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder()
                .setProductType(productType);
        billingClient.queryPurchasesAsync(
                builder.build(),
                (billingResult, purchases) -> {
                    int purchaseItemMax = purchases.size();
                    // Counters reset before the consumes start, so consumedCount begins at 0 for
                    // this pass; an unfinished purchase flow's tallies are dropped as well.
                    resetCounters();

                    // 消費する購入がなければそのまま完了
                    if (purchaseItemMax == 0) {
                        callback.onConsumeEnd(0);
                        return;
                    }

                    for (final Purchase purchase : purchases) {
                        ConsumeParams.Builder builder1 = ConsumeParams.newBuilder();
                        builder1.setPurchaseToken(purchase.getPurchaseToken());

                        billingClient.consumeAsync(builder1.build(), (billingResult1, token) -> {
                            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Logger.d(TAG, "消費完了 -> " + token + ", productID -> " + PurchaseHelper.getProductID(purchase));
                                ++consumedCount;

                                if (consumedCount >= purchaseItemMax) {
                                    resetCounters();
                                    callback.onConsumeEnd(0);
                                }

                            } else {
                                resetCounters();
                                callback.onConsumeEnd(-1);
                            }
                        });
                    }
                }
        );
    }

    /**
     * On OK with a list, starts one receipt check per purchase and counts them in
     * receiptCheckFlowMax; each result returns through ReceiptCheckerBridge to onReceipt*. Any
     * other code, or a null list, fails the pending purchase.
     */
    @Override
    // Implement this method to get notifications for purchases updates.
    // Both purchases initiated by your app and the ones initiated by Play Store will be reported here.
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Logger.v(TAG, "call MyBillingImpl.onPurchasesUpdated");

        int responseCode = billingResult.getResponseCode();

        if (purchases != null && responseCode == BillingClient.BillingResponseCode.OK) {
            resetCounters();

            for (final Purchase purchase : purchases) {
                ++receiptCheckFlowMax;

                ReceiptChecker.begin(PurchaseHelper.getProductID(purchase), purchase, new ReceiptCheckerBridge(purchase, this));
            }
        } else {
            callOnPurchaseFailed();
            resetCounters();
        }
    }

    /**
     * Delivers the result once and then clears the stored callback, so later paths cannot report
     * the same purchase twice.
     */
    private void callOnPurchaseFinished(Purchase purchase, long startTimeMillis, long currExpiryTimeMillis){
        if (purchaseResultCallback != null) {
            purchaseResultCallback.onPurchaseFinished(purchase, startTimeMillis, currExpiryTimeMillis);
            purchaseResultCallback = null;
        }
    }
    private void callOnPurchaseFailed(){
        if (purchaseResultCallback != null) {
            purchaseResultCallback.onPurchaseFailed();
            purchaseResultCallback = null;
        }
    }

    /**
     * A successful check stores the purchase for acknowledging. Failures and errors are only
     * counted, so those purchases are never acknowledged here.
     */
    @Override
    public void onReceiptSuccess(@NonNull Purchase purchase) {
        ++receiptCheckFlowCount;
        acknowledgePurchases.put(PurchaseHelper.getProductID(purchase), new PurchaseInfo(purchase));

        // Each outcome calls checkRequestAcknowledge, which waits until every started check has
        // reported.
        checkRequestAcknowledge();
    }

    @Override
    public void onReceiptFailure(@NonNull Purchase purchase, String errorMessage) {
        ++receiptCheckFlowCount;

        checkRequestAcknowledge();
    }

    @Override
    public void onReceiptError(@NonNull Purchase purchase, String errorMessage) {
        ++receiptCheckFlowCount;

        checkRequestAcknowledge();
    }

    /**
     * Counts each acknowledge response. Non-subscription purchases are finished here on OK.
     * Subscriptions in subsreceiptValidates are held back until server verification, which starts
     * once every response is in.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult, String productID) {
        ++acknowledgeFlowCount;
        boolean requestOK = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
        if (requestOK) {
            Logger.v(TAG, "購入承認完了");

        }

        // A product ID with no stored successful receipt fails the pending purchase.
        if (acknowledgePurchases.containsKey(productID)) {
            PurchaseInfo info = acknowledgePurchases.get(productID);
            if (info == null) {
                callOnPurchaseFailed();

            } else {
                if (requestOK && !subsreceiptValidates.containsKey(productID)) {
                    callOnPurchaseFinished(info.purchase, info.startTimeMillis, info.expiryTimeMillis);

                } else if (!requestOK) {
                    callOnPurchaseFailed();
                }
            }
        } else {
            callOnPurchaseFailed();
        }

        // After the last response, if no subscriptions are pending the flow ends here. Otherwise
        // the SUBS history is queried so each pending subscription's token can be checked by the
        // server.
        if (acknowledgeFlowCount >= acknowledgeFlowMax) {
            if (subsreceiptValidates.isEmpty()) {
                resetCounters();

            } else {
                QueryPurchaseHistoryParams.Builder builder = QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS);
                billingClient.queryPurchaseHistoryAsync(builder.build(), (billingResult1, purchases) -> {
                    if (billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                        callOnPurchaseFailed();
                        return;
                    }

                    ArrayList<PurchaseHistoryRecord> purchaseHistoryRecords = new ArrayList<>();
                    for (PurchaseHistoryRecord purchase : purchases) {
                        if (this.subsreceiptValidates.containsKey(PurchaseHelper.getProductID(purchase))) {
                            purchaseHistoryRecords.add(purchase);
                        }
                    }

                    // Every pending subscription needs a matching history record. If any is
                    // missing, the purchase fails before any server check.
                    if (purchaseHistoryRecords.size() != this.subsreceiptValidates.size()) {
                        callOnPurchaseFailed();
                        return;
                    }

                    for (final PurchaseHistoryRecord purchase : purchaseHistoryRecords) {
                        String _productID = PurchaseHelper.getProductID(purchase);
                        final PurchaseInfo info = acknowledgePurchases.get(_productID);
                        if (info == null) {
                            ++subsreceiptFialedValidation;
                            checkAllRequestCompleted(null);
                            continue;
                        }

                        GPD_APIBridge.getInstance().requestCheckSubs(HKTokitsugeApplication.getContext().getPackageName(),
                                _productID,
                                purchase.getPurchaseToken(),
                                new GPD_APIBridge.CheckSubsReceiptListener() {
                                    @Override
                                    public void onSuccess(APISubsResult apiResult) {
                                        // A non-null linkedPurchaseToken counts as a failed
                                        // validation. Otherwise the server's start and expiry
                                        // times are stored on the PurchaseInfo passed to the final
                                        // callback.
                                        if (apiResult.linkedPurchaseToken == null) {
                                            info.set(apiResult.startTimeMillis, apiResult.expiryTimeMillis);
                                            ++subsreceiptValided;
                                            checkAllRequestCompleted(info);

                                        } else {
                                            ++subsreceiptFialedValidation;
                                            checkAllRequestCompleted(null);
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        ++subsreceiptFialedValidation;
                                        checkAllRequestCompleted(null);
                                    }
                                });

                    }
                });
            }
        }
    }

    /**
     * Waits until every receipt check has reported, then collects the checked subscription
     * purchases for later server verification and acknowledges all checked purchases.
     */
    private void checkRequestAcknowledge() {
        if (receiptCheckFlowCount < receiptCheckFlowMax) {
            return;
        }

        for (Map.Entry<String, PurchaseInfo> item : acknowledgePurchases.entrySet()) {
            PurchaseInfo info = item.getValue();
            String productID = PurchaseHelper.getProductID(info.purchase);
            if (AppNativePurchaseAndroid.isSubsProductID(productID)) {
                subsreceiptValidates.put(productID, info.purchase);
            }
        }
        allRequestAcknowledge();
    }

    /**
     * Returns false until every pending subscription is validated or failed. Only validated
     * results pass a non-null info, so with no failures the info from the last completion is
     * delivered. Then the counters reset.
     */
    final boolean checkAllRequestCompleted(PurchaseInfo info) {
        if (subsreceiptValided + subsreceiptFialedValidation < subsreceiptValidates.size()) {
            return false;
        }

        if (subsreceiptFialedValidation == 0) {
            callOnPurchaseFinished(info.purchase, info.startTimeMillis, info.expiryTimeMillis);

        } else {
            callOnPurchaseFailed();
        }
        resetCounters();

        return true;
    }

    /**
     * When no purchase needed acknowledging, because all checks failed or every purchase was
     * already acknowledged or not PURCHASED, the pending purchase fails and the counters reset.
     */
    private void allRequestAcknowledge() {
        boolean notAcknowledge = true;
        for (Map.Entry<String, PurchaseInfo> item : acknowledgePurchases.entrySet()) {
            if (requestAcknowledge(item.getValue().purchase)) {
                notAcknowledge = false;
            }
        }

        if (notAcknowledge) {
            callOnPurchaseFailed();
            resetCounters();
        }
    }

    /**
     * Clears every per-flow counter and map used by the purchase, receipt, acknowledge,
     * subscription and consume flows. It leaves subsreceiptValidFormats and the product batching
     * state alone.
     */
    private void resetCounters() {
        acknowledgeFlowMax = 0;
        acknowledgeFlowCount = 0;
        acknowledgePurchases.clear();
        receiptCheckFlowMax = 0;
        receiptCheckFlowCount = 0;
        subsreceiptValidates.clear();
        subsreceiptValided = 0;
        subsreceiptFialedValidation = 0;
        consumedCount = 0;
    }

    /**
     * Receives 0 when initialization starts, then 1 on a successful setup or 2 on a setup failure
     * or disconnect.
     */
    interface InitializeCallback {
        void onInitializeEnd(int initState);
    }

    /**
     * onRetryExec means this type's batches are done and entries of the other type remain.
     * onEndCallback gives 0 when all batches are done and -1 on any failure.
     */
    interface GetProductCallback {
        void onRetryExec(String productType, boolean retry);

        void onEndCallback(int code);
    }

    interface ProductConsumeCallback {
        void onConsumeEnd(int code);
    }

    /**
     * onFinishedCallback gets the joined "productID/start/expiry/autoResume" records and whether a
     * server reply completed the flow. onFailedCallback gets -3.
     */
    interface CheckReceiptCallback {
        void onFinishedCallback(String resultCheckSubsReceipt, boolean fromServer);

        void onFailedCallback(int code);
    }

    /**
     * Receives the merged INAPP and SUBS history records keyed by product ID, after both queries
     * have answered.
     */
    interface PurchaseCacheCallback {
        void onCacheFinished(Map<String, PurchaseHistoryRecord> purchaseHistoryRecords);
    }

    interface PurchaseResultCallback {
        void onPurchaseFinished(Purchase purchase, long startTimeMillis, long currExpiryTimeMillis);

        void onPurchaseFailed();
    }

    /**
     * Per-type consume result: 0 when every purchase of that type was consumed or none existed,
     * and -1 on a failed consume.
     */
    private interface InnerProductConsumeCallback {
        void onConsumeEnd(int code);
    }
}
