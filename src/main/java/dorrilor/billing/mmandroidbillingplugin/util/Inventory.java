/*
 * Keeps product details and purchases in two maps keyed by SKU. The getters either look up one
 * entry or copy the map's values into a list.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The product details and the owned, verified purchases that an inventory query found.
 */
public class Inventory {
    /**
     * Package-private, so only classes in this package can fill the maps. LinkedHashMap keeps
     * insertion order, and the list getters return entries in that order.
     */
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Builds a new list on each call, so changing the list leaves the map untouched.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }
}
