package com.android.billingclient.api;

/** Stand-in for Play Billing's acknowledgement parameters: the purchase token. */
public class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** newBuilder */
    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        /** setPurchaseToken */
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** build */
        public AcknowledgePurchaseParams a() {
            // Builds even with no token set, whereas Play Billing's build throws.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
