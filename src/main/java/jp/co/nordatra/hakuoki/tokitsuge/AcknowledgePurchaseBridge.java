/*
 * Adapts the billing library's acknowledge callback, which carries only a BillingResult, to a
 * Listener that also gets the product ID given at construction. One listener can then tell which
 * acknowledgement finished.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

class AcknowledgePurchaseBridge implements AcknowledgePurchaseResponseListener
{
	private final String mProductID;
	private final Listener mListener;


	AcknowledgePurchaseBridge( String key, Listener listener )
	{
		mProductID = key;
		mListener = listener;
	}


	@Override
	public void onAcknowledgePurchaseResponse( @NonNull BillingResult billingResult )
	{
		mListener.onAcknowledgePurchaseResponse( billingResult, mProductID );
	}


	interface Listener
	{
		void onAcknowledgePurchaseResponse( BillingResult result, String productID );
	}
}
