package com.android.billingclient.api;

/** Stand-in for Play Billing's result: a response code from BillingClient.BillingResponseCode. */
public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** getResponseCode */
    public int a() {
        return responseCode;
    }
}
