package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's owned-purchase query (see BillingClient). The local store
 * sells one-time products only, so it keeps no product type.
 */
public final class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
