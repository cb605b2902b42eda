/*
 * Billing client whose connection, product-detail, purchase-sheet, purchase-query, consume and
 * acknowledge calls all answer from a BillingStore; it counts as ready only while the store is
 * online.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client and the Play Store's billing service behind it, which
 * Robolectric does not have. It talks to a local store (BillingStore): connecting succeeds online,
 * product details come from the store's catalogue, and the purchase sheet answers unpaid. Every
 * answer is delivered later on the main looper, as the real client does.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BillingStore store;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(BillingStore store, PurchasesUpdatedListener listener) {
        this.store = store;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignores its params, and build() does not require this call, unlike the real builder,
         * which throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Does nothing here: a lost connection stays lost until startConnection is called again.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(BillingStore.of(context), listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = store.online();
            stateListener.onBillingSetupFinished(ready ? new BillingResult(BillingResponseCode.OK, "Connected")
                : new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "No network"));
        });
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult connected() {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        if (!store.online()) return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "No network");
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener detailsListener) {
        final BillingResult result = connected();
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            List<String> unfetched = new ArrayList<>();
            if (result.getResponseCode() == BillingResponseCode.OK) {
                for (QueryProductDetailsParams.Product product : params.products) {
                    String price = store.priceOf(product.productId);
                    if (price == null) unfetched.add(product.productId);
                    else found.add(new ProductDetails(product.productId, price));
                }
            }
            detailsListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found, unfetched));
        });
    }

    /**
     * Opens the purchase sheet. The sheet answers ITEM_ALREADY_OWNED where the store holds the
     * product, else USER_CANCELED unless test code had the store take a payment.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = connected();
        if (result.getResponseCode() != BillingResponseCode.OK) return result;
        // Reads only the first product of the params; the sheet is answered on the main looper and
        // shows no UI.
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        mainHandler.post(() -> {
            if (store.owns(productId)) {
                listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
                return;
            }
            Purchase paid = store.takePayment(params.obfuscatedAccountId);
            if (paid == null) {
                listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase not paid"), null);
            } else {
                store.owned.add(paid);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(paid);
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        final BillingResult result = connected();
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result,
            result.getResponseCode() == BillingResponseCode.OK ? new ArrayList<>(store.owned) : new ArrayList<>()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        final BillingResult result = connected();
        mainHandler.post(() -> consumeListener.onConsumeResponse(
            result.getResponseCode() == BillingResponseCode.OK ? store.update(params.purchaseToken, true) : result,
            params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener acknowledgeListener) {
        final BillingResult result = connected();
        mainHandler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(
            result.getResponseCode() == BillingResponseCode.OK ? store.update(params.purchaseToken, false) : result));
    }
}
