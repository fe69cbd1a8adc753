package com.tortara.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the purchases the user owns, by sku. Only purchases whose signature
 * verified are put here.
 */
public class Inventory
{
    Map<java.lang.String, Purchase> mPurchaseMap = new HashMap<java.lang.String, Purchase>();

    Inventory() {
    }

    /**
     * The owned purchase of this sku, or null when the user owns none.
     */
    public Purchase getPurchase(java.lang.String sku) { return this.mPurchaseMap.get(sku); }

    /**
     * A new list each call, so changing it does not change the inventory.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(this.mPurchaseMap.values()); }

    /**
     * Keyed by sku, so a second purchase of the same sku replaces the first.
     */
    void addPurchase(Purchase p) { this.mPurchaseMap.put(p.getSku(), p); }
}
