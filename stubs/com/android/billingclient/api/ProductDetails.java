package com.android.billingclient.api;

/*
 * Stand-in for the Google Play Billing client library (no Play Store can answer here).
 * Nothing is ever purchased unless a test itself calls BillingClient.addTestPurchase.
 */

public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }
}
