/*
 * Represents one store product: its identifier, the stores it is sold in, a free-of-charge flag,
 * its item identifiers and a data dictionary. Most getters read string keys from that dictionary
 * through NSDictionary and fall back to defaults when a key is missing. A second map holds one
 * PaymentProduct per store name. The shared instance from PaymentProduct.getInvalidProduct() marks
 * a store as filled in but not purchasable, and needsUpdatingForPayment compares this map against
 * the store list.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.payment.PaymentProduct;

public class StoreProduct {
    private String mIdentifier;
    private ArrayList<String> mStores;
    private boolean mFreeOfCharge;
    private ArrayList<String> mItems;
    private HashMap<String, Object> mDataDict;

    /**
     * Keyed by store name; filled through setPaymentProduct and emptied by clearPaymentProducts.
     */
    protected HashMap<String, PaymentProduct> mPaymentProducts;

    public StoreProduct(String identifier, ArrayList<String> stores, boolean freeOfCharge, ArrayList<String> items, HashMap<String, Object> dataDict) {
        mIdentifier = identifier;
        mStores = stores;
        mFreeOfCharge = freeOfCharge;
        mItems = items;
        mDataDict = dataDict;

        mPaymentProducts = new HashMap<String, PaymentProduct>();
    }

    public String getIdentifier() { return mIdentifier; }
    public ArrayList<String> getStores() { return mStores; }
    public boolean isFreeOfCharge() { return mFreeOfCharge; }
    public ArrayList<String> getItems() { return mItems; }
    public String getType() {
        String type = NSDictionary.getStringForKey(mDataDict, "type");
        // A missing "type" key reads as "normal", so this never returns null.
        return ((type != null) ? type : "normal");
    }
    public String getTitle() {
        String title = NSDictionary.getStringForKey(mDataDict, "title");
        if (title != null) {
            return title;
        }
        // Used only when the dictionary has no title. HashMap iteration order is unspecified, so
        // with several stores the title picked is not fixed.
        for (PaymentProduct paymentProduct : mPaymentProducts.values()) {
            if (paymentProduct.getTitle() != null) {
                return paymentProduct.getTitle();
            }
        }
        return null;
    }
    public HashMap<String, Object> getDataDict() { return mDataDict; }
    public String getCover() {
        String cover = NSDictionary.getStringForKey(mDataDict, "cover");
        // Default name built from the identifier, e.g. identifier "book1" gives "book1_cover.jpg".
        return (cover != null) ? cover : String.format("%s_cover.jpg", mIdentifier);
    }
    public String getPricingProduct() { return NSDictionary.getStringForKey(mDataDict, "pricing-product"); }
    public String getRegularPrice() { return NSDictionary.getDigitsForKey(mDataDict, "regular-price"); }
    public String getSalePrice() { return NSDictionary.getDigitsForKey(mDataDict, "price"); }
    public String getPointsType() { return NSDictionary.getStringForKey(mDataDict, "points-type"); }
    public ArrayList<String> getPoints() { return NSDictionary.getArrayForKey(mDataDict, "points"); }
    public ArrayList<String> getRequiredProducts() { return NSDictionary.getArrayForKey(mDataDict, "required-products"); }
    public ArrayList<String> getRequiredEvents() { return NSDictionary.getArrayForKey(mDataDict, "required-events"); }
    public ArrayList<String> getRequiredMemberships() { return NSDictionary.getArrayForKey(mDataDict, "required-memberships"); }
    public ArrayList<String> getRequiredPoints() { return NSDictionary.getArrayForKey(mDataDict, "required-points"); }

    /**
     * Each yes/no flag below is true only for the exact, case-sensitive value "yes"; a missing key
     * or any other value gives false.
     */
    public boolean consumable() {
        String consumable = NSDictionary.getStringForKey(mDataDict, "consumable");
        return ((consumable != null) && consumable.equals("yes"));
    }

    public boolean itemAddable() {
        String itemAddable = NSDictionary.getStringForKey(mDataDict, "item-addable");
        return ((itemAddable != null) && itemAddable.equals("yes"));
    }

    public boolean instantItem() {
        String instantItem = NSDictionary.getStringForKey(mDataDict, "instant-item");
        return ((instantItem != null) && instantItem.equals("yes"));
    }

    public boolean instantPreview() {
        String instantPreview = NSDictionary.getStringForKey(mDataDict, "instant-preview");
        return ((instantPreview != null) && instantPreview.equals("yes"));
    }

    public boolean adultOnly() {
        String adultOnly = NSDictionary.getStringForKey(mDataDict, "adult-only");
        return ((adultOnly != null) && adultOnly.equals("yes"));
    }

    public boolean isSubscription() {
        String type = getType();
        return ((type != null) && type.equals("subscription"));
    }

    public boolean usesPoints() {
        String pointsType = getPointsType();
        // A missing "points-type" or the value "normal" both count as not using points.
        return ((pointsType != null) && !pointsType.equals("normal"));
    }

    public boolean promptsPurchase() {
        String promptsPurchase = NSDictionary.getStringForKey(mDataDict, "prompts-purchase");
        // An explicit "no" or "yes" wins; with neither, free products do not prompt and paid ones
        // do.
        if ((promptsPurchase != null) && promptsPurchase.equals("no")) {
            return false;
        }
        if ((promptsPurchase != null) && promptsPurchase.equals("yes")) {
            return true;
        }
        if (isFreeOfCharge()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean needsApproval() {
        String needsApproval = NSDictionary.getStringForKey(mDataDict, "needs-approval");
        return ((needsApproval != null) && needsApproval.equals("yes"));
    }

    /**
     * Copies every field except the identifier and the payment products, which stay as they were.
     * The lists and dictionary are assigned by reference, so both objects then share them.
     */
    public void updateWithProduct(StoreProduct product) {
        mStores = product.getStores();
        mFreeOfCharge = product.isFreeOfCharge();
        mItems = product.getItems();
        mDataDict = product.getDataDict();
    }

    public void setItems(ArrayList<String> items) {
        // Works on a copy so the map previously held, which may be shared through
        // updateWithProduct, is not changed; passing null removes the "items" key entirely.
        HashMap<String, Object> dataDict = new HashMap<String, Object>(mDataDict);
        dataDict.remove("items");
        if (items != null) {
            dataDict.put("items", items);
        }

        mItems = items;
        mDataDict = dataDict;
    }

    public boolean containsItem(StoreItem item) {
        return ((mItems != null) && mItems.contains(item.getIdentifier()));
    }

    public String getDefaultStore() {
        // Throws IndexOutOfBoundsException when the store list is empty.
        return mStores.get(0);
    }

    public boolean hasMainItem() {
        String mainItem = NSDictionary.getStringForKey(mDataDict, "main-item");
        // An empty "main-item" string counts as absent here. getMainItem returns such a value as
        // it is and skips the subscription check.
        if ((mainItem != null) && (mainItem.length() > 0)) {
            return true;
        }
        if (isSubscription()) {
            return false;
        }
        // Without an explicit main item, a non-subscription product has one only when it holds
        // exactly one item.
        return ((mItems != null) && (mItems.size() == 1));
    }

    public String getMainItem() {
        String mainItem = NSDictionary.getStringForKey(mDataDict, "main-item");
        if (mainItem == null) {
            mainItem = ((mItems != null) && (mItems.size() == 1)) ? mItems.get(0) : null;
        }
        return mainItem;
    }

    public void setPaymentProduct(PaymentProduct paymentProduct, String store) {
        mPaymentProducts.put(store, paymentProduct);
        // The invalid-product instance is stored so the store counts as handled, but it is never
        // given an owner.
        if (paymentProduct != PaymentProduct.getInvalidProduct()) {
            paymentProduct.setOwner(this);
        }
    }

    public PaymentProduct getPaymentProductForStore(String store) {
        return mPaymentProducts.get(store);
    }

    public void clearPaymentProducts() {
        mPaymentProducts.clear();
    }

    public boolean canPurchaseInStore(String store) {
        PaymentProduct paymentProduct = mPaymentProducts.get(store);
        return ((paymentProduct != null) && (paymentProduct != PaymentProduct.getInvalidProduct()));
    }

    public String getPriceForStore(String store, StorePoints points) {
        PaymentProduct paymentProduct = mPaymentProducts.get(store);
        // Both a missing entry and the invalid product give no price.
        if ((paymentProduct == null) || (paymentProduct == PaymentProduct.getInvalidProduct())) {
            return null;
        }
        if (points != null) {
            return paymentProduct.getPriceForPoints(points.getIdentifier());
        }
        else {
            return paymentProduct.getPriceForPoints(null);
        }
    }

    public float getRawPriceForStore(String store, StorePoints points) {
        PaymentProduct paymentProduct = mPaymentProducts.get(store);
        if ((paymentProduct == null) || (paymentProduct == PaymentProduct.getInvalidProduct())) {
            // Missing or invalid payment products give 0, which cannot be told apart from a real
            // zero price.
            return (float)0.0;
        }
        if (points != null) {
            return paymentProduct.getRawPriceForPoints(points.getIdentifier());
        }
        else {
            return paymentProduct.getRawPriceForPoints(null);
        }
    }

    public boolean isRenewableForStore(String store) {
        PaymentProduct paymentProduct = mPaymentProducts.get(store);
        // Any stored entry, including the invalid product, is asked whether it renews.
        if (paymentProduct != null) {
            return paymentProduct.renewable();
        }
        return false;
    }

    public boolean needsUpdatingForPayment() {
        // A count check only, e.g. two stores but one payment product gives true; the invalid
        // instance in any store also forces an update.
        if (mStores.size() != mPaymentProducts.size()) {
            return true;
        }
        for (PaymentProduct paymentProduct : mPaymentProducts.values()) {
            if (paymentProduct == PaymentProduct.getInvalidProduct()) {
                return true;
            }
        }
        return false;
    }
}
