/*
 * Runs the app's billing bridge against the Play Billing stub. Each test fills the stub's static
 * store with products and owned purchases, initialises the bridge, makes one engine request and
 * compares the callbacks recorded in Engine.calls with what it expects. The order matters:
 * PurchaseInit must come first, since requests without it fail with -1, and the product ids must
 * be registered before connect_GetProductInfo asks the stub for their details.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Billing as the engine calls it, on the Play Billing stand-in. */
public class PurchaseTest extends AppTestBase {
    private static final String INAPP = BillingClient.ProductType.INAPP;
    private static final String SUBS = BillingClient.ProductType.SUBS;

    @Before
    public void endAnEarlierSession() {
        AppNativePurchaseAndroid.PurchaseEnd();
    }

    /**
     * Builds the JSON a Purchase or history record is read from; for example, receipt("item03",
     * 1234, 1) has productId item03, purchaseToken token-item03, purchaseTime 1234 and
     * purchaseState 1.
     */
    private static String receipt(String productId, long time, int state) throws Exception {
        return new JSONObject().put("productId", productId).put("purchaseToken", "token-" + productId)
                .put("purchaseTime", time).put("purchaseState", state).toString();
    }

    private static void own(String type, String productId, long time, int state) throws Exception {
        BillingClient.addPurchase(type, new Purchase(receipt(productId, time, state), "sig"));
    }

    /** 25 in-app items at ¥100 + n, and two subscriptions whose last phase costs ¥480. */
    private static void catalogue() {
        // Ids run from item00 to item24 priced ¥100 to ¥124; twenty-five ids are more than a
        // single batch of twenty holds.
        for (int n = 0; n < 25; ++n) {
            String id = String.format("item%02d", n);
            AppNativePurchaseAndroid.setProductID(id, false);
            BillingClient.addProduct(new ProductDetails(id, "¥" + (100 + n), "JPY"));
        }
        for (String id : new String[] {"sub0", "sub1"}) {
            // Each subscription is registered as a plain product id first and then as a
            // subscription id.
            AppNativePurchaseAndroid.setProductID(id, false);
            AppNativePurchaseAndroid.setSubsProductID(id);
            // The first phase is free and the last costs ¥1,480; productInfoComesInBatchesOfTwenty
            // expects getPrice to give 1480, the last phase with its sign and comma dropped.
            BillingClient.addProduct(new ProductDetails(id, new SubscriptionOfferDetails("offer-" + id,
                    new PricingPhase("¥0", "JPY"), new PricingPhase("¥1,480", "JPY"))));
        }
    }

    private static void init() {
        AppNativePurchaseAndroid.PurchaseInit();
        // PurchaseInit is expected to report exactly two callbacks, status 0 then status 1;
        // clearing them leaves Engine.calls holding only the request under test.
        assertEquals(Arrays.asList("onPurchaseInitCallback(0)", "onPurchaseInitCallback(1)"), Engine.calls);
        Engine.calls.clear();
    }

    @Test
    public void withoutInitRequestsFail() {
        AppNativePurchaseAndroid.connect_Restore();
        AppNativePurchaseAndroid.connect_ConsumePurchase();
        AppNativePurchaseAndroid.connect_CheckSubsReceipt(false);
        // Each request fails at once with -1, and the receipt check's result is an empty string,
        // shown as nothing between the commas.
        assertEquals(Arrays.asList("onRestoreEndCallback(-1)", "onConsumePurchaseEndCallback(-1)",
                "onCheckSubsReceiptEndCallback(-1, , false)"), Engine.calls);
    }

    @Test
    public void productRegistry() {
        // Passing true marks the id as purchased straight away; setting it again with false clears
        // that flag and leaves its purchase time at 0.
        AppNativePurchaseAndroid.setProductID("item", true);
        AppNativePurchaseAndroid.setItemName("item", "Voice pack");
        AppNativePurchaseAndroid.setItemName("other", "nothing");
        AppNativePurchaseAndroid.setSubsProductID("sub0");
        AppNativePurchaseAndroid.setSubsProductID("sub1");
        assertEquals("Voice pack", AppNativePurchaseAndroid.getItemName("item"));
        // A name set for an id that was never registered with setProductID is not kept.
        assertNull(AppNativePurchaseAndroid.getItemName("other"));
        assertEquals(new HashSet<>(Arrays.asList("sub0", "sub1")),
                new HashSet<>(Arrays.asList(AppNativePurchaseAndroid.getSubsProductID().split(","))));
        assertTrue(AppNativePurchaseAndroid.isSubsProductID("sub0"));
        assertFalse(AppNativePurchaseAndroid.isSubsProductID("item"));
        assertTrue(AppNativePurchaseAndroid.isPurchased("item"));
        assertFalse(AppNativePurchaseAndroid.isPurchased("other"));
        // Until product details are fetched, the price is -1, the rate price is empty and
        // checkProductEntry is false.
        assertEquals(-1f, AppNativePurchaseAndroid.getPrice("item"), 0f);
        assertEquals("", AppNativePurchaseAndroid.getRatePrice("item"));
        assertFalse(AppNativePurchaseAndroid.checkProductEntry("item"));
        AppNativePurchaseAndroid.setProductID("item", false);
        assertFalse(AppNativePurchaseAndroid.isPurchased("item"));
        assertEquals(0, AppNativePurchaseAndroid.getPurchaseTime("item"));
    }

    @Test
    public void productInfoComesInBatchesOfTwenty() throws Exception {
        init();
        catalogue();
        own(INAPP, "item03", 1234, Purchase.PurchaseState.PURCHASED);
        // A pending purchase is expected not to count as purchased, as the item04 check below
        // shows.
        own(INAPP, "item04", 5678, Purchase.PurchaseState.PENDING);
        own(SUBS, "sub1", 999, Purchase.PurchaseState.PURCHASED);
        AppNativePurchaseAndroid.connect_GetProductInfo();
        assertEquals(Collections.singletonList("onGetInfoEndCallback(0)"), Engine.calls);
        // 25 in-app ids as 20 + 5, then the subscriptions
        assertEquals(3, ShadowLog.getLogsForTag("billing").stream().filter(log -> log.msg.equals("requestProductInfo() start")).count());

        assertTrue(AppNativePurchaseAndroid.checkProductEntry("item24"));
        // The price string ¥124 gives 124 as a number, while getRatePrice returns the string as
        // the store shows it.
        assertEquals(124f, AppNativePurchaseAndroid.getPrice("item24"), 0f);
        assertEquals("¥124", AppNativePurchaseAndroid.getRatePrice("item24"));
        assertEquals(1480f, AppNativePurchaseAndroid.getPrice("sub0"), 0f);
        assertTrue(AppNativePurchaseAndroid.isPurchased("item03"));
        assertEquals(1234, AppNativePurchaseAndroid.getPurchaseTime("item03"));
        assertFalse(AppNativePurchaseAndroid.isPurchased("item04"));
        assertTrue(AppNativePurchaseAndroid.isPurchased("sub1"));
        assertFalse(AppNativePurchaseAndroid.isPurchased("sub0"));
    }

    @Test
    public void purchasesEndFailedHere() {
        init();
        catalogue();
        AppNativePurchaseAndroid.connect_GetProductInfo();
        Engine.calls.clear();

        AppNativePurchaseAndroid.connect_Purchase("item00");     // the user does not pay
        AppNativePurchaseAndroid.connect_Purchase("unknown");    // no product details
        // paid, but the receipt check has no server to pass it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only the sub0 flow pays; the stub cancels the item00 flow, since payNextFlow had not yet
        // been set when it ran.
        BillingClient.payNextFlow();
        AppNativePurchaseAndroid.connect_Purchase("sub0");
        shadowOf(Looper.getMainLooper()).idle();
        // Every failure is expected to report status -1, an empty product id and both times 0.
        String failed = "onPurchaseEndCallback(-1, , 0, 0)";
        assertEquals(Arrays.asList(failed, failed, failed), Engine.calls);
        // The stub now owns sub0, yet the failed receipt check leaves it unpurchased in the
        // bridge.
        assertFalse(AppNativePurchaseAndroid.isPurchased("sub0"));
    }

    @Test
    public void restoreRefreshesThePurchasedFlags() throws Exception {
        init();
        catalogue();
        own(INAPP, "item07", 42, Purchase.PurchaseState.PURCHASED);
        // Restore reads the stub's owned purchases again, so item07, owned at time 42, reads as
        // purchased with purchase time 42.
        AppNativePurchaseAndroid.connect_Restore();
        assertEquals(Collections.singletonList("onRestoreEndCallback(0)"), Engine.calls);
        assertTrue(AppNativePurchaseAndroid.isPurchased("item07"));
        assertEquals(42, AppNativePurchaseAndroid.getPurchaseTime("item07"));
    }

    @Test
    public void consumeUsesUpEveryOwnedPurchase() throws Exception {
        init();
        catalogue();
        own(INAPP, "item01", 1, Purchase.PurchaseState.PURCHASED);
        own(INAPP, "item02", 2, Purchase.PurchaseState.PURCHASED);
        own(SUBS, "sub0", 3, Purchase.PurchaseState.PURCHASED);
        // Every owned purchase is consumed, subscriptions included, so the restore that follows
        // finds nothing owned.
        AppNativePurchaseAndroid.connect_ConsumePurchase();
        assertEquals(Collections.singletonList("onConsumePurchaseEndCallback(0)"), Engine.calls);

        AppNativePurchaseAndroid.connect_Restore();
        assertFalse(AppNativePurchaseAndroid.isPurchased("item01"));
        assertFalse(AppNativePurchaseAndroid.isPurchased("item02"));
        assertFalse(AppNativePurchaseAndroid.isPurchased("sub0"));
    }

    @Test
    public void subscriptionReceiptsAreCheckedLocally() throws Exception {
        init();
        catalogue();
        AppNativePurchaseAndroid.setSubsProductID("sub2");   // in no catalogue and never bought
        // sub0 is both owned and in the history, bought one second before NOW; sub1 is in neither,
        // yet the expected result still lists it.
        own(SUBS, "sub0", NOW - 1000, Purchase.PurchaseState.PURCHASED);
        BillingClient.addHistoryRecord(SUBS, new PurchaseHistoryRecord(receipt("sub0", NOW - 1000, 1), "sig"));
        AppNativePurchaseAndroid.connect_CheckSubsReceipt(false);

        // The result is a comma-separated list of id/start/end/flag entries in no fixed order, so
        // the test compares sets.
        String prefix = "onCheckSubsReceiptEndCallback(0, ";
        String call = Engine.calls.get(0);
        assertTrue(call, call.startsWith(prefix) && call.endsWith(", false)") && Engine.calls.size() == 1);
        // One day in milliseconds; sub0 is expected to run from NOW - 1000 to NOW plus one day,
        // sub1 from two days before NOW to one day before, and sub2 is expected to be absent.
        long day = 24 * 60 * 60 * 1000L;
        assertEquals(new HashSet<>(Arrays.asList(
                        "sub0/" + (NOW - 1000) + "/" + (NOW + day) + "/0",
                        "sub1/" + (NOW - 2 * day) + "/" + (NOW - day) + "/0")),
                new HashSet<>(Arrays.asList(call.substring(prefix.length(), call.length() - ", false)".length()).split(","))));
    }
}
