/*
 * Plain holder for subscription times, auto-renew flag and linked purchase token.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

class APISubsResult
{
	long startTimeMillis = 0;
	long expiryTimeMillis = 0;
	boolean autoRenewing = false;
	long autoResumeTimeMillis = 0;
	String linkedPurchaseToken = null;
}
