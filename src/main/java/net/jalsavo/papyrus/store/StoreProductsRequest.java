/*
 * Tracks a product lookup spread over several stores: the products map keyed by identifier, plus a
 * list of identifiers still pending for each store name. A store is removed once it is done, and
 * hasRemainingStores reports whether any store entry is left.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreProductsRequest {
    private HashMap<String, StoreProduct> mProducts;
    private HashMap<String, ArrayList<String>> mStores;

    public StoreProductsRequest(HashMap<String, StoreProduct> products) {
        mProducts = products;
        mStores = new HashMap<String, ArrayList<String>>();
    }

    public HashMap<String, StoreProduct> getProducts() { return mProducts; }

    public void setIdentifiersForStore(ArrayList<String> identifiers, String store) {
        // Replaces any earlier list for the same store.
        mStores.put(store, identifiers);
    }

    public void removeIdentifierForStore(String store) {
        mStores.remove(store);
    }

    public boolean hasRemainingStores() {
        return (mStores.size() > 0);
    }

    public boolean containsIdentifierForStore(String identifier, String store) {
        ArrayList<String> identifiers = mStores.get(store);
        // An unknown store gives false rather than throwing.
        return ((identifiers != null) && identifiers.contains(identifier));
    }
}
