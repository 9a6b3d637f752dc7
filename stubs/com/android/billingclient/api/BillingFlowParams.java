package com.android.billingclient.api;

/** Stand-in for Play Billing's purchase flow parameters. */
public class BillingFlowParams {
    /** newBuilder */
    public static Builder e() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        /** build */
        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }
}
