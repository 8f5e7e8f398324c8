// Stand-in for Play Billing (not served here); see BillingClient.java.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.List;

/**
 * A product of the stand-in's catalogue: a one-time product with its price, or a subscription
 * with its offers.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Public constructors let code build products by hand; the library gives ProductDetails only
     * from a product query, with price in micros too.
     */
    public ProductDetails(String productId, String formattedPrice, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = BillingClient.ProductType.INAPP;
        this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceCurrencyCode);
        this.subscriptionOfferDetails = null;
    }

    public ProductDetails(String productId, SubscriptionOfferDetails... offers) {
        this.productId = productId;
        this.productType = BillingClient.ProductType.SUBS;
        this.oneTimePurchaseOfferDetails = null;
        this.subscriptionOfferDetails = Arrays.asList(offers);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    private static class Price {
        private final String formattedPrice;
        private final String priceCurrencyCode;

        Price(String formattedPrice, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
            super(formattedPrice, priceCurrencyCode);
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String offerToken, PricingPhase... phases) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Arrays.asList(phases));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * A phase here holds only a price; the library's phase also gives billing period, cycle count
     * and recurrence mode.
     */
    public static final class PricingPhase extends Price {
        public PricingPhase(String formattedPrice, String priceCurrencyCode) {
            super(formattedPrice, priceCurrencyCode);
        }
    }
}
