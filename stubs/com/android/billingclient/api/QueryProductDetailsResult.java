package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's product-details answer (see BillingClient): the details found
 * and the ids of the products the store does not sell.
 */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetails;
    private final List<String> unfetchedProducts;

    QueryProductDetailsResult(List<ProductDetails> productDetails, List<String> unfetchedProducts) {
        this.productDetails = productDetails;
        this.unfetchedProducts = unfetchedProducts;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetails;
    }

    public List<String> getUnfetchedProductList() {
        return unfetchedProducts;
    }
}
