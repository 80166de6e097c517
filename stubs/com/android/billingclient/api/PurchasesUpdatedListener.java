package com.android.billingclient.api;

/*
 * Stand-in for the Google Play Billing client library (no Play Store can answer here).
 * Nothing is ever purchased unless a test itself calls BillingClient.addTestPurchase.
 */

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
