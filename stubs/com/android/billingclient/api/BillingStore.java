package com.android.billingclient.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the Play Store's billing service: a local store, one per application. Its
 * catalogue (catalogue.properties beside this file) maps product ids to formatted prices. It is
 * unavailable while the device has no network. Nothing is paid here: the store owns nothing and
 * its purchase sheet answers unpaid. Only test code puts a paid purchase in {@link #owned} or
 * {@link #paidAtSheet}.
 */
public final class BillingStore {
    private static final Properties CATALOGUE = new Properties();
    private static Context application;
    private static BillingStore current;

    static {
        try (InputStream in = BillingStore.class.getResourceAsStream("catalogue.properties")) {
            CATALOGUE.load(in);
        } catch (IOException exception) {
            throw new IllegalStateException("Billing catalogue is missing", exception);
        }
    }

    /**
     * The purchases the store holds, unconsumed ones included.
     */
    public final List<Purchase> owned = new ArrayList<>();
    /**
     * The purchase that the next purchase sheet is paid with; null answers unpaid.
     */
    public Purchase paidAtSheet;

    private BillingStore() {
    }

    public static synchronized BillingStore of(Context context) {
        Context app = context.getApplicationContext();
        if (app != application) {
            application = app;
            current = new BillingStore();
        }
        return current;
    }

    boolean online() {
        NetworkInfo network = application.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    String priceOf(String productId) {
        return CATALOGUE.getProperty(productId);
    }

    boolean owns(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) return true;
        }
        return false;
    }

    Purchase takePayment(String obfuscatedAccountId) {
        Purchase paid = paidAtSheet;
        paidAtSheet = null;
        return paid == null || obfuscatedAccountId == null ? paid : paid.with("obfuscatedAccountId", obfuscatedAccountId);
    }

    /**
     * Consumes (removes) or acknowledges the owned purchase with this token.
     */
    BillingResult update(String purchaseToken, boolean consume) {
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (!purchase.getPurchaseToken().equals(purchaseToken)) continue;
            if (consume) owned.remove(i);
            else owned.set(i, purchase.with("acknowledged", true));
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        }
        return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
