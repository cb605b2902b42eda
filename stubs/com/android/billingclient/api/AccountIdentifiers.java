package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's account identifiers of a purchase (see BillingClient).
 */
public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
