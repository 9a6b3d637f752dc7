package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's purchase record. */
public class Purchase {
    private final String sku;
    private final int state;
    private final String token;
    boolean acknowledged;

    /**
     * Takes its fields directly, whereas Play Billing's Purchase parses them from the purchase
     * JSON and signature.
     */
    public Purchase(String sku, int state, String token, boolean acknowledged) {
        this.sku = sku;
        this.state = state;
        this.token = token;
        this.acknowledged = acknowledged;
    }

    /** getPurchaseState */
    public int b() {
        return state;
    }

    /** getPurchaseToken */
    public String c() {
        return token;
    }

    /** getSku */
    public String e() {
        return sku;
    }

    /** isAcknowledged */
    public boolean f() {
        return acknowledged;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** getPurchasesList */
        public List<Purchase> a() {
            return purchases;
        }
    }
}
