package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's product details query. */
public class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    /** newBuilder */
    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> skus;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /**
         * Ignores the type, which Play Billing's params keep alongside the product ids.
         */
        public Builder setType(String type) {
            return this;
        }

        /** build */
        public SkuDetailsParams a() {
            return new SkuDetailsParams(skus);
        }
    }
}
