/*
 * Mutable holder for one product's ID, name, price details and purchase state. Price starts at -1
 * and currency at JPY.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

class PurchaseData {
    String productID        = "";
    String itemName;

    boolean purchased       = false;
    float price             = -1;
    String ratePrice        = "";
    String priceCurrencyCode= "JPY";
    long purchaseTime       = 0;
}
