/*
 * Adapts ReceiptChecker's reason-only callbacks to a listener that also needs the purchase. It
 * holds the Purchase given at construction, and each callback logs the outcome and forwards it
 * with that purchase and the reason unchanged.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import com.android.billingclient.api.Purchase;

import jp.co.nordatra.hakuoki.tokitsuge.util.Logger;

class ReceiptCheckerBridge implements ReceiptChecker.Listener {
    interface Listener {
        void onReceiptSuccess(Purchase purchase);
        void onReceiptError(Purchase purchase, String reason);
        void onReceiptFailure(Purchase purchase, String reason);
    }

    /**
     * One bridge serves one purchase, so each check needs its own instance.
     */
    private final Purchase mPurchase;
    private final Listener mListener;

    ReceiptCheckerBridge(Purchase purchase, Listener listener) {
        mPurchase = purchase;
        mListener = listener;
    }

    @Override
    public void onSuccess() {
        Logger.d("billing", "Purchase successful.");
        mListener.onReceiptSuccess(mPurchase);
    }

    @Override
    public void onFailure(String reason) {
        Logger.d("billing failure", reason);
        mListener.onReceiptFailure(mPurchase, reason);
    }

    @Override
    public void onError(String reason) {
        Logger.d("billing error", reason);
        mListener.onReceiptError(mPurchase, reason);
    }
}
