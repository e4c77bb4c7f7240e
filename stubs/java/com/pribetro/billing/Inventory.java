/*
 * Stand-in for the in-app billing helper's inventory, which no registry serves (Google Play billing
 * can't be had here). See IabHelper: the stand-in answers unpaid, so the inventory holds no purchase.
 */
package com.pribetro.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** @return the purchase of the item, null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
