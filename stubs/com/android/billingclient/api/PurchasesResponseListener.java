package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's listener of the same name (see BillingClient).
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
