package com.android.billingclient.api;

/*
 * Stand-in for the Google Play Billing client library (no Play Store can answer here).
 * Nothing is ever purchased unless a test itself calls BillingClient.addTestPurchase.
 */

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Response codes, with the values of the real library. */
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Purchases known to this stand-in: empty unless a test adds one. */
    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(Builder builder) {
        this.listener = builder.listener;
    }

    /** For tests only: makes the next purchase flow of this product succeed with the purchase. */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (purchases) {
            purchases.add(purchase);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK at once on the calling thread; the real client binds to the Play service and
     * answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /** Answers the purchases of the given type that a test added. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getProductType().equals(params.getProductType()))
                    owned.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(), owned);
    }

    /**
     * Answers details for every product asked for; the real client returns only products the store
     * knows.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList())
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        responseListener.onProductDetailsResponse(result(), details);
    }

    /**
     * No payment can be taken here: the flow ends as cancelled by the user, unless a test added a
     * purchase of the product, which is then handed to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Calls the listener before returning, without any screen; the real client shows the
        // purchase screen and reports the outcome later.
        if (!connected)
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        List<Purchase> bought = new ArrayList<>();
        synchronized (purchases) {
            for (BillingFlowParams.ProductDetailsParams detailsParams : params.getProductDetailsParamsList()) {
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().contains(detailsParams.getProductDetails().getProductId()))
                        bought.add(purchase);
                }
            }
        }
        BillingResult flowResult = new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        if (listener != null)
            listener.onPurchasesUpdated(flowResult, bought.isEmpty() ? null : bought);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.acknowledge();
                    code = BillingResponseCode.OK;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(connected ? code : BillingResponseCode.DEVELOPER_ERROR));
    }

    private BillingResult result() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Checks nothing; the real builder throws when no listener was set or pending purchases
         * were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
