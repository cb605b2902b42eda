/*
 * Robolectric tests for PurchaserManager driven through the billing client stub and its
 * BillingStore. window.sdkHelper is defined first, so every script the manager sends is logged as
 * a call. Setup builds AppActivity, which starts the manager, and then idles the looper.
 * SdkHelper.calls() returns every call made since the test began, so expected lists are
 * cumulative. The tests cover prices, buying and its checks, the preparing timeout, the delivery
 * journal kept in shared preferences, retries of refused deliveries, journal pruning, offline
 * reconnects, acknowledgement and restore.
 */
package org.cocos2dx.garvito.Purchaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SdkHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaserManagerTest {
    /**
     * The script methods the manager may call; each one returns true unless a test redefines it.
     */
    private static final String[] SDK_HELPER = {
        "onLocalPrice", "payCancel", "payFail", "onGoogleBillingFlowStarted", "onGoogleBillingPreparing",
        "onGooglePaidOrder", "onPurchaseDeliveryPending", "onGoogleRestore", "onGoogleRestoreFailed"};

    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private BillingStore store;

    @Before
    public void start() {
        // Defined before the activity starts, so scripts sent during startup find the methods.
        SdkHelper.define(SDK_HELPER);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Tests seed purchases into this store, set what the sheet pays, and check what stays
        // owned.
        store = BillingStore.of(activity);
        SdkHelper.calls();
    }

    private static Purchase purchase(String token, int quantity, String owner, String... products) throws Exception {
        return new Purchase(new JSONObject().put("purchaseToken", token).put("orderId", "order-" + token)
            .put("quantity", quantity).put("obfuscatedAccountId", owner)
            .put("productIds", new JSONArray(Arrays.asList(products))).toString());
    }

    /**
     * Advances the main looper's clock, running every posted task that falls due within the span.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Yields "{}" while no journal has been saved.
     */
    private JSONObject journal() throws Exception {
        return new JSONObject(activity.getSharedPreferences("billing_delivery_v9", Context.MODE_PRIVATE)
            .getString("consumable_delivery_journal_v1", "{}"));
    }

    private static long count(List<String> calls, String prefix) {
        return calls.stream().filter(call -> call.startsWith(prefix)).count();
    }

    @Test
    public void localPricesFillOneSlotPerPriceProductInOrder() {
        PurchaserManager.queryProducts();
        // All prices arrive in one call as a single semicolon-separated string, empty slots
        // included.
        assertEquals(Collections.singletonList("onLocalPrice(\";$0.99;$4.99;;$2.99;$2.99;$3.99;$3.99;$9.99;"
            + "$0.99;$1.99;$4.99;;$0.99;$5.99;$9.99;$19.99;$49.99;$7.99;$14.99;\")"), SdkHelper.calls());
    }

    @Test
    public void buyingStartsTheSheetWhichAnswersUnpaid() {
        // The stub sheet answers unpaid, so each buy, with or without an owner, reports flow
        // started and then payCancel.
        PurchaserManager.BuyPurchaser(activity, "diamond01");
        SdkHelper.calls();
        PurchaserManager.BuyPurchaser(activity, "vip", "owner-1");
        assertEquals(Arrays.asList("onGoogleBillingFlowStarted()", "payCancel()",
            "onGoogleBillingFlowStarted()", "payCancel()"), SdkHelper.calls());
    }

    @Test
    public void unknownProductOrBadOwnerFails() {
        // An unknown product id, an owner containing a space and a 65-character owner each fail at
        // once, and no flow is started.
        PurchaserManager.BuyPurchaser(activity, "gold");
        PurchaserManager.BuyPurchaser(activity, "vip", "owner 1");
        PurchaserManager.BuyPurchaser(activity, "vip", String.join("", Collections.nCopies(65, "a")));
        assertEquals(Arrays.asList("payFail()", "payFail()", "payFail()"), SdkHelper.calls());
    }

    @Test
    public void buyingWithoutProductDetailsPreparesThenTimesOut() {
        // Dropping billing leaves no product details, so a buy can only report preparing and wait.
        PurchaserManager.onDestroy();
        PurchaserManager.BuyPurchaser(activity, "diamond01");
        assertEquals(Collections.singletonList("onGoogleBillingPreparing()"), SdkHelper.calls());
        // At 11,999 ms nothing more has happened; one more millisecond brings payFail, so the wait
        // is 12,000 ms.
        idleFor(11_999);
        assertEquals(1, SdkHelper.calls().size());
        idleFor(1);
        assertEquals(Arrays.asList("onGoogleBillingPreparing()", "payFail()"), SdkHelper.calls());
    }

    @Test
    public void acceptedConsumableIsJournaledConsumedRecordedAndReplayed() throws Exception {
        store.owned.add(purchase("t1", 2, "owner-1", "diamond01"));
        PurchaserManager.recheckOrder();
        // The arguments are product, token, quantity, the permanent flag (false here) and the
        // owner.
        String paidOrder = "onGooglePaidOrder(\"diamond01\",\"t1\",2,false,\"owner-1\")";
        assertEquals(Collections.singletonList(paidOrder), SdkHelper.calls());
        // Once the game accepts, the purchase is consumed and leaves the store, and the journal
        // records it as consumed.
        assertTrue(store.owned.isEmpty());
        assertEquals("consumed", journal().getJSONObject("t1").getString("state"));
        // Entry 0 of the AppActivity log is "AppActivity started", so entry 1 is the recordPay
        // line.
        assertEquals(Collections.singletonList("recordPay: product=diamond01, order=order-t1"),
            SdkHelper.log("AppActivity").subList(1, 2));

        // The purchase is no longer owned, yet a second recheck sends the same delivery again.
        PurchaserManager.recheckOrder();
        assertEquals(Arrays.asList(paidOrder, paidOrder), SdkHelper.calls());
    }

    @Test
    public void refusedConsumableStaysOwnedAndIsRetriedThreeTimes() throws Exception {
        // onGooglePaidOrder now returns false, so the game refuses and the manager answers
        // onPurchaseDeliveryPending(false).
        SdkHelper.define("onGooglePaidOrder:false", "onPurchaseDeliveryPending");
        store.owned.add(purchase("t1", 1, "", "diamond01"));
        PurchaserManager.recheckOrder();
        assertEquals(Arrays.asList("onGooglePaidOrder(\"diamond01\",\"t1\",1,false,\"\")",
            "onPurchaseDeliveryPending(false)"), SdkHelper.calls());
        // Each retry falls due 1 s, 3 s and then 10 s after the previous attempt and adds exactly
        // one delivery call.
        for (long delay : new long[] {1000, 3000, 10000}) {
            long before = count(SdkHelper.calls(), "onGooglePaidOrder");
            idleFor(delay);
            assertEquals(before + 1, count(SdkHelper.calls(), "onGooglePaidOrder"));
        }
        idleFor(60_000);
        List<String> calls = SdkHelper.calls();
        // The first attempt plus three retries is 4; a minute more adds none, and the last call is
        // the exhausted notice, pending(true).
        assertEquals(4, count(calls, "onGooglePaidOrder"));
        assertEquals("onPurchaseDeliveryPending(true)", calls.get(calls.size() - 1));
        assertEquals(1, store.owned.size());
        // A refused consumable is neither consumed nor journaled.
        assertFalse(journal().has("t1"));
    }

    @Test
    public void exhaustedRetryNoticeIsSentOnceAndNotForAnAccountMismatch() throws Exception {
        SdkHelper.define("onGooglePaidOrder:false", "onPurchaseDeliveryPending");
        store.owned.add(purchase("t1", 1, "", "vip"));
        store.owned.add(purchase("t2", 1, "", "vip"));
        // t2 is marked as an account mismatch before the recheck, so it must not raise the
        // exhausted notice.
        PurchaserManager.markPurchaseAccountMismatch("t2");
        PurchaserManager.recheckOrder();
        idleFor(60_000);
        PurchaserManager.recheckOrder();
        idleFor(60_000);
        // Two full rechecks still yield just one exhausted notice.
        assertEquals(1, count(SdkHelper.calls(), "onPurchaseDeliveryPending(true)"));
        assertEquals(10, count(SdkHelper.calls(), "onGooglePaidOrder"));
    }

    @Test
    public void journalPruningEvictsConsumedRecordsAndKeepsDeliveredOnes() throws Exception {
        JSONObject journal = new JSONObject();
        // 255 delivered records plus one consumed record make 256 entries; the consumed t5 below
        // makes 257 before pruning.
        for (int i = 0; i < 255; i++) {
            journal.put("d" + i, new JSONObject().put("state", "delivered").put("recordedAt", 0));
        }
        journal.put("c", new JSONObject().put("state", "consumed").put("consumedAt", 2_000_000_000_000L));
        activity.getSharedPreferences("billing_delivery_v9", Context.MODE_PRIVATE).edit()
            .putString("consumable_delivery_journal_v1", journal.toString()).commit();
        PurchaserManager.onJavascriptReady();
        // The store takes this payment at the sheet instead of answering unpaid.
        store.paidAtSheet = purchase("t5", 1, "", "diamond01");
        PurchaserManager.BuyPurchaser(activity, "diamond01");
        SdkHelper.calls();
        JSONObject pruned = journal();
        // Pruning brings the count back to 256 by evicting the consumed record c, although c's
        // timestamp is later than the delivered ones' 0.
        assertEquals(256, pruned.length());
        assertFalse(pruned.has("c"));
        assertTrue(pruned.has("d0") && pruned.has("d254"));
        assertEquals("consumed", pruned.getJSONObject("t5").getString("state"));
    }

    @Test
    public void offlineStoreKeepsThePurchaseUntilTimeoutAndRetriesConnectingFiveTimes() {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A null active network makes the stub refuse to connect and answer SERVICE_UNAVAILABLE.
        connectivity.setActiveNetworkInfo(null);
        PurchaserManager.BuyPurchaser(activity, "diamond01");
        assertEquals(Collections.singletonList("onGoogleBillingPreparing()"), SdkHelper.calls());
        idleFor(12_000);
        assertEquals(Arrays.asList("onGoogleBillingPreparing()", "payFail()"), SdkHelper.calls());

        // Restarting the manager while offline schedules reconnects; within a minute there are
        // exactly five attempts.
        PurchaserManager.onCreate(activity);
        idleFor(60_000);
        assertEquals(5, count(SdkHelper.log("PurchaserManager"), "Scheduling Billing reconnect attempt"));
        connectivity.setActiveNetworkInfo(network);
        // Once the network is back, the buy prepares, connects and reaches the sheet.
        PurchaserManager.BuyPurchaser(activity, "diamond01");
        assertEquals(Arrays.asList("onGoogleBillingPreparing()", "payFail()", "onGoogleBillingPreparing()",
            "onGoogleBillingFlowStarted()", "payCancel()"), SdkHelper.calls());
    }

    @Test
    public void permanentItemIsDeliveredAcknowledgedAndRecorded() throws Exception {
        store.owned.add(purchase("t2", 1, "owner-1", "vip"));
        PurchaserManager.recheckOrder();
        // A permanent item is delivered with the flag true and is acknowledged rather than
        // consumed, so it stays owned.
        assertEquals(Collections.singletonList("onGooglePaidOrder(\"vip\",\"t2\",1,true,\"owner-1\")"),
            SdkHelper.calls());
        assertTrue(store.owned.get(0).isAcknowledged());
        assertTrue(SdkHelper.log("AppActivity").contains("recordPay: product=vip, order=order-t2"));
    }

    @Test
    public void paidSheetWithMixedProductsFailsAndTouchesNothing() throws Exception {
        PurchaserManager.onJavascriptReady();
        // A paid purchase that names two products is refused with payFail.
        store.paidAtSheet = purchase("t3", 1, "", "diamond01", "vip");
        PurchaserManager.BuyPurchaser(activity, "diamond01", "owner-1");
        assertEquals(Arrays.asList("onGoogleBillingFlowStarted()", "payFail()"), SdkHelper.calls());
        // The purchase is neither consumed nor acknowledged, and the owner passed to the sheet is
        // kept on it.
        assertEquals(1, store.owned.size());
        assertFalse(store.owned.get(0).isAcknowledged());
        assertEquals("owner-1", store.owned.get(0).getAccountIdentifiers().getObfuscatedAccountId());
    }

    @Test
    public void automaticQueriesWaitForTheGameAndStopWhenSuspended() throws Exception {
        store.owned.add(new Purchase("{\"purchaseToken\":\"t4\",\"productIds\":[\"vip\"],\"acknowledged\":true}"));
        controller.pause().resume();
        // Before the game first asks, resuming sends nothing.
        assertTrue(SdkHelper.calls().isEmpty());
        PurchaserManager.recheckOrder();
        controller.pause().resume();
        // The recheck and the next resume each report the owned item, with false for an automatic
        // restore.
        assertEquals(Arrays.asList("onGoogleRestore(\"vip\",false)", "onGoogleRestore(\"vip\",false)"),
            SdkHelper.calls());
        PurchaserManager.suspendAutoRestore();
        controller.pause().resume();
        // After suspendAutoRestore a resume adds nothing, while an explicit restore still answers,
        // with true.
        PurchaserManager.restorePurchases();
        assertEquals("onGoogleRestore(\"vip\",true)", SdkHelper.calls().get(2));
        assertEquals(3, SdkHelper.calls().size());
    }

    @Test
    public void restoreAnswersEmptyOrFailsWithoutBilling() {
        PurchaserManager.restorePurchases();
        SdkHelper.calls();
        PurchaserManager.onDestroy();
        PurchaserManager.restorePurchases();
        // With nothing owned the restore answers an empty string; with billing gone it reports
        // onGoogleRestoreFailed.
        assertEquals(Arrays.asList("onGoogleRestore(\"\",true)", "onGoogleRestoreFailed()"), SdkHelper.calls());
    }
}
