package com.android.billingclient.api;

/** Stand-in for Play Billing's listener of that name. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
