package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's pending-purchase settings (see BillingClient). The local
 * store has no pending purchases, so it keeps nothing.
 */
public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
