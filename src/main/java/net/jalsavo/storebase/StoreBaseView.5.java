package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource,
        StoreBaseViewExport

{
    /**
     * Set when the view disappears. Delayed post actions read it to decide whether to fire.
     */
    private boolean mDisappeared;
    private Size mLoadingSize;

    /**
     * Each registry maps an identifier, absolute URL or time source to named lists of objects
     * registered under it.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;

    protected StoreBaseView.Delegate mDelegate;
    protected StoreItem mDownloadingItem;

    public void performPostActionForParams(PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        final String postAction = (String)params.valueForProperty("post-action");
        if (postAction != null) {
            HashMap<String, Object> postParamsValues = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postParamsValues);
            // The post action runs after a delay rather than at once. mDisappeared is checked when
            // the block runs, not when it is scheduled, so nothing fires if the view disappeared
            // in between.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    if (!mDisappeared) {
                        // The popup or bottom sheet is dismissed only after the post action has
                        // been dispatched. Both flags default to false, so nothing closes unless a
                        // flag is set.
                        didFireAction(postAction, dispatcher, postParams);

                        boolean closePopup = params.boolValueForProperty("close-popup", false);
                        if (closePopup) {
                            dismissPopupView();
                        }
                        boolean closeBottomSheet = params.boolValueForProperty("close-bottom-sheet", false);
                        if (closeBottomSheet) {
                            dismissBottomSheetView();
                        }
                    }
                }
            });
        }
    }

    public void performPostScriptForParams(PapyrusActionParams params) {
        String script = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action", "noop");
        // A post-script runs only when post-action is anything other than "script". Because
        // post-action defaults to "noop", a missing post-action still lets the script run.
        if (script != null && postAction.equals("script") == false) {

            String formIdentifier = params.valueForProperty("post-form");
            // When post-form is set, the form must pass validation or the script is skipped. The
            // form's data then replaces the action params as the script's input.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> paramsDict = null;
                if (formIdentifier != null) {
                    paramsDict = getFormDataForIdentifier(formIdentifier);
                } else {
                    paramsDict = params.getAllValues();
                }
                performScript(script, paramsDict, true);
            }

        }
    }

    public void sendAnalyticsEventForParams(PapyrusActionParams params) {
        HashMap<String, Object> eventValues = params.paramsForProperty("analytics-event");
        // An empty analytics-event dictionary sends nothing. Missing category, action, label or
        // value entries are passed through as whatever NSDictionary returns for absent keys.
        if (eventValues.size() > 0) {
            MainAnalytics mainAnalytics = getMainAnalytics();
            String category = NSDictionary.getStringForKey(eventValues, "category");
            String action = NSDictionary.getStringForKey(eventValues, "action");
            String label = NSDictionary.getStringForKey(eventValues, "label");
            Number value = NSDictionary.getNumberForKey(eventValues, "value");
            mainAnalytics.sendEventForCategory(category, action, label, value);
        }
    }

    // public

    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        // When a delegate is set it answers every store query, and the main store is used only
        // without one.
        if (mDelegate != null) {
            return mDelegate.storeViewGetPurchasedProductContainsItem(this, item);
        } else {
            return getMainStore().getPurchasedProductContainsItem(item);
        }
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean validSubscription) {
        if (mDelegate != null) {
            return mDelegate.storeViewContainsItemsForProductInPurchasedProducts(this, product, validSubscription);
        } else {
            return getMainStore().containsItemsForProductInPurchasedProducts(product, validSubscription);
        }
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean validSubscription) {
        if (mDelegate != null) {
            return mDelegate.storeViewContainsItemInPurchasedProducts(this, item, validSubscription);
        } else {
            return getMainStore().containsItemInPurchasedProducts(item, validSubscription);
        }
    }

    public boolean isProductPurchased(StoreProduct product) {
        if (mDelegate != null) {
            return mDelegate.storeViewIsProductPurchased(this, product);
        } else {
            return getMainStore().isProductPurchased(product);
        }
    }

    public void updateCatalogView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToUpdateCatalogView(this);
        }
    }

    /**
     * Without a delegate, requests like this one are silently ignored.
     */
    public void dismissPopupView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToDismissPopupView(this);
        }
    }

    public void dismissBottomSheetView() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToDismissBottomSheetView(this);
        }
    }

    /**
     * Returns null when no delegate is set.
     */
    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        if (mDelegate != null) {
            return mDelegate.storeViewGetMediaRelayServerForBasePath(this, basePath);
        } else {
            return null;
        }
    }

    public Number getSoundWithURL(Uri url) {
        if (mDelegate != null) {
            return mDelegate.storeViewGetSoundWithURL(this, url);
        } else {
            return null;
        }
    }

    public void playSound(Number soundID) {
        if (mDelegate != null) {
            mDelegate.storeViewPlaySound(this, soundID);
        }
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    public void unfreeze() {
        if (mDelegate != null) {
            mDelegate.storeViewDidRequestToRequestToUnfreeze(this);
        }
    }

    public void addOperation(Runnable runnable) {
        if (mDelegate != null) {
            mDelegate.storeViewAddOperation(this, runnable);
        }
    }

    /**
     * Iterates over a copy so that removing handled directions from the caller's list cannot break
     * the loop. The caller's list is changed in place and keeps only the directions no handler
     * accepted. It returns true only when every direction was handled, which includes an empty
     * list. remove(Object) drops one equal entry per pass, so duplicate directions are each
     * handled and removed in turn.
     */
    public boolean handleDirections(ArrayList<BKGeometry.BKDirection> directions) {
        for (BKGeometry.BKDirection direction : new ArrayList<BKGeometry.BKDirection>(directions)) {
            if (handleDirection(direction)) {
                directions.remove(direction);
            }
        }
        return directions.isEmpty();
    }

    // private

    private boolean isLoadingSizeChanged() {
        // Each dimension has a tolerance of 1.0. For example, a loading width of 320 against a
        // current width of 320.8 is unchanged, but 322 counts as changed. mLoadingSize must be set
        // before this is called.
        Size size = getBounds().size();
        if (Math.abs(size.width - mLoadingSize.width) > 1.0f) {
            return true;
        }
        if (Math.abs(size.height - mLoadingSize.height) > 1.0f) {
            return true;
        }
        return false;
    }

    // views dict

    private void setObjectForKeyWithProductIdentifier(Object object, String key, String identifier) {
        // Two-level registry: identifier, then key, then a list of objects. Inner maps and lists
        // are created on first use. Objects are appended, never replaced, so registering the same
        // object twice stores it twice.
        HashMap<String, ArrayList<Object>> objectsDict = mProductsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mProductsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    /**
     * Returns null, not an empty list, when nothing is registered for the identifier or the key.
     */
    private ArrayList<Object> getObjectForKeyWithProductIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mProductsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithItemIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> objectsDict = mItemsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mItemsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithItemIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mItemsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithFilename(Object object, String key, String filename, String identifier) {
        // The composite key joins identifier and filename with a colon, so identifier "b1" and
        // file "x.png" give "b1:x.png". A null identifier is formatted as the text "null".
        String itemFilename = String.format("%s:%s", identifier, filename);

        HashMap<String, ArrayList<Object>> objectsDict = mFilesDict.get(itemFilename);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mFilesDict.put(itemFilename, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithFilename(String key, String filename, String identifier) {
        String itemFilename = String.format("%s:%s", identifier, filename);

        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mFilesDict.get(itemFilename);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithMembershipIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> objectsDict = mMembershipsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mMembershipsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithMembershipIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mMembershipsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithPointsIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> objectsDict = mPointsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mPointsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithPointsIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mPointsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithCatalogIdentifier(Object object, String key, String identifier) {
        HashMap<String, ArrayList<Object>> objectsDict = mCatalogsDict.get(identifier);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mCatalogsDict.put(identifier, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithCatalogIdentifier(String key, String identifier) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mCatalogsDict.get(identifier);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithURL(Object object, String key, Uri url) {
        // Keyed by the absolute string, so distinct Uri instances with the same absolute form
        // share one entry.
        HashMap<String, ArrayList<Object>> objectsDict = mURLsDict.get(NSURL.getAbsoluteString(url));
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mURLsDict.put(NSURL.getAbsoluteString(url), objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithURL(String key, Uri url) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mURLsDict.get(NSURL.getAbsoluteString(url));
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    private void setObjectForKeyWithTimeSource(Object object, String key, String timeSource) {
        HashMap<String, ArrayList<Object>> objectsDict = mTimesDict.get(timeSource);
        if (objectsDict == null) {
            objectsDict = new HashMap<String, ArrayList<Object>>();
            mTimesDict.put(timeSource, objectsDict);
        }
        ArrayList<Object> objects = objectsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<Object>();
            objectsDict.put(key, objects);
        }
        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithTimeSource(String key, String timeSource) {
        ArrayList<Object> objects = null;
        HashMap<String, ArrayList<Object>> objectsDict = mTimesDict.get(timeSource);
        if (objectsDict != null) {
            objects = objectsDict.get(key);
        }
        return objects;
    }

    // item

    private void updateExpiredViewForProduct(PapyrusObjectView view, StoreProduct product) {
        // By default the view is visible only after the expiry date has passed. A product without
        // an expiry date is treated as not expired. inverts-value swaps both cases.
        Date expiredDate = getExpiredDateForProduct(product);
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (expiredDate != null) {
            Date dateNow = new Date();
            if (dateNow.after(expiredDate)) {
                view.setHidden(invertsValue);
            } else {
                view.setHidden(!invertsValue);
            }
        } else {
            view.setHidden(!invertsValue);
        }
    }

    /**
     * By default the view is visible only when subscription info with an expiry date exists and is
     * no longer valid. A missing subscription or expiry date counts as not expired.
     */
    private void updateExpiredViewForMembership(PapyrusObjectView view, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (subscriptionInfo == null || subscriptionInfo.getExpiredDate() == null) {
            view.setHidden(!invertsValue);
        } else {
            if (subscriptionInfo.isValid()) {
                view.setHidden(!invertsValue);
            } else {
                view.setHidden(invertsValue);
            }
        }
    }

    /**
     * By default the view is visible only when reading is done. A MyBooksItem must exist for the
     * item's identifier.
     */
    private void updateReadingDoneViewForItem(PapyrusObjectView view, StoreItem item) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = view.boolValueForProperty("inverts-value", false);
        if (myBooksItem.isReadingDone()) {
            view.setHidden(invertsValue);
        } else {
            view.setHidden(!invertsValue);
        }
    }

    private void updatePurchaseButtonForProduct(final PapyrusButton purchaseButton, StoreProduct product) {
        // A reward product attached to the button replaces the given product for every ownership
        // check below. The original product is still used for the consumable test at the second
        // check.
        StoreProduct rewardProduct = getRewardProductForObjectView(purchaseButton);
        if (rewardProduct == null) {
            rewardProduct = product;
        }
        // allows-expiry defaults to true. It is passed as validSubscription when checking whether
        // the reward's items are already owned.
        boolean allowsExpiry = purchaseButton.boolValueForProperty("allows-expiry", true);

        // the product counts as owned if its items are purchased or, for a consumable offer, the reward itself is
        boolean shouldFetchPricingProduct = true;
        if (!rewardProduct.consumable()) {
            boolean containsItemsForProduct = containsItemsForProductInPurchasedProducts(rewardProduct, allowsExpiry);
            if (containsItemsForProduct) {
                shouldFetchPricingProduct = false;
            }
        }
        // For a consumable product whose reward is not consumable, a direct purchase of the reward
        // also counts as owning it.
        if (!rewardProduct.consumable() && product.consumable()) {
            boolean isProductPurchased = isProductPurchased(rewardProduct);
            if (isProductPurchased) {
                shouldFetchPricingProduct = false;
            }
        }
        // Owned path: the button shows open, download or ownership state instead of a price.
        if (shouldFetchPricingProduct == false) {
            String mainItemIdentifier = (String)purchaseButton.valueForProperty("item", null);
            // The reward product's main item takes precedence over the button's own item property.
            if (rewardProduct.hasMainItem()) {
                mainItemIdentifier = rewardProduct.getMainItem();
            }

            if (mainItemIdentifier != null) {
                MainStore mainStore = getMainStore();
                // The query callback may arrive on another thread, so the button state is applied
                // on the main thread. The button is updated asynchronously, after this method has
                // returned.
                mainStore.queryItemForIdentifier(mainItemIdentifier, false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        final StoreItem mainItem = (StoreItem)param;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks are ordered by priority: open, then downloading, then
                                // queued, then download. An item that can be opened never shows
                                // the downloading state even if a download is running.
                                if (getPurchasedProductContainsItem(mainItem).instantItem() || canOpenItem(mainItem)) {
                                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_open, "열기"));
                                    purchaseButton.setSelected(false);
                                    purchaseButton.setEnabled(true);
                                } else if (isDownloadingItem(mainItem)) {
                                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                                    purchaseButton.setSelected(true);
                                    // While downloading, the button stays enabled unless it is
                                    // configured to disable when selected.
                                    purchaseButton.setEnabled(!disableWhenSelectedForButton(purchaseButton));

                                    setDownloadingViewForItem(purchaseButton, mainItem);
                                    updateDownloadingButtonForItem(purchaseButton, mainItem);

                                    // Remembers the most recent item seen downloading. The update
                                    // and download buttons write this field as well, so the last
                                    // caller wins.
                                    mDownloadingItem = mainItem;
                                } else if (containsItemInDownloadQueue(mainItem)) {
                                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                                    purchaseButton.setSelected(true);
                                    purchaseButton.setEnabled(!disableWhenSelectedForButton(purchaseButton));
                                } else {
                                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_download, "다운로드"));
                                    purchaseButton.setSelected(false);
                                    purchaseButton.setEnabled(true);
                                }

                            }
                        });
                    }
                });
            } else {
                // Without a main item, an instant item or one in the normal bookcase counts as
                // held. It shows label_purchase_done if purchased (expiry ignored), otherwise
                // label_rentaling. Either way the button is disabled.
                if (rewardProduct.instantItem() || containsItemsForProductInBookcase(rewardProduct, "normal")) {
                    if (containsItemsForProductInPurchasedProducts(rewardProduct, false)) {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setSelected(false);
                        purchaseButton.setEnabled(false);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_rentaling, "대여 중"));
                        purchaseButton.setSelected(false);
                        purchaseButton.setEnabled(false);
                    }
                } else {
                    // Owned but not held locally: the button offers a restore and stays enabled.
                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_restore, "복원"));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(true);
                }
            }
            // The activity indicator stops right away on the owned path, even though the main-item
            // branch sets its label later.
            purchaseButton.stopActivityIndicator();
        } else {
            // If there is no pricing product, or it cannot be purchased, the button is left
            // unchanged, activity indicator included.
            PricingProduct pricingProduct = getPricingProductForObjectView(purchaseButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                // An explicit label property overrides the default price text.
                String label = (String)purchaseButton.valueForProperty("label", null);
                if (label == null) {
                    label = pricingProduct.getDefaultPrice();
                }
                purchaseButton.setLabel(label);
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
                purchaseButton.stopActivityIndicator();
            }
        }
    }

    private void updatePreviewButtonForProduct(PapyrusButton previewButton, StoreProduct product) {
        // Preview is disabled once the product's items are owned under a valid subscription.
        boolean containsItemsForProduct = containsItemsForProductInPurchasedProducts(product, true);
        if (containsItemsForProduct) {
            previewButton.setEnabled(false);
        } else {
            previewButton.setEnabled(true);
        }
    }

    /**
     * Enabled when any purchased product contains the item.
     */
    private void updateOpenButtonForItem(PapyrusButton openButton, StoreItem item) {
        StoreProduct purchasedProduct = getPurchasedProductContainsItem(item);
        if (purchasedProduct != null) {
            openButton.setEnabled(true);
        } else {
            openButton.setEnabled(false);
        }
    }

    /**
     * Hidden when the item cannot be updated. While downloading or queued, visibility follows the
     * button's hide-when-selected setting. Otherwise the configured label is restored.
     */
    private void updateUpdateButtonForItem(PapyrusButton updateButton, StoreItem item) {
        if (!canUpdateItem(item)) {
            updateButton.setSelected(false);
            updateButton.setHidden(true);
        } else {
            if (isDownloadingItem(item)) {
                updateButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                updateButton.setSelected(true);
                updateButton.setHidden(hidesWhenSelectedForButton(updateButton));

                setDownloadingViewForItem(updateButton, item);
                updateDownloadingButtonForItem(updateButton, item);

                mDownloadingItem = item;
            } else if (containsItemInDownloadQueue(item)) {
                updateButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                updateButton.setSelected(true);
                updateButton.setHidden(hidesWhenSelectedForButton(updateButton));
            } else {
                updateButton.setLabel((String)updateButton.valueForProperty("label", null));
                updateButton.setSelected(false);
                updateButton.setHidden(false);
            }
        }
    }

    /**
     * Hidden once the item can be opened. Otherwise the button behaves like the update button:
     * downloading, queued or idle.
     */
    private void updateDownloadButtonForItem(PapyrusButton downloadButton, StoreItem item) {
        if (canOpenItem(item)) {
            downloadButton.setSelected(false);
            downloadButton.setHidden(true);
        } else {
            if (isDownloadingItem(item)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(hidesWhenSelectedForButton(downloadButton));

                setDownloadingViewForItem(downloadButton, item);
                updateDownloadingButtonForItem(downloadButton, item);

                mDownloadingItem = item;
            } else if (containsItemInDownloadQueue(item)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(hidesWhenSelectedForButton(downloadButton));
            } else {
                downloadButton.setLabel((String)downloadButton.valueForProperty("label", null));
                downloadButton.setSelected(false);
                downloadButton.setHidden(false);
            }
        }
    }

}
