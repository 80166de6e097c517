package com.android.billingclient.api;

/*
 * Stand-in for the Google Play Billing client library (no Play Store can answer here).
 * Nothing is ever purchased unless a test itself calls BillingClient.addTestPurchase.
 */

public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * A missing type stays null here; the real builder throws when none was set.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
