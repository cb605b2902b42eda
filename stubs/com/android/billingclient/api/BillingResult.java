/*
 * Code and message of a call; sub-response code always 0.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's result of a call (see BillingClient).
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getOnPurchasesUpdatedSubResponseCode() {
        return 0;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
