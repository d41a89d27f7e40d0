package com.raltetra.bible.util;

import billing.Billing;

/**
 * Whether the user bought the removal of ads, as the store's billing service reports it.
 */
public class AdPurchaseState {
    /** The store's product id of the ad-free purchase. */
    public static final String AD_FREE_PRODUCT = "remove_ads";
    private static final AdPurchaseState instance = new AdPurchaseState();

    public static AdPurchaseState getInstance() {
        return instance;
    }

    /**
     * Not cached here: each call asks billing, so the answer follows billing at once.
     */
    public boolean isAdFree() {
        return Billing.isPurchased(AD_FREE_PRODUCT);
    }
}
