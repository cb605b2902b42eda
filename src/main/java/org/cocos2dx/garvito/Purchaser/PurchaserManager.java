/*
 * Runs Google Play Billing for one-time products in a Cocos game: it connects a static
 * BillingClient, caches product details, launches purchase flows and hands paid orders to the
 * JavaScript layer through AppActivity script callbacks. Each paid order goes to JS first, and
 * Google Play is updated only after JS accepts the grant. Consumables are written to a
 * SharedPreferences journal and then consumed; permanent products are acknowledged. Activity
 * lifecycle calls (onCreate, recheckOrder or restorePurchases, onResume, onDestroy) drive the
 * shared static state. Token sets guarded by PURCHASE_LOCK stop duplicate in-flight work, and a
 * short retry schedule reruns orders that did not finish.
 */
package org.cocos2dx.garvito.Purchaser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

/**
 * Holds only static state and methods; the private constructor below stops anyone creating an
 * instance.
 */
public final class PurchaserManager {
    private static final String TAG = "PurchaserManager";

    // 消耗品：JS 确认发货后 Consume。
    private static final Set<String> CONSUMABLE_PRODUCT_IDS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            "dailypack",
            "superpack",
            "diamond01",
            "diamond02",
            "diamond03",
            "diamond04",
            "diamond05",
            "diamond06",
                "bundletest"

        ))
    );

    // 非消耗品：JS 确认发货后 Acknowledge，不做 Consume。
    private static final Set<String> PERMANENT_PRODUCT_IDS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            "character3",
            "character4",
            "character5",
            "character6",
            "vip",
                "pass",
            "bundlebasic",
                "bundledeluxe"
        ))
    );

    /**
     * Products that can be bought and whose details are queried. beginPurchase rejects any id that
     * is not listed here. Each id must also be in the consumable set or the permanent set, because
     * processNewPurchase sends a purchase whose products fall in neither set, or in both, to
     * payFail.
     */
    private static final List<String> PRODUCT_IDS = Collections.unmodifiableList(
        Arrays.asList(
            "dailypack",
            "superpack",
            "character3",
            "character4",
            "character5",
            "character6",
            "vip",
            "diamond01",
            "diamond02",
            "diamond03",
            "bundletest",
                "pass",
            "diamond04",
            "diamond05",
            "diamond06",
                "bundlebasic",
                "bundledeluxe"

        )
    );

    /**
     * The order of this list sets the slot positions in the semicolon-separated price string sent
     * to JS. Ids that are not in PRODUCT_IDS, such as freepack, never get details, so their slot
     * stays empty. For example, the string starts ";" followed by the dailypack price.
     */
    private static final List<String> PRICE_PRODUCT_IDS = Collections.unmodifiableList(
        Arrays.asList(
            "freepack",
            "dailypack",
            "superpack",
            "character2",
            "character3",
            "character4",
            "character5",
            "character6",
            "vip",
            "diamond01",
            "diamond02",
            "diamond03",
            "iospack",
            "bundletest",
                "pass",
            "diamond04",
            "diamond05",
            "diamond06",
                "bundlebasic",
                "bundledeluxe"


        )
    );

    /**
     * Rebuilt in onCreate and set to null in onDestroy. Most entry points check for null before
     * using it.
     */
    private static BillingClient billingClient;
    /**
     * Runs purchase starts, reconnect attempts, the prepare timeout and order retries on the main
     * looper, so the pending-request fields are changed from that thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Holds the last successful product-details query, keyed by product id. It is replaced as a
     * whole, not merged, and launchPendingPurchaseIfReady reads it.
     */
    private static final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Guards the token collections below and the read-modify-write of the delivery journal, so
     * that billing callbacks and handler tasks see consistent sets.
     */
    private static final Object PURCHASE_LOCK = new Object();
    /**
     * Holds consumable tokens between the hand-off to JS and the end of consumeAsync. Set.add
     * returning false is what turns away a second delivery of the same token.
     */
    private static final Set<String> purchaseTokensBeingConsumed = new HashSet<>();
    /**
     * Holds tokens whose acknowledgePurchase call is still in flight.
     */
    private static final Set<String> purchaseTokensBeingAcknowledged = new HashSet<>();
    /**
     * Holds permanent tokens that are waiting for JS to accept the grant.
     */
    private static final Set<String> permanentPurchaseTokensBeingDelivered = new HashSet<>();
    /**
     * Holds permanent tokens JS has accepted in this process. A later pass only acknowledges them
     * and does not grant again. It is kept in memory only and cleared by onCreate and onDestroy.
     */
    private static final Set<String> deliveredPermanentPurchaseTokens = new HashSet<>();
    /**
     * Counts retries scheduled per token. The count indexes PURCHASE_RETRY_DELAYS_MS.
     */
    private static final Map<String, Integer> purchaseRetryAttempts = new HashMap<>();
    /**
     * Holds tokens that have a retry task posted. It allows one task per token, and removing a
     * token here cancels the task.
     */
    private static final Set<String> purchaseRetriesScheduled = new HashSet<>();
    /**
     * Holds tokens whose exhausted retries were already reported to JS, so the foreground notice
     * fires once per token.
     */
    private static final Set<String> exhaustedPurchaseRetriesNotified = new HashSet<>();
    /**
     * Holds tokens that JS flagged as belonging to another account. They get no exhausted-retry
     * foreground notice.
     */
    private static final Set<String> accountMismatchPurchaseTokens = new HashSet<>();

    /**
     * Preferences file that holds the delivered-consumable token set and the JSON journal. Both
     * are written together in one commit.
     */
    private static final String DELIVERY_PREFS = "billing_delivery_v9";
    private static final String DELIVERED_CONSUMABLE_TOKENS = "delivered_consumable_purchase_tokens";
    private static final String CONSUMABLE_DELIVERY_JOURNAL = "consumable_delivery_journal_v1";
    /**
     * Cap on journal entries. Pruning removes only records already marked consumed.
     */
    private static final int MAX_CONSUMABLE_JOURNAL_RECORDS = 256;
    /**
     * Holds journal tokens currently being re-sent to JS by replayConsumableDeliveryJournal, so
     * overlapping replays skip them.
     */
    private static final Set<String> journalTokensBeingReconciled = new HashSet<>();

    /**
     * A non-empty pendingProductId means a purchase is waiting for the connection or product
     * details. Together with the owner and the activity it forms the single pending request.
     */
    private static String pendingProductId = "";
    private static String pendingPurchaseOwner = "";
    /**
     * A weak reference, so a waiting request does not keep a finished activity alive. A cleared
     * reference makes launching give up.
     */
    private static WeakReference<Activity> pendingPurchaseActivity = new WeakReference<>(null);
    /**
     * The application context from onCreate. Journal helpers return early while it is null.
     */
    private static Context applicationContext;
    /**
     * True while startConnection is in progress. It stops a second connection attempt from
     * overlapping.
     */
    private static boolean isConnecting;
    private static boolean reconnectScheduled;
    /**
     * Stores a price-callback request until a product query can actually be started.
     */
    private static boolean priceCallbackPending;
    private static int connectionRetryAttempt;
    /**
     * Gates the automatic owned-purchase queries and journal replay. It is set by recheckOrder and
     * restorePurchases and cleared by suspendAutoRestore.
     */
    private static boolean gameReady;
    /**
     * While false, processNewPurchase defers delivery instead of calling into JS.
     */
    private static boolean javascriptReady;

    /**
     * Reconnect backoff is 1000 shifted left by the attempt number, capped at 30000. The five
     * attempts wait 1 s, 2 s, 4 s, 8 s and 16 s, so the cap is not reached within the limit.
     */
    private static final int MAX_CONNECTION_RETRIES = 5;
    private static final long INITIAL_RETRY_DELAY_MS = 1000L;
    private static final long MAX_RETRY_DELAY_MS = 30000L;
    /**
     * Delays for the first, second and third retry of an unfinished paid order. A fourth failure
     * counts as exhausted.
     */
    private static final long[] PURCHASE_RETRY_DELAYS_MS = {1000L, 3000L, 10000L};
    /**
     * If no billing flow starts within 12 s of a purchase request, the request is dropped and
     * payFail is sent.
     */
    private static final long PURCHASE_PREPARE_TIMEOUT_MS = 12_000L;
    /**
     * The reason for an owned-purchase query. It decides gating, replay flags and which failure
     * callback JS receives.
     */
    private static final int QUERY_AUTO_RESTORE = 0;
    private static final int QUERY_PURCHASE_RECOVERY = 1;
    private static final int QUERY_EXPLICIT_RESTORE = 2;

    private PurchaserManager() {
    }

    /**
     * Replaces any earlier client, ending its connection, and enables pending one-time purchases
     * and automatic service reconnection. It then resets every flag and token set and connects.
     * Reset state must come before connectToGooglePlay, which returns early while isConnecting is
     * set.
     */
    public static void onCreate(final Activity activity) {
        applicationContext = activity.getApplicationContext();
        if (billingClient != null) billingClient.endConnection();
        final PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build();
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(pendingParams)
            .enableAutoServiceReconnection()
            .build();
        // Cancels a reconnect left over from the previous client so it cannot run against the new
        // one.
        MAIN_HANDLER.removeCallbacks(reconnectRunnable);
        isConnecting = false;
        reconnectScheduled = false;
        connectionRetryAttempt = 0;
        gameReady = false;
        javascriptReady = false;
        priceCallbackPending = false;
        clearPendingPurchaseRequest();
        synchronized (PURCHASE_LOCK) {
            productDetailsMap.clear();
            purchaseTokensBeingConsumed.clear();
            purchaseTokensBeingAcknowledged.clear();
            permanentPurchaseTokensBeingDelivered.clear();
            deliveredPermanentPurchaseTokens.clear();
            purchaseRetryAttempts.clear();
            purchaseRetriesScheduled.clear();
            exhaustedPurchaseRetriesNotified.clear();
            accountMismatchPurchaseTokens.clear();
            journalTokensBeingReconciled.clear();
        }
        connectToGooglePlay();
    }

    /**
     * 不绑定存档 owner 的调用方式。
     */
    public static void BuyPurchaser(final Activity activity, final String productId) {
        BuyPurchaser(activity, productId, "");
    }

    /**
     * 启动内购并绑定当前存档 owner，作为 obfuscatedAccountId 传给 Google Play。
     * 统一转发到主线程执行。
     */
    public static void BuyPurchaser(
        final Activity activity,
        final String productId,
        final String purchaseOwner
    ) {
        // Posted rather than run directly, so the pending-request fields and the timeout are only
        // handled on the main thread.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                beginPurchase(activity, productId, purchaseOwner);
            }
        });
    }

    private static void beginPurchase(
        Activity activity,
        String productId,
        String purchaseOwner
    ) {
        // Ids are matched after trimming and lowercasing, so " Diamond01 " becomes "diamond01". A
        // null id becomes "" and fails the PRODUCT_IDS check.
        final String normalizedProductId = productId == null ? "" : productId.trim().toLowerCase();
        final String owner = purchaseOwner == null ? "" : purchaseOwner.trim();
        // An owner can be empty, or at most 64 characters made of letters, digits, '.', '_', ':'
        // or '-'. "save-1:a" passes; "save 1" fails because of the space, and any failure sends
        // payFail.
        if (activity == null || activity.isFinishing() || !PRODUCT_IDS.contains(normalizedProductId)
            || owner.length() > 64
            || (!owner.isEmpty() && !owner.matches("[A-Za-z0-9._:-]+"))) {
            Log.w(TAG, "Cannot start purchase for invalid/unavailable product: " + productId);
            notifyPayFailed();
            return;
        }

        // A new request replaces any earlier one and cancels its timeout before arming a fresh
        // one.
        clearPendingPurchaseRequest();
        pendingProductId = normalizedProductId;
        pendingPurchaseOwner = owner;
        pendingPurchaseActivity = new WeakReference<>(activity);
        MAIN_HANDLER.postDelayed(
            purchasePrepareTimeoutRunnable,
            PURCHASE_PREPARE_TIMEOUT_MS
        );
        // If the client and cached details are ready, the flow starts at once. Otherwise JS is
        // told billing is preparing, and the product-query callback tries the launch again.
        if (launchPendingPurchaseIfReady()) return;

        notifyBillingPreparing();
        connectToGooglePlay();
        queryProducts(false);
    }

    /**
     * Returns false when nothing can be tried yet (no request, activity gone, client not ready or
     * details not cached), leaving the request and its timeout in place. Returns true when the
     * request was handled: launched, failed, or put back to wait after a transient error.
     */
    private static boolean launchPendingPurchaseIfReady() {
        final String productId = pendingProductId;
        final Activity activity = pendingPurchaseActivity.get();
        if (TextUtils.isEmpty(productId) || activity == null || activity.isFinishing()
            || billingClient == null || !billingClient.isReady()) return false;

        final ProductDetails details;
        synchronized (PURCHASE_LOCK) {
            details = productDetailsMap.get(productId);
        }
        if (details == null) return false;

        BillingFlowParams.ProductDetailsParams.Builder productParams =
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        // Attaches the offer token only when selectOffer finds an offer with a non-empty token.
        ProductDetails.OneTimePurchaseOfferDetails offer = selectOffer(details);
        if (offer != null && !TextUtils.isEmpty(offer.getOfferToken())) {
            productParams.setOfferToken(offer.getOfferToken());
        }

        BillingFlowParams.Builder flowParams =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(
                Collections.singletonList(productParams.build())
            );
        if (!TextUtils.isEmpty(pendingPurchaseOwner)) {
            flowParams.setObfuscatedAccountId(pendingPurchaseOwner);
        }
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams.build());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Google Play Billing flow launched for " + productId);
            // After a successful launch the request and timeout are cleared. The result then
            // arrives through purchasesUpdatedListener.
            clearPendingPurchaseRequest();
            notifyBillingFlowStarted();
            return true;
        }

        Log.w(TAG, "launchBillingFlow failed: " + describe(result));
        // On a disconnect, unavailable service, network error or generic error, the request is
        // kept and the timeout stays armed. The client reconnects and re-queries, and if neither
        // succeeds within 12 s the timeout sends payFail.
        if (isTransientConnectionError(result.getResponseCode())) {
            notifyBillingPreparing();
            connectToGooglePlay();
            queryProducts(false);
            return true;
        }
        // Any other failure ends the request. USER_CANCELED becomes payCancel and everything else
        // becomes payFail.
        clearPendingPurchaseRequest();
        handleBillingFlowFailure(result);
        return true;
    }

    /**
     * Cancels the timeout along with the fields, so a timeout cannot fire for a request that was
     * already settled.
     */
    private static void clearPendingPurchaseRequest() {
        MAIN_HANDLER.removeCallbacks(purchasePrepareTimeoutRunnable);
        pendingProductId = "";
        pendingPurchaseOwner = "";
        pendingPurchaseActivity.clear();
    }

    /**
     * Marks JS and the game ready before replaying the journal, because
     * replayConsumableDeliveryJournal returns early while gameReady is false. It then checks Play
     * for owned orders without replay.
     */
    public static void recheckOrder() {
        javascriptReady = true;
        gameReady = true;
        replayConsumableDeliveryJournal();
        queryOwnedPurchases(QUERY_AUTO_RESTORE);
    }

    /**
     * 恢复自动发货并显式查询已拥有的商品。
     */
    public static void restorePurchases() {
        // An explicit restore runs even without gameReady, and it also turns automatic restores
        // back on for later calls.
        javascriptReady = true;
        gameReady = true;
        queryOwnedPurchases(QUERY_EXPLICIT_RESTORE);
    }

    public static void onResume() {
        // Resuming re-checks owned orders only after recheckOrder or restorePurchases has enabled
        // it.
        if (gameReady) {
            queryOwnedPurchases(QUERY_AUTO_RESTORE);
        }
    }

    /**
     * 暂停自动恢复：之后发起的自动查询会被忽略，直到再次调用 recheckOrder 或 restorePurchases。
     */
    public static void suspendAutoRestore() {
        // Also makes a recovery query after ITEM_ALREADY_OWNED report delivery pending instead of
        // querying.
        gameReady = false;
    }

    /**
     * JS 就绪后调用，允许向 JS 发送已支付订单。
     */
    public static void onJavascriptReady() {
        // Only enables delivery to JS. Automatic owned-purchase queries still need gameReady.
        javascriptReady = true;
    }

    /**
     * The mark lasts until clearPurchaseRetry runs for the token, and it only suppresses the
     * exhausted-retry foreground notice.
     */
    public static void markPurchaseAccountMismatch(String purchaseToken) {
        if (TextUtils.isEmpty(purchaseToken)) return;
        synchronized (PURCHASE_LOCK) {
            accountMismatchPurchaseTokens.add(purchaseToken);
        }
    }

    private static void connectToGooglePlay() {
        // Skips the call when there is no client, when it is already connected, or while a
        // connection attempt is in progress.
        if (billingClient == null || billingClient.isReady() || isConnecting) return;
        isConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                isConnecting = false;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Google Play Billing connected");
                    connectionRetryAttempt = 0;
                    reconnectScheduled = false;
                    MAIN_HANDLER.removeCallbacks(reconnectRunnable);
                    // Passing false still sends prices if an earlier queryProducts() left
                    // priceCallbackPending set while the client was not ready.
                    queryProducts(false);
                } else {
                    Log.w(TAG, "Billing setup failed: " + describe(result));
                    // A setup failure only retries for transient codes. Other codes leave the
                    // client disconnected until something calls connectToGooglePlay again.
                    scheduleConnectionRetry(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No retry is scheduled here. The next call that needs the client reconnects
                // through connectToGooglePlay or the builder's automatic reconnection.
                isConnecting = false;
                Log.w(TAG, "Google Play Billing disconnected");
            }
        });
    }

    private static void scheduleConnectionRetry(BillingResult result) {
        // A null result counts as transient. A non-transient code, a client that is ready, or a
        // retry already queued stops any new schedule.
        if (result != null && !isTransientConnectionError(result.getResponseCode())) return;
        if (billingClient == null || billingClient.isReady() || reconnectScheduled) return;
        // Five attempts at most. The counter goes back to zero only after a successful setup,
        // onCreate or onDestroy.
        if (connectionRetryAttempt >= MAX_CONNECTION_RETRIES) return;

        // The delay doubles per attempt: attempt 0 waits 1000 ms and attempt 3 waits 1000 << 3 =
        // 8000 ms. Math.min holds it at or below 30000.
        long delay = Math.min(MAX_RETRY_DELAY_MS, INITIAL_RETRY_DELAY_MS << connectionRetryAttempt);
        connectionRetryAttempt++;
        reconnectScheduled = true;
        Log.d(TAG, "Scheduling Billing reconnect attempt " + connectionRetryAttempt + " in " + delay + " ms");
        MAIN_HANDLER.postDelayed(reconnectRunnable, delay);
    }

    private static final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before reconnecting so a failure inside this attempt can
            // schedule the next one.
            reconnectScheduled = false;
            connectToGooglePlay();
        }
    };

    private static final Runnable purchasePrepareTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the request was already launched, failed or replaced, since each of
            // those clears pendingProductId.
            if (TextUtils.isEmpty(pendingProductId)) return;
            Log.w(TAG, "Timed out while preparing Billing for " + pendingProductId);
            clearPendingPurchaseRequest();
            notifyPayFailed();
        }
    };

    private static final PurchasesUpdatedListener purchasesUpdatedListener =
        new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                int responseCode = result.getResponseCode();
                // Any purchase update ends the waiting request and cancels its timeout.
                clearPendingPurchaseRequest();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // An OK result with no purchases is treated as a failure.
                    if (purchases == null || purchases.isEmpty()) {
                        // Google Play 未返回购买列表。
                        Log.w(TAG, "Purchase update returned no purchases");
                        notifyPayFailed();
                        return;
                    }
                    // Pending is reported only when no item in the batch is already PURCHASED, so
                    // a batch that mixes both states leads to delivery and not to the pending
                    // notice.
                    boolean processed = false;
                    boolean pending = false;
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            processNewPurchase(purchase);
                            processed = true;
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            Log.d(TAG, "Purchase is pending: " + purchase.getProducts());
                            pending = true;
                        }
                    }
                    if (!processed && pending) notifyPurchasePending();
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Log.d(TAG, "Product already owned; checking active purchases: " + pendingProductId);
                    queryOwnedPurchases(QUERY_PURCHASE_RECOVERY);
                } else {
                    Log.w(TAG, "Purchase update failed: " + describe(result));
                    handleBillingFlowFailure(result);
                }
            }
        };

    /**
     * Sends a paid order to JS by product type and finishes it on Google Play only after JS
     * accepts. While JS is not ready the order is left unconsumed and unacknowledged, so a later
     * owned-purchase query finds it again.
     */
    private static void processNewPurchase(final Purchase purchase) {
        Log.d(TAG, "Processing paid order: " + describePurchase(purchase));
        if (!javascriptReady) {
            Log.d(TAG, "Deferring paid delivery until JavaScript is ready");
            notifyDeliveryPending(false);
            return;
        }
        // 一个 Google Play purchase 理论上可包含多个同类型商品。这里整单一致，避免混合类型。
        List<String> consumableIds = filterProducts(purchase, CONSUMABLE_PRODUCT_IDS);
        final List<String> permanentIds = filterProducts(purchase, PERMANENT_PRODUCT_IDS);
        // A purchase counts only if all of its matched products fall in one set. Products in
        // neither set leave both lists empty and end in payFail.
        if (!consumableIds.isEmpty() && permanentIds.isEmpty()) {
            // 消耗品先由 JS 确认发货并写入本地 journal，再 Consume。
            consumeAndDeliver(purchase, true);
        } else if (!permanentIds.isEmpty() && consumableIds.isEmpty()) {
            final String purchaseToken = purchase.getPurchaseToken();
            final String purchaseOwner = getPurchaseOwner(purchase);
            synchronized (PURCHASE_LOCK) {
                // A token JS already accepted in this process is only acknowledged, so a retry
                // after a failed acknowledge does not grant the item twice.
                if (deliveredPermanentPurchaseTokens.contains(purchaseToken)) {
                    acknowledgeIfNeeded(purchase);
                    return;
                }
                // If this token's delivery is already waiting on JS, a second pass stops here.
                if (!permanentPurchaseTokensBeingDelivered.add(purchaseToken)) return;
            }
            // A false return is treated like a rejection: the in-flight mark is dropped and a
            // replaying retry is scheduled.
            boolean accepted = notifyPermanentPurchase(
                permanentIds,
                purchaseToken,
                purchaseOwner,
                () -> {
                    synchronized (PURCHASE_LOCK) {
                        permanentPurchaseTokensBeingDelivered.remove(purchaseToken);
                        // The token is recorded as delivered before acknowledging, so if the
                        // acknowledge fails the retry only acknowledges again.
                        deliveredPermanentPurchaseTokens.add(purchaseToken);
                    }
                    clearPurchaseRetry(purchaseToken);
                    for (String productId : permanentIds) {
                        // recordPay runs once per permanent product in the order, all under the
                        // same order id.
                        AppActivity.recordPay(productId, purchase.getOrderId());
                    }
                    acknowledgeIfNeeded(purchase);
                },
                () -> {
                    synchronized (PURCHASE_LOCK) {
                        permanentPurchaseTokensBeingDelivered.remove(purchaseToken);
                    }
                    Log.w(TAG, "Permanent grant not committed; keep order owned for retry: " + describePurchase(purchase));
                    // The order stays unacknowledged so Play keeps it owned, and the retry asks JS
                    // again.
                    schedulePurchaseRetry(purchase, true);
                }
            );
            if (!accepted) {
                synchronized (PURCHASE_LOCK) {
                    permanentPurchaseTokensBeingDelivered.remove(purchaseToken);
                }
                schedulePurchaseRetry(purchase, true);
            }
        } else {
            Log.e(TAG, "Purchase contains unknown or mixed product types: " + purchase.getProducts());
            notifyPayFailed();
        }
    }

    private static void queryOwnedPurchases(final int source) {
        // Automatic and recovery queries wait for gameReady; explicit restores do not. A gated
        // recovery tells JS the delivery is pending in the background.
        if (!gameReady && source != QUERY_EXPLICIT_RESTORE) {
            if (source == QUERY_PURCHASE_RECOVERY) notifyDeliveryPending(false);
            return;
        }
        if (billingClient == null) {
            notifyQueryFailure(source);
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        // Only INAPP purchases are queried. A failure is reported according to the source:
        // explicit restore gets onGoogleRestoreFailed, recovery gets a foreground pending notice,
        // and auto restore stays silent.
        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "queryPurchasesAsync failed: " + describe(result));
                notifyQueryFailure(source);
                return;
            }
            Log.d(TAG, "Owned-purchase query completed; reason=" + source
                + ", count=" + purchases.size());
            boolean launchedOwnedPermanentDelivery = false;
            boolean foundActivePurchase = false;
            LinkedHashSet<String> restoredPermanentIds = new LinkedHashSet<>();
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                List<String> consumableIds = filterProducts(purchase, CONSUMABLE_PRODUCT_IDS);
                List<String> permanentIds = filterProducts(purchase, PERMANENT_PRODUCT_IDS);
                if (!consumableIds.isEmpty() && permanentIds.isEmpty()) {
                    // Consumables found here retry with replay only for a recovery query, so
                    // exhausted retries surface in the foreground only in that case.
                    consumeAndDeliver(purchase, source == QUERY_PURCHASE_RECOVERY);
                } else if (!permanentIds.isEmpty() && consumableIds.isEmpty()) {
                    // Acknowledged permanent products are only listed for restore. Unacknowledged
                    // ones go through full delivery and acknowledgement.
                    if (purchase.isAcknowledged()) {
                        restoredPermanentIds.addAll(permanentIds);
                    } else {
                        processNewPurchase(purchase);
                        launchedOwnedPermanentDelivery = true;
                    }
                } else {
                    Log.e(TAG, "Active purchase contains unknown or mixed product types: " + purchase.getProducts());
                }
                // Any PURCHASED order counts as found, including one with mixed or unknown
                // products.
                foundActivePurchase = true;
            }
            boolean replay = source != QUERY_AUTO_RESTORE;
            // Restore is sent whenever acknowledged permanent products exist. An explicit restore
            // that finds none, and starts no new delivery, still sends an empty list so JS gets an
            // answer: onGoogleRestore("", true).
            if (!restoredPermanentIds.isEmpty() || (source == QUERY_EXPLICIT_RESTORE && !launchedOwnedPermanentDelivery)) {
                notifyRestoredProducts(
                    new ArrayList<>(restoredPermanentIds),
                    replay,
                    null
                );
            }
            if (source == QUERY_PURCHASE_RECOVERY && !foundActivePurchase) notifyPayFailed();
        });
    }

    /**
     * Keeps the purchase's product order and any duplicates, lowercasing each id before it checks
     * the set.
     */
    private static List<String> filterProducts(Purchase purchase, Set<String> ids) {
        List<String> result = new ArrayList<>();
        for (String productId : purchase.getProducts()) {
            String normalized = productId.toLowerCase();
            if (ids.contains(normalized)) result.add(normalized);
        }
        return result;
    }

    private static String getPurchaseOwner(Purchase purchase) {
        if (purchase == null || purchase.getAccountIdentifiers() == null
            || purchase.getAccountIdentifiers().getObfuscatedAccountId() == null) return "";
        return purchase.getAccountIdentifiers().getObfuscatedAccountId();
    }

    /**
     * JS confirms the grant, the journal is committed, and only then is the order consumed. If the
     * journal already shows the token delivered, the JS step is skipped.
     */
    private static void consumeAndDeliver(final Purchase purchase, final boolean replayOnError) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

        final String purchaseToken = purchase.getPurchaseToken();
        synchronized (PURCHASE_LOCK) {
            // The token stays in this set until consumeAsync answers, or until JS or the journal
            // step fails. During that time another query or retry for the same token returns here.
            if (!purchaseTokensBeingConsumed.add(purchaseToken)) {
                Log.d(TAG, "Purchase token is already being consumed");
                return;
            }
        }

        // A token left as delivered by an earlier run, where JS accepted but the consume did not
        // finish, goes straight to consumption so the goods are not granted twice.
        if (wasConsumableDelivered(purchaseToken)) {
            // 已记录发货但尚未 Consume：不再通知 JS，直接重试 Consume。
            Log.d(TAG, "Previously committed consumable is awaiting consumption: " + describePurchase(purchase));
            consumeDeliveredPurchase(purchase, replayOnError);
            return;
        }

        final List<String> productIds = filterProducts(purchase, CONSUMABLE_PRODUCT_IDS);
        // A quantity below 1 is sent as 1. For example, a reported 0 delivers one unit.
        final int quantity = Math.max(1, purchase.getQuantity());
        final String purchaseOwner = getPurchaseOwner(purchase);
        boolean accepted = notifyConsumablePurchase(
            productIds,
            purchaseToken,
            quantity,
            purchaseOwner,
            () -> {
                // The journal must commit before consuming. Without it, a crash after consumption
                // would leave no local record that JS granted the goods.
                if (!recordConsumableDelivery(purchase, productIds, quantity, purchaseOwner)) {
                    synchronized (PURCHASE_LOCK) {
                        purchaseTokensBeingConsumed.remove(purchaseToken);
                    }
                    Log.e(TAG, "Consumable receipt journal could not be committed; keep order owned");
                    schedulePurchaseRetry(purchase, replayOnError);
                    return;
                }
                // Retry state is cleared once the grant is recorded. A consume failure can start a
                // new retry count.
                clearPurchaseRetry(purchaseToken);
                consumeDeliveredPurchase(purchase, replayOnError);
            },
            () -> {
                synchronized (PURCHASE_LOCK) {
                    purchaseTokensBeingConsumed.remove(purchaseToken);
                }
                Log.w(TAG, "Consumable grant not committed; do not consume: " + describePurchase(purchase));
                schedulePurchaseRetry(purchase, replayOnError);
            }
        );
        if (!accepted) {
            synchronized (PURCHASE_LOCK) {
                purchaseTokensBeingConsumed.remove(purchaseToken);
            }
            schedulePurchaseRetry(purchase, replayOnError);
        }
    }

    private static void consumeDeliveredPurchase(final Purchase purchase, final boolean replayOnError) {
        final String purchaseToken = purchase.getPurchaseToken();
        ConsumeParams params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();
        // The in-flight mark is released before the result is checked, so a scheduled retry can
        // claim the token again.
        billingClient.consumeAsync(params, (result, ignoredToken) -> {
            synchronized (PURCHASE_LOCK) {
                purchaseTokensBeingConsumed.remove(purchaseToken);
            }
            // ITEM_NOT_OWNED on a token the journal shows as delivered means Play has already
            // finished the order, so it is marked consumed without a retry or recordPay.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                && wasConsumableDelivered(purchaseToken)) {
                clearPurchaseRetry(purchaseToken);
                markConsumableConsumed(purchase);
                Log.d(TAG, "Consumable was already finished by Google Play: " + purchase.getOrderId());
                return;
            }
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                clearPurchaseRetry(purchaseToken);
                markConsumableConsumed(purchase);
                int quantity = Math.max(1, purchase.getQuantity());
                Log.d(TAG, "Consumed purchase " + purchase.getOrderId()
                    + ", products=" + purchase.getProducts() + ", quantity=" + quantity);
                // recordPay runs only after a successful consume, once per consumable product in
                // the order.
                for (String productId : filterProducts(purchase, CONSUMABLE_PRODUCT_IDS)) {
                    AppActivity.recordPay(productId, purchase.getOrderId());
                }
            } else {
                Log.w(TAG, "consumeAsync failed: " + describe(result));
                // Any other consume failure keeps the journal's delivered mark, so the retry skips
                // JS and only consumes again.
                schedulePurchaseRetry(purchase, replayOnError);
            }
        });
    }

    private static boolean notifyConsumablePurchase(
        List<String> productIds,
        String purchaseToken,
        int quantity,
        String purchaseOwner,
        Runnable onAccepted,
        Runnable onRejected
    ) {
        // The script throws when window.sdkHelper is missing or onGooglePaidOrder does not return
        // exactly true. Its arguments are the ';'-joined products, the token, the quantity, false
        // for consumable, and the owner, each string quoted as JSON.
        String script =
            "if(!window.sdkHelper || window.sdkHelper.onGooglePaidOrder(" +
            JSONObject.quote(joinProductIds(productIds)) + ","
            + JSONObject.quote(purchaseToken) + "," + quantity + ",false,"
            + JSONObject.quote(purchaseOwner)
            + ")!==true)throw new Error('Paid delivery not committed');";
        return AppActivity.Android_Cocos2dxCallback(script, onAccepted, onRejected);
    }

    private static boolean wasConsumableDelivered(String purchaseToken) {
        if (applicationContext == null) return false;
        Set<String> delivered = applicationContext.getSharedPreferences(DELIVERY_PREFS, Context.MODE_PRIVATE)
            .getStringSet(DELIVERED_CONSUMABLE_TOKENS, Collections.emptySet());
        // A token counts as delivered while it sits in the stored set. markConsumableConsumed
        // removes it.
        return delivered != null && delivered.contains(purchaseToken);
    }

    private static boolean recordConsumableDelivery(
        Purchase purchase,
        List<String> productIds,
        int quantity,
        String purchaseOwner
    ) {
        // Returns false, and so blocks consumption, when the token, products or context is
        // missing.
        if (purchase == null || TextUtils.isEmpty(purchase.getPurchaseToken())
            || productIds == null || productIds.isEmpty() || applicationContext == null) return false;
        String purchaseToken = purchase.getPurchaseToken();
        synchronized (PURCHASE_LOCK) {
            try {
                SharedPreferences prefs = applicationContext.getSharedPreferences(DELIVERY_PREFS, Context.MODE_PRIVATE);
                Set<String> current = prefs.getStringSet(DELIVERED_CONSUMABLE_TOKENS, Collections.emptySet());
                // The stored set is copied into a new HashSet before the token is added, and the
                // copy is what gets written back.
                Set<String> replacement = new HashSet<>(current == null ? Collections.emptySet() : current);
                replacement.add(purchaseToken);

                JSONObject journal = readConsumableJournal(prefs);
                JSONObject record = new JSONObject();
                // Each record is keyed by token and keeps products, quantity, owner, order id and
                // times, with state "delivered". That is enough for
                // replayConsumableDeliveryJournal to re-send it.
                record.put("token", purchaseToken);
                record.put("products", joinProductIds(productIds));
                record.put("quantity", Math.max(1, quantity));
                record.put("owner", purchaseOwner == null ? "" : purchaseOwner);
                record.put("orderId", purchase.getOrderId() == null ? "" : purchase.getOrderId());
                record.put("purchaseTime", purchase.getPurchaseTime());
                record.put("recordedAt", System.currentTimeMillis());
                record.put("state", "delivered");
                journal.put(purchaseToken, record);
                // Pruning runs before writing, so a new record can push out the oldest consumed
                // record.
                pruneConsumableJournal(journal);

                // 同步 commit；写入失败时返回 false，订单保持未消耗以便重试。
                return prefs.edit()
                    .putStringSet(DELIVERED_CONSUMABLE_TOKENS, replacement)
                    .putString(CONSUMABLE_DELIVERY_JOURNAL, journal.toString())
                    .commit();
            } catch (Exception failure) {
                Log.e(TAG, "Could not persist consumable receipt journal", failure);
                return false;
            }
        }
    }

    /**
     * Removes the token from the delivered set and turns its journal record to "consumed" with a
     * time. The record stays so replay and pruning can use it. A failure here is only logged,
     * because the order is already consumed on Play.
     */
    private static void markConsumableConsumed(Purchase purchase) {
        if (purchase == null || TextUtils.isEmpty(purchase.getPurchaseToken())
            || applicationContext == null) return;
        String purchaseToken = purchase.getPurchaseToken();
        synchronized (PURCHASE_LOCK) {
            try {
                SharedPreferences prefs = applicationContext.getSharedPreferences(DELIVERY_PREFS, Context.MODE_PRIVATE);
                Set<String> current = prefs.getStringSet(DELIVERED_CONSUMABLE_TOKENS, Collections.emptySet());
                Set<String> replacement = new HashSet<>(current == null ? Collections.emptySet() : current);
                replacement.remove(purchaseToken);
                JSONObject journal = readConsumableJournal(prefs);
                JSONObject record = journal.optJSONObject(purchaseToken);
                if (record != null) {
                    record.put("state", "consumed");
                    record.put("consumedAt", System.currentTimeMillis());
                    journal.put(purchaseToken, record);
                }
                if (!prefs.edit()
                    .putStringSet(DELIVERED_CONSUMABLE_TOKENS, replacement)
                    .putString(CONSUMABLE_DELIVERY_JOURNAL, journal.toString())
                    .commit()) {
                    Log.e(TAG, "Could not mark consumed receipt in local journal");
                }
            } catch (Exception failure) {
                Log.e(TAG, "Could not update consumed receipt journal", failure);
            }
        }
    }

    private static JSONObject readConsumableJournal(SharedPreferences prefs) {
        try {
            String serialized = prefs.getString(CONSUMABLE_DELIVERY_JOURNAL, "");
            // A missing or empty journal reads as an empty object.
            if (TextUtils.isEmpty(serialized)) return new JSONObject();
            return new JSONObject(serialized);
        } catch (Exception failure) {
            // journal 损坏时按空 journal 处理；Google Play 上未消耗的订单不受影响。
            Log.e(TAG, "Consumable receipt journal is corrupt; preserving active Play orders", failure);
            return new JSONObject();
        }
    }

    /**
     * Removes the consumed record with the oldest consumedAt (falling back to recordedAt, then 0)
     * until at most 256 records remain. It stops early when no consumed record is left. For
     * example, 258 records with one consumed end at 257.
     */
    private static void pruneConsumableJournal(JSONObject journal) {
        while (journal.length() > MAX_CONSUMABLE_JOURNAL_RECORDS) {
            Iterator<String> keys = journal.keys();
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            while (keys.hasNext()) {
                String token = keys.next();
                JSONObject record = journal.optJSONObject(token);
                if (record == null || !"consumed".equals(record.optString("state"))) continue;
                long at = record.optLong("consumedAt", record.optLong("recordedAt", 0L));
                if (at < oldestAt) {
                    oldest = token;
                    oldestAt = at;
                }
            }
            if (oldest == null) return;
            journal.remove(oldest);
        }
    }

    /**
     * Re-sends every delivered or consumed journal record to JS so the active save can reconcile
     * it. The outcome is only logged and the stored state is not changed.
     */
    private static void replayConsumableDeliveryJournal() {
        if (!gameReady || applicationContext == null) return;
        SharedPreferences prefs = applicationContext.getSharedPreferences(DELIVERY_PREFS, Context.MODE_PRIVATE);
        JSONObject journal = readConsumableJournal(prefs);
        Iterator<String> keys = journal.keys();
        while (keys.hasNext()) {
            String purchaseToken = keys.next();
            JSONObject record = journal.optJSONObject(purchaseToken);
            if (record == null) continue;
            String state = record.optString("state", "");
            // Records in any other state, or with no products, are skipped.
            if (!"delivered".equals(state) && !"consumed".equals(state)) continue;
            String products = record.optString("products", "");
            String owner = record.optString("owner", "");
            int quantity = Math.max(1, record.optInt("quantity", 1));
            if (products.isEmpty()) continue;

            synchronized (PURCHASE_LOCK) {
                // A token already being re-sent by an earlier replay is skipped until its callback
                // clears it.
                if (!journalTokensBeingReconciled.add(purchaseToken)) continue;
            }
            boolean accepted = notifyConsumablePurchase(
                Arrays.asList(products.split(";")),
                purchaseToken,
                quantity,
                owner,
                () -> {
                    synchronized (PURCHASE_LOCK) {
                        journalTokensBeingReconciled.remove(purchaseToken);
                    }
                    Log.d(TAG, "Reconciled consumable receipt with active save");
                },
                () -> {
                    synchronized (PURCHASE_LOCK) {
                        journalTokensBeingReconciled.remove(purchaseToken);
                    }
                    Log.w(TAG, "Consumable receipt remains pending for its original save");
                }
            );
            if (!accepted) {
                synchronized (PURCHASE_LOCK) {
                    journalTokensBeingReconciled.remove(purchaseToken);
                }
            }
        }
    }

    private static void acknowledgeIfNeeded(Purchase purchase) {
        // An acknowledged purchase needs no call, and any retry state for it is dropped.
        if (purchase.isAcknowledged()) {
            clearPurchaseRetry(purchase.getPurchaseToken());
            return;
        }
        final String purchaseToken = purchase.getPurchaseToken();
        synchronized (PURCHASE_LOCK) {
            // An acknowledge already in flight for this token makes this call return.
            if (!purchaseTokensBeingAcknowledged.add(purchaseToken)) return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();
        billingClient.acknowledgePurchase(params, result -> {
            synchronized (PURCHASE_LOCK) {
                purchaseTokensBeingAcknowledged.remove(purchaseToken);
            }
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                clearPurchaseRetry(purchaseToken);
                Log.d(TAG, "Acknowledged permanent purchase " + purchase.getOrderId());
            } else {
                Log.w(TAG, "acknowledgePurchase failed: " + describe(result));
                // Acknowledge failures retry without replay, so exhausted retries here produce no
                // foreground notice.
                schedulePurchaseRetry(purchase, false);
            }
        });
    }

    /**
     * 按 PURCHASE_RETRY_DELAYS_MS 重试未完成的订单；次数用尽时按需通知 JS。
     */
    private static void schedulePurchaseRetry(Purchase purchase, boolean replay) {
        // Works per token. In order, the calls schedule 1000, 3000 and 10000 ms retries, and the
        // fourth call finds attempt 3, which counts as exhausted.
        if (purchase == null || TextUtils.isEmpty(purchase.getPurchaseToken())) return;
        String purchaseToken = purchase.getPurchaseToken();
        int attempt;
        boolean notifyExhausted = false;
        synchronized (PURCHASE_LOCK) {
            // At most one retry task per token can be queued. Further failures before it runs are
            // dropped.
            if (purchaseRetriesScheduled.contains(purchaseToken)) return;
            attempt = purchaseRetryAttempts.containsKey(purchaseToken)
                ? purchaseRetryAttempts.get(purchaseToken) : 0;
            if (attempt >= PURCHASE_RETRY_DELAYS_MS.length) {
                // The exhausted notice goes out once per token, only for replaying callers and
                // only when JS has not flagged an account mismatch.
                if (replay && !accountMismatchPurchaseTokens.contains(purchaseToken)
                    && exhaustedPurchaseRetriesNotified.add(purchaseToken)) {
                    notifyExhausted = true;
                }
            } else {
                purchaseRetryAttempts.put(purchaseToken, attempt + 1);
                purchaseRetriesScheduled.add(purchaseToken);
            }
        }
        // Only the first retry of a token sends the background pending notice.
        if (attempt == 0) notifyDeliveryPending(false);
        if (notifyExhausted) {
            notifyDeliveryPending(true);
            return;
        }
        if (attempt >= PURCHASE_RETRY_DELAYS_MS.length) return;
        long delay = PURCHASE_RETRY_DELAYS_MS[attempt];
        Log.d(TAG, "Scheduling paid-order retry " + (attempt + 1)
            + " in " + delay + " ms: " + describePurchase(purchase));
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (PURCHASE_LOCK) {
                    // clearPurchaseRetry or onDestroy removes the token, which turns this posted
                    // task into a no-op.
                    if (!purchaseRetriesScheduled.remove(purchaseToken)) return;
                }
                // processNewPurchase sends consumables back through consumeAndDeliver, and the
                // journal check there decides between another grant and consuming only.
                processNewPurchase(purchase);
            }
        }, delay);
    }

    private static void clearPurchaseRetry(String purchaseToken) {
        if (TextUtils.isEmpty(purchaseToken)) return;
        synchronized (PURCHASE_LOCK) {
            purchaseRetryAttempts.remove(purchaseToken);
            // Called after success, this resets the count so any later failure starts again at
            // 1000 ms.
            purchaseRetriesScheduled.remove(purchaseToken);
            exhaustedPurchaseRetriesNotified.remove(purchaseToken);
            accountMismatchPurchaseTokens.remove(purchaseToken);
        }
    }

    public static void queryProducts() {
        // The public form asks for a price callback; internal callers refresh details without one.
        queryProducts(true);
    }

    // 查询并缓存全部商品详情；需要时把本地价格通知 JS。
    private static void queryProducts(boolean sendPriceCallback) {
        // The request is stored first, so a call made while disconnected still sends prices after
        // the next successful query.
        if (sendPriceCallback) priceCallbackPending = true;
        if (billingClient == null) return;
        if (!billingClient.isReady()) {
            connectToGooglePlay();
            return;
        }

        // 价格回调请求保留到实际发起 query 时才消费。
        final boolean deliverPrices = priceCallbackPending;
        priceCallbackPending = false;

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : PRODUCT_IDS) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details) {
                // On failure the cache is left alone, no prices go out, and a waiting purchase
                // stays pending until its timeout.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "queryProductDetailsAsync failed: " + describe(result));
                    return;
                }
                Map<String, ProductDetails> loaded = new HashMap<>();
                // Products Play does not return are left out of the map. Purchases of those
                // products stay pending until the timeout.
                for (ProductDetails productDetails : details.getProductDetailsList()) {
                    loaded.put(productDetails.getProductId(), productDetails);
                }
                synchronized (PURCHASE_LOCK) {
                    productDetailsMap.clear();
                    productDetailsMap.putAll(loaded);
                }
                Log.d(TAG, "Loaded " + loaded.size() + " of " + PRODUCT_IDS.size()
                    + " billing products; unfetched="
                    + details.getUnfetchedProductList().size());
                if (deliverPrices) notifyLocalPrices(buildPriceString(loaded));
                // Each refreshed query also retries a waiting purchase launch.
                launchPendingPurchaseIfReady();
            }
        });
    }

    /**
     * Uses the first offer in the list when there is one, otherwise the single offer. It may
     * return null.
     */
    private static ProductDetails.OneTimePurchaseOfferDetails selectOffer(ProductDetails details) {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers =
            details.getOneTimePurchaseOfferDetailsList();
        if (offers != null && !offers.isEmpty()) return offers.get(0);
        return details.getOneTimePurchaseOfferDetails();
    }

    /**
     * Appends one price and a ';' per id, even when the price is missing. For example, freepack
     * with no details followed by dailypack gives ";<price>;".
     */
    private static String buildPriceString(Map<String, ProductDetails> details) {
        StringBuilder builder = new StringBuilder();
        for (String productId : PRICE_PRODUCT_IDS) {
            ProductDetails product = details.get(productId);
            if (product != null) {
                ProductDetails.OneTimePurchaseOfferDetails offer = selectOffer(product);
                if (offer != null) builder.append(offer.getFormattedPrice());
            }
            builder.append(';');
        }
        return builder.toString();
    }

    private static void handleBillingFlowFailure(BillingResult result) {
        // A cancel by the user maps to payCancel; every other failure maps to payFail.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            AppActivity.Android_Cocos2dxCallback("window.sdkHelper.payCancel();");
        } else {
            notifyPayFailed();
        }
    }

    /**
     * Auto-restore failures send nothing to JS.
     */
    private static void notifyQueryFailure(int source) {
        if (source == QUERY_EXPLICIT_RESTORE) {
            AppActivity.Android_Cocos2dxCallback("window.sdkHelper.onGoogleRestoreFailed();");
        } else if (source == QUERY_PURCHASE_RECOVERY) {
            notifyDeliveryPending(true);
        }
    }

    private static void notifyPaySucceeded(String purchaseSnapshot) {
        String script = "window.sdkHelper.paySuccess(" + JSONObject.quote(purchaseSnapshot) + ");";
        AppActivity.Android_Cocos2dxCallback(script);
    }

    /**
     * Uses the same JS entry as consumables, with quantity fixed at 1 and true as the permanent
     * flag.
     */
    private static boolean notifyPermanentPurchase(
        List<String> productIds,
        String purchaseToken,
        String purchaseOwner,
        Runnable onAccepted,
        Runnable onRejected
    ) {
        String script =
            "if(!window.sdkHelper || window.sdkHelper.onGooglePaidOrder(" +
            JSONObject.quote(joinProductIds(productIds)) + ","
            + JSONObject.quote(purchaseToken) + ",1,true,"
            + JSONObject.quote(purchaseOwner) + ")!==true)throw new Error('Permanent delivery not committed');";
        return AppActivity.Android_Cocos2dxCallback(script, onAccepted, onRejected);
    }

    private static void notifyRestoredProducts(List<String> productIds, boolean replay, Runnable onFailed) {
        // The second argument tells JS whether this is an explicit or recovery replay (true) or an
        // automatic restore (false).
        AppActivity.Android_Cocos2dxCallback(
            "window.sdkHelper.onGoogleRestore(" + JSONObject.quote(joinProductIds(productIds))
                + "," + replay + ");",
            onFailed
        );
    }

    /**
     * Joins ids with ';', for example ["vip","pass"] becomes "vip;pass", and an empty list becomes
     * "".
     */
    private static String joinProductIds(List<String> productIds) {
        // JSON 字符串由调用方通过 JSONObject.quote 转义。
        StringBuilder result = new StringBuilder();
        for (String productId : productIds) {
            if (result.length() > 0) result.append(';');
            result.append(productId);
        }
        return result.toString();
    }

    private static void notifyBillingPreparing() {
        // These optional callbacks check that the handler exists, so an older JS layer without
        // them is skipped silently.
        AppActivity.Android_Cocos2dxCallback(
            "if(window.sdkHelper&&window.sdkHelper.onGoogleBillingPreparing)window.sdkHelper.onGoogleBillingPreparing();"
        );
    }

    private static void notifyBillingFlowStarted() {
        AppActivity.Android_Cocos2dxCallback(
            "if(window.sdkHelper&&window.sdkHelper.onGoogleBillingFlowStarted)window.sdkHelper.onGoogleBillingFlowStarted();"
        );
    }

    private static void notifyPurchasePending() {
        AppActivity.Android_Cocos2dxCallback(
            "if(window.sdkHelper&&window.sdkHelper.onGooglePurchasePending)window.sdkHelper.onGooglePurchasePending();"
        );
    }

    /**
     * true marks a foreground notice, sent after exhausted retries or a failed recovery query.
     * false marks a background delay.
     */
    private static void notifyDeliveryPending(boolean foreground) {
        AppActivity.Android_Cocos2dxCallback(
            "if(window.sdkHelper&&window.sdkHelper.onPurchaseDeliveryPending)window.sdkHelper.onPurchaseDeliveryPending("
                + foreground + ");"
        );
    }

    private static void notifyPayFailed() {
        AppActivity.Android_Cocos2dxCallback("window.sdkHelper.payFail();");
    }

    private static void notifyLocalPrices(String formattedPrices) {
        String script = "window.sdkHelper.onLocalPrice(" + JSONObject.quote(formattedPrices) + ");";
        AppActivity.Android_Cocos2dxCallback(script);
    }

    private static String describe(BillingResult result) {
        return "code=" + result.getResponseCode()
                + ", subCode=" + result.getOnPurchasesUpdatedSubResponseCode()
                + ", message=" + result.getDebugMessage();
    }

    private static String describePurchase(Purchase purchase) {
        if (purchase == null) return "purchase=null";
        return "products=" + purchase.getProducts()
                + ", orderId=" + purchase.getOrderId()
                + ", state=" + purchase.getPurchaseState()
                + ", acknowledged=" + purchase.isAcknowledged()
                + ", quantity=" + purchase.getQuantity();
    }

    private static boolean isTransientConnectionError(int responseCode) {
        // These four codes are retried by the connection and launch paths. Any other code is
        // reported as a failure.
        return responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR
                || responseCode == BillingClient.BillingResponseCode.ERROR;
    }

    /**
     * Unlike onCreate, this sets the client to null and does not reconnect. The journal in
     * SharedPreferences survives, so the next start can reconcile it.
     */
    public static void onDestroy() {
        MAIN_HANDLER.removeCallbacks(reconnectRunnable);
        MAIN_HANDLER.removeCallbacks(purchasePrepareTimeoutRunnable);
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        isConnecting = false;
        reconnectScheduled = false;
        connectionRetryAttempt = 0;
        gameReady = false;
        javascriptReady = false;
        priceCallbackPending = false;
        clearPendingPurchaseRequest();
        synchronized (PURCHASE_LOCK) {
            productDetailsMap.clear();
            purchaseTokensBeingConsumed.clear();
            purchaseTokensBeingAcknowledged.clear();
            permanentPurchaseTokensBeingDelivered.clear();
            deliveredPermanentPurchaseTokens.clear();
            purchaseRetryAttempts.clear();
            purchaseRetriesScheduled.clear();
            exhaustedPurchaseRetriesNotified.clear();
            accountMismatchPurchaseTokens.clear();
            journalTokensBeingReconciled.clear();
        }
    }
}
