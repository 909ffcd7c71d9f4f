/*
 * Holds query results in two maps keyed by product id; lookups return null for unknown ids, and
 * adding an entry replaces any earlier one with that id.
 */
package com.pridaria.pirates.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: product listings and owned purchases, by product id.
 */
public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
