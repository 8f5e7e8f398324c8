/*
 * Static bridge between the Cocos native layer and InAppBillingBridge for in-app products and
 * subscriptions. Native code registers product IDs in product_map and subscription IDs in
 * subs_product_map. It then starts a fetch, purchase, restore, consume or receipt-check flow,
 * which hands product_map to the bridge and ends by calling one of the native callbacks at the
 * bottom with a status code. Query methods such as getPrice and isPurchased read product_map
 * directly, so they reflect only what setProductID and earlier bridge requests stored there. All
 * state is static and shared by every caller.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.Map;

import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppNativePurchaseAndroid extends Cocos2dxActivity {
    private static final String TAG = AppNativePurchaseAndroid.class.getSimpleName();
    /**
     * Product queries start with this type; the bridge's retry callback can switch to
     * NEXT_REQUEST_SKU_TYPE.
     */
    private static final String START_REQUEST_SKU_TYPE = "inapp";
    private static final String NEXT_REQUEST_SKU_TYPE = "subs";

    /**
     * Status codes sent to the native callbacks; PURCHASE_FLOW_FAILED_ALREADY_OWN also serves as
     * the failure code when billing is not set up or a purchase fails.
     */
    private static final int PURCHASE_FLOW_SUCCEEDED = 0;
    private static final int PURCHASE_FLOW_FAILED_ALREADY_OWN = -1;
    private static final int PURCHASE_FLOW_FAILED_SIGNATURE_CHECK = -2;

    // Game Activity
    @SuppressLint("StaticFieldLeak")
    private static Cocos2dxActivity _gMyActivity;

    /**
     * Keyed by product ID; setProductID creates entries, and the bridge and the purchase flow
     * update them.
     */
    public static Map<String, PurchaseData> product_map = new HashMap<>();
    /**
     * Key and value are the same ID, so the map works as a set of subscription IDs.
     */
    public static Map<String, String> subs_product_map = new HashMap<>();	//登録されているサブスク商品ID

    private static final InAppBillingBridge _iabBridge = new InAppBillingBridge();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static reference set on every creation, so the most recently created activity wins.
        _gMyActivity = this;
    }

    // Cocos側からの操作用
    static public void PurchaseInit() {
        Logger.d("billing", "PurchaseInit() start");
        // The initialization result arrives later through onPurchaseInitCallback, but the map is
        // cleared at once, so products must be registered again after this call.
        _iabBridge.initialize(AppNativePurchaseAndroid::onPurchaseInitCallback);
        product_map.clear();
    }

    static public void PurchaseEnd() {
        // 購入処理を終了宣言
        _iabBridge.release();
        // After this clear, queries such as getPrice return their defaults until products are
        // registered again.
        product_map.clear();
    }

    // 商品マップをクリア
    static public void resetProductID() {
        Logger.d("billing", "resetProductID");
        product_map.clear();
    }

    // マップに商品を追加
    static public void setProductID(String prod_id, boolean purchased) {
        Logger.d("billing", String.format("setProductID( %s )", prod_id));

        //すでにマップにエントリーされているか？
        PurchaseData product = null;
        // A new entry gets only productID and the purchased flag; an existing entry keeps its
        // other fields, such as price, and only purchased is replaced.
        if (!product_map.containsKey(prod_id)) {
            product = new PurchaseData();
            product.productID = prod_id;
        } else {
            product = product_map.get(prod_id);
        }

        if (product != null) {
            product.purchased = purchased;	//購入済みかどうかをセットする

            product_map.put(prod_id, product);		//マップに追加または上書き
        }
    }

    // サブスク購入商品IDの個別追加
    static public void setSubsProductID(String prod_id) {
        Logger.d("billing", String.format("setSubsProductID( %s )", prod_id));
        subs_product_map.put(prod_id, prod_id);	//マップに追加または上書き
    }

    // サブスク購入商品IDをカンマ区切り文字列形式で返す
    static public String getSubsProductID(){
        Logger.d("billing", "getSubsProductID");
        StringBuilder result = new StringBuilder();
        // Order follows HashMap iteration, not insertion order; IDs "a" and "b" give "a,b" or
        // "b,a", and an empty map gives "".
        for(String key : subs_product_map.keySet()) {
            String value = subs_product_map.get(key);
            if(value != null && !value.isEmpty()) {
                // A comma is added only between values, so the result has no leading or trailing
                // comma.
                if (result.length() != 0) {
                    result.append(",");
                }
                result.append(value);
            }
        }
        return result.toString();
    }

    //サブスク商品IDか？
    static public boolean isSubsProductID(String prod_id) {
        return subs_product_map.containsKey(prod_id);
    }

    static public void connect_GetProductInfo() {
        // The cache clear runs first; only in its callback is the map handed to the bridge and the
        // "inapp" query started.
        _iabBridge.clearGooglePlayStoreBillingCacheIfPossible(billingResult -> {
            _iabBridge.ready(product_map);
            request_GetProductInfo(START_REQUEST_SKU_TYPE);
        });
    }

    static private void request_GetProductInfo(String requestSkuType){
        _iabBridge.requestGetProductInfo(requestSkuType, new InAppBillingBridge.GetProductCallback() {
            @Override
            public void onRetryExec(String parentRequestSkuType, boolean shouldRequestSubs) {
                // A retry either moves on to "subs" or repeats the same type, recursing with a new
                // callback until the bridge calls onEndCallback.
                final String skuType = shouldRequestSubs ? NEXT_REQUEST_SKU_TYPE : parentRequestSkuType;
                request_GetProductInfo(skuType);
            }

            @Override
            public void onEndCallback(int i) {
                onGetInfoEndCallback(i);
            }
        });
    }

    static public void connect_Purchase(String purchaseID) {
        _iabBridge.requestPurchase(purchaseID, new InAppBillingBridge.PurchaseResultCallback() {
            @Override
            public void onPurchaseFinished(Purchase purchase, long writeUserMillis, long restUserMillis) {
                purchaseSuccessFlow(purchase, writeUserMillis, restUserMillis);
            }

            @Override
            public void onPurchaseFailed() {
                onPurchaseEndCallback(PURCHASE_FLOW_FAILED_ALREADY_OWN, "", 0, 0);
            }
        });
    }

    static public void connect_Restore() {
        // If billing is not set up, native code is told of the failure at once and no request is
        // made.
        if (!_iabBridge.isBillingSetup()) {
            onRestoreEndCallback(PURCHASE_FLOW_FAILED_ALREADY_OWN);
            return;
        }

        _iabBridge.clearGooglePlayStoreBillingCacheIfPossible(billingResult -> {
            _iabBridge.ready(product_map);
            request_Restore(START_REQUEST_SKU_TYPE);
        });
    }

    /**
     * Same query and retry rule as request_GetProductInfo, but completion goes to
     * onRestoreEndCallback.
     */
    static private void request_Restore(String requestSkuType){
        _iabBridge.requestGetProductInfo(requestSkuType, new InAppBillingBridge.GetProductCallback() {
            @Override
            public void onRetryExec(String parentRequestSkuType, boolean shouldRequestSubs) {
                final String skuType = shouldRequestSubs ? NEXT_REQUEST_SKU_TYPE : parentRequestSkuType;
                request_Restore(skuType);
            }

            @Override
            public void onEndCallback(int i) {
                onRestoreEndCallback(i);
            }
        });
    }

    // 定期購入のレシート確認
    static public void connect_CheckSubsReceipt(boolean checkWithServer) {
        if (!_iabBridge.isBillingSetup()) {
            onCheckSubsReceiptEndCallback(PURCHASE_FLOW_FAILED_ALREADY_OWN, "", false);
            return;
        }

        // The bridge gets the cache-clear result, the comma-joined subscription IDs and the
        // current time; success reports status 0 with the result string, and failure passes the
        // bridge's code through unchanged.
        _iabBridge.clearGooglePlayStoreBillingCacheIfPossible(records ->
                _iabBridge.requestSubsReceipt(product_map, getSubsProductID(), records, System.currentTimeMillis(), checkWithServer,
                        new InAppBillingBridge.CheckReceiptCallback() {
                            @Override
                            public void onFinishedCallback(String result, boolean fromServer) {
                                onCheckSubsReceiptEndCallback(PURCHASE_FLOW_SUCCEEDED, result, fromServer);
                            }

                            @Override
                            public void onFailedCallback(int code) {
                                onCheckSubsReceiptEndCallback(code, "", false);
                            }
                        }));
    }

    /**
     * 消費型アイテムの解除
     */
    static public void connect_ConsumePurchase(){
        Logger.d(TAG, "connect_ConsumePurchase");

        if (!_iabBridge.isBillingSetup()) {
            onConsumePurchaseEndCallback(PURCHASE_FLOW_FAILED_ALREADY_OWN);
            return;
        }

        // The bridge's response code goes to native code unchanged as the status.
        _iabBridge.requestConsume(responseCode -> onConsumePurchaseEndCallback(responseCode));
    }

    /**
     * Unknown IDs and null entries both count as not purchased.
     */
    static public boolean isPurchased(String product_id) {
        // 購入履歴の取得
        if (product_map.containsKey(product_id)) {
            PurchaseData product = product_map.get(product_id);
            if (product != null) {
                return product.purchased;
            }
        }
        return false;
    }

    // 価格を取得
    static public float getPrice(String product_id) {
        if (product_map.containsKey(product_id)) {
            PurchaseData product = product_map.get(product_id);
            if (product != null) {
                return product.price;
            }
        }
        return -1.0f;	// 未取得となる
    }

    // 価格を取得（顧客向け文字列）
    static public String getRatePrice(String product_id) {
        if (product_map.containsKey(product_id)) {
            PurchaseData product = product_map.get(product_id);
            if (product != null) {
                return product.ratePrice;
            }
        }
        return "";	// 未取得となる
    }

    // 購入日時を取得
    static public long getPurchaseTime(String product_id) {
        // 購入履歴の取得
        if (product_map.containsKey(product_id)) {
            PurchaseData product = product_map.get(product_id);
            // Returns 0 both for unknown products and for known products not yet marked purchased.
            if (product != null && product.purchased) {
                return product.purchaseTime;
            }
        }
        return 0;
    }

    //マップ中に指定アイテムIDが登録され、価格が取得できているかどうか
    static public boolean checkProductEntry(String product_id){
        // 購入履歴の取得
        if (product_map.containsKey(product_id)) {
            PurchaseData product = product_map.get(product_id);
            // An entry counts as ready only when its price is zero or more; getPrice's -1.0f for
            // missing entries fails this test.
            if (product != null && product.price >= 0.0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on purchase success; if the bridge has no PurchaseData for the bought product, it
     * returns without notifying native code.
     */
    static private void purchaseSuccessFlow(Purchase purchase, long writeUserMillis, long restUserMillis) {
        final PurchaseData purchaseData = _iabBridge.getPurchaseData(PurchaseHelper.getProductID(purchase));
        if (purchaseData == null) {
            return;
        }

        purchaseData.purchased = true; // 購入済みに変える
        // 購入日時の設定(指定がない場合は購入情報の日時を使う)
        purchaseData.purchaseTime = writeUserMillis > 0 ? writeUserMillis : purchase.getPurchaseTime();

        // Native code gets the chosen purchaseTime, not the raw writeUserMillis; a writeUserMillis
        // of 0 reports the store's purchase time instead.
        final String productId = purchaseData.productID;
        product_map.put(productId, purchaseData);		// マップに追加または上書き
        onPurchaseEndCallback(PURCHASE_FLOW_SUCCEEDED, productId, purchaseData.purchaseTime, restUserMillis); // コールバック
    }

    static public void setItemName(String prod_id, String name) {
        //すでにマップにエントリーされているか？
        if (product_map.containsKey(prod_id)) {
            // Only registered entries are renamed; an ID not yet added by setProductID is ignored.
            PurchaseData product = product_map.get(prod_id);
            if (product != null) {
                product.itemName = name;

                product_map.put(prod_id, product);				// マップに追加または上書き
            }
        }
    }

    static public String getItemName(String product_id) {
        // 購入履歴の取得
        if (product_map.containsKey(product_id)) {
            PurchaseData product = product_map.get(product_id);
            if (product != null) {
                return product.itemName;
            }
        }
        // Unknown products give null here, whereas getRatePrice gives an empty string.
        return null;
    }

    //Callback関数
    static private native void onPurchaseInitCallback(int end_status);
    /**
     * Implemented on the native side; the flows above call these to report completion.
     */
    static private native void onRestoreEndCallback(int end_status);
    static private native void onGetInfoEndCallback(int end_status);
    static private native void onPurchaseEndCallback(int end_status, String productID, long writeUserMillis, long restUserMillis);

    static private native void onConsumePurchaseEndCallback(int end_status);
    static private native void onCheckSubsReceiptEndCallback(int end_status, String result, boolean fromServer);

}
