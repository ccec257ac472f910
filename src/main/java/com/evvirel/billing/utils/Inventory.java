package com.evvirel.billing.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the owned purchases (those the server accepted) and the sku
 * details the store gave.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    Inventory() {
    }

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    public List<String> getAllOwnedSkus() { return new ArrayList<>(mPurchaseMap.keySet()); }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType))
                result.add(p.getSku());
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
