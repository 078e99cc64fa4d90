package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;

/**
 * Store facade over several catalogs. mCatalogs is guarded by this object's lock; the purchase,
 * points, subscription and event maps are each guarded by their own monitor.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {

	//@formatter:off
	private  static final String kPrefsPrefix            = "MainStore:";
	private  static final String kPrefsPrivacyNoticeKey  = kPrefsPrefix+"IgnorePrivacyNotice:%s";
	private  static final String kPrefsAutorunSnoozeKey  = kPrefsPrefix+"SnoozeAutorun:%s";
	private  static final String kPrefsNewNoticesKey     = kPrefsPrefix+"SnoozeNewNotices:%s";
	private  static final String kPrefsBGMKey            = kPrefsPrefix+"BgmDisabled:%s";
	//@formatter:on

	private String mIdentifier;
	/**
	 * When false, adult-only items show a placeholder cover unless the caller asks to ignore the
	 * restriction.
	 */
	protected boolean mAdultVerified;
	protected HashMap<String, StoreCatalog> mCatalogs;
	protected HashMap<String, PurchaseInfo> mPurchaseList;
	protected HashMap<String, PointsInfo> mPointsList;
	protected HashMap<String, SubscriptionInfo> mSubscriptionList;
	protected HashMap<String, StoreEvent> mEventRecords;
	protected NSOperationQueue mOperationQueue;
	protected StoreCache mCache;

	/**
	 * Runs on mOperationQueue. The handler is called only when an icon is finally found, so a
	 * failed lookup or download never calls it.
	 */
	public void loadAppIconForIdentifier(final String identifier, final RunBlock handler) {
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				UIImage icon = getAppIconForIdentifier(identifier);
				// A download is tried only when no catalog already has the icon; the catalogs are
				// then searched again for the downloaded file.
				if (icon == null && downloadAppIconForIdentifier(identifier)) {
					icon = getAppIconForIdentifier(identifier);
				}
				if (icon != null)
					handler.run(icon);
			}
		};
		mOperationQueue.addOperation(operation);
	}

	public UIImage getAppIconForIdentifier(String identifier) {
		synchronized (this) {
			String iconName = String.format("%s_icon.png", identifier);
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage icon = catalog.getResourceImageNamed(iconName);
				if (icon != null)
					return icon;
			}
			return null;
		}
	}

	public boolean downloadAppIconForIdentifier(String identifier) {
		if (getDefaultCatalog().getResourceLoader().downloadAppIconForIdentifier(identifier))
			return true;
		else
			return false;
	}

	/**
	 * Like loadAppIconForIdentifier, the handler runs only when a cover image is found.
	 */
	public void loadCoverImageForIdentifier(final String identifier, final boolean ignoreAdult, final RunBlock handler) {
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				UIImage cover = getCoverImageForIdentifier(identifier, ignoreAdult);
				if (cover == null && downloadCoverImageForIdentifier(identifier)) {
					cover = getCoverImageForIdentifier(identifier, ignoreAdult);
				}
				if (cover != null)
					handler.run(cover);
			}
		};
		// Items are queried first so that their cover can be resolved
		if (StoreItem.isItemIdentifier(identifier))
			queryItemForIdentifier(identifier, false, new RunBlock() {
				@Override
				public void run(Object element) {
					// The cover lookup is queued once the query finishes, whatever the query
					// passed back.
					mOperationQueue.addOperation(operation);
				}
			});
		else
			mOperationQueue.addOperation(operation);
	}

	/**
	 * Items resolve through their own cover field. Any other identifier falls back to the
	 * "<identifier>_cover.jpg" resource.
	 */
	public UIImage getCoverImageForIdentifier(String identifier, boolean ignoreAdult) {
		StoreItem item = getItemForIdentifier(identifier);
		if (item != null) {
			// Adult-only items get the placeholder unless ignoreAdult is set or adult status is
			// verified.
			if (item.adultOnly() && !ignoreAdult && !mAdultVerified) {
				return getCoverImageForAdult();
			} else {
				return getCoverImageForItem(item, "normal");
			}
		} else {
			return getCoverImageForIdentifier(identifier);
		}
	}

	public boolean downloadCoverImageForIdentifier(String identifier) {
		if (getDefaultCatalog().getResourceLoader().downloadCoverImageForIdentifier(identifier))
			return true;
		else
			return false;
	}

	public UIImage getCoverImageForIdentifier(String identifier) {
		synchronized (this) {
			String coverName = String.format("%s_cover.jpg", identifier);
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage icon = catalog.getResourceImageNamed(coverName);
				if (icon != null)
					return icon;
			}
			return null;
		}
	}

	public UIImage getCoverImageForDisplayUnit(DisplayUnit unit) {
		synchronized (this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage icon = catalog.getResourceImageNamed(unit.getCover());
				if (icon != null)
					return icon;
			}
			return null;
		}
	}

	/**
	 * The product's own cover is tried first. Only when no catalog has it is the main item's
	 * "normal" cover used.
	 */
	public UIImage getCoverImageForProduct(StoreProduct product) {
		synchronized (this) {
			// リソースからcoverを探す
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage icon = catalog.getResourceImageNamed(product.getCover());
				if (icon != null)
					return icon;
			}

			// mainItemのcoverを探す
			if (product.getMainItem() != null) {
				StoreItem item = getItemForIdentifier(product.getMainItem());
				if (item != null)
					return getCoverImageForItem(item, "normal");
			}

			return null;
		}
	}

	/**
	 * Only the "preview" style changes the image; any other style returns the plain cover. A null
	 * style throws at equals().
	 */
	public UIImage getCoverImageForItem(StoreItem item, String style) {
		synchronized (this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				UIImage icon = catalog.getResourceImageNamed(item.getCover());
				if (icon != null) {
					if (style.equals("preview")) {
						UIImage previewMask = getPreviewMask();
						// Without a mask image the preview style returns the unblended cover.
						if (previewMask != null) {
							icon = icon.getBlendedImage(previewMask);
						}
					}
					return icon;
				}
			}
			return null;
		}
	}

	public UIImage getCoverImageForAdult() {
		StoreCatalog catalog = getCatalogForIdentifier("MainApp");
		UIImage icon = catalog.getResourceImageNamed("adult_cover.jpg");
		return icon;
	}

	public UIImage getPreviewMask() {
		StoreCatalog catalog = getCatalogForIdentifier("MainApp");
		UIImage mask = catalog.getResourceImageNamed("item_preview_mask.png");
		return mask;
	}

	/**
	 * Lock order here is mPurchaseList, then this object (product lookup) and mPointsList (points
	 * check).
	 */
	public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
		synchronized (mPurchaseList) {
			StoreProduct matchedProduct = null;
			// Starts at now, so only a time-limited purchase whose expiry lies in the future can
			// match.
			Date maxExpiredDate = new Date();
			for (String productIdentifier : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(productIdentifier);
				PurchaseInfo purchase = mPurchaseList.get(productIdentifier);
				if (product != null && product.containsItem(item)) {
					// A points purchase counts only if no match is held yet and the product still
					// has points with a positive balance. A later time-limited match can still
					// replace it.
					if (purchase.usesPoints()) {
						if (matchedProduct == null && isPointsAvailableForProduct(product)) {
							matchedProduct = product;
						}
					} else if (purchase.getExpiredDate() != null && !product.isSubscription()) {
						if (!purchase.expired() && purchase.getExpiredDate().after(maxExpiredDate)) {
							maxExpiredDate = purchase.getExpiredDate();
							matchedProduct = product;
						}
					} else {
						// A subscription or a purchase without an expiry date is returned at once
						// and ends the search.
						return product;
					}
				}
			}
			return matchedProduct;
		}
	}

	public StoreProduct getProductForPointsContainsItem(StoreItem item) {
		synchronized (mPointsList) {
			for (PointsInfo points : mPointsList.values()) {
				if (points.getProduct() != null) {
					StoreProduct product = getProductForIdentifier(points.getProduct());
					if (product != null && product.containsItem(item))
						return product;
				}
			}
			return null;
		}
	}

	public boolean isPointsAvailableForProduct(StoreProduct product) {
		synchronized (mPointsList) {
			// Points identifiers are looked up in mPointsList. True as soon as one has a total
			// above zero.
			for (String identifier : NSArray.safeArray(product.getPoints())) {
				PointsInfo points = mPointsList.get(identifier);
				if (points != null && points.getTotalAmount() > 0)
					return true;
			}
			return false;
		}
	}

	public boolean itemAddableInPurchasedProducts() {
		synchronized (mPurchaseList) {
			for (String productIdentifier : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(productIdentifier);
				if (product != null && product.itemAddable())
					return true;
			}
			return false;
		}
	}

	public boolean hasSubscriptionInPurchasedProducts() {
		synchronized (mPurchaseList) {
			for (String productIdentifier : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(productIdentifier);
				if (product != null && product.isSubscription())
					return true;
			}
			return false;
		}
	}

	public ArrayList<String> getProductIdentifiersForMemberships() {
		synchronized (mSubscriptionList) {
			ArrayList<String> productIdentifiers = new ArrayList<String>();
			for (SubscriptionInfo subscription : mSubscriptionList.values()) {
				productIdentifiers.add(subscription.getIdentifier());
			}
			return productIdentifiers;
		}
	}

	/**
	 * Removes every target item that a purchased product covers, and returns true as soon as none
	 * remain. If the target has no items, the result is true when at least one purchase exists and
	 * false when there are none.
	 */
	public boolean containsItemsForProductInPurchasedProducts(StoreProduct targetProduct, boolean showPoints) {
		synchronized (mPurchaseList) {
			ArrayList<String> itemIdentifiers = new ArrayList<String>(NSArray.safeArray(targetProduct.getItems()));
			for (String productIdentifier : mPurchaseList.keySet()) {
				StoreProduct product = getProductForIdentifier(productIdentifier);
				PurchaseInfo purchase = mPurchaseList.get(productIdentifier);
				if (product != null) {
					// With showPoints false, points purchases never cover items.
					if (purchase.usesPoints()) {
						if (showPoints && isPointsAvailableForProduct(product)) {
							itemIdentifiers.removeAll(NSArray.safeArray(product.getItems()));
						}
					} else {
						// Subscriptions and purchases without an expiry date always cover their
						// items. Time-limited ones cover them only when showPoints is set and they
						// have not expired.
						if (product.isSubscription() || purchase.getExpiredDate() == null) {
							itemIdentifiers.removeAll(NSArray.safeArray(product.getItems()));
						}
						if (showPoints && !purchase.expired()) {
							itemIdentifiers.removeAll(NSArray.safeArray(product.getItems()));
						}
					}
				}
				if (itemIdentifiers.isEmpty())
					return true;
			}
			return false;
		}
	}

	/**
	 * True only when the main app's catalog has a non-empty privacy version and the stored flag is
	 * not yet set.
	 */
	public boolean shouldInformPrivacyNotice() {
		StoreCatalog mainApp = getCatalogForIdentifier("MainApp");
		String privacyVersion = mainApp.getPrivacyVersion();
		if (privacyVersion != null && privacyVersion.length() > 0) {
			SharedPreferences prefs = getUserDefaults();
			String key = prefs.getString(kPrefsPrivacyNoticeKey, privacyVersion);
			if (!prefs.getBoolean(key, false))
				return true;
		}
		return false;
	}

	public void ignorePrivacyNotice() {
		StoreCatalog mainApp = getCatalogForIdentifier("MainApp");
		String privacyVersion = mainApp.getPrivacyVersion();
		if (privacyVersion != null && privacyVersion.length() > 0) {
			SharedPreferences prefs = getUserDefaults();
			SharedPreferences.Editor editor = prefs.edit();
			String key = prefs.getString(kPrefsPrivacyNoticeKey, privacyVersion);
			editor.putBoolean(key, true);
			editor.apply();
		}
	}

	/**
	 * Autorun is offered only for catalogs that define one and have not been snoozed. The flag
	 * defaults to false.
	 */
	public boolean shouldAutorunForCatalog(StoreCatalog catalog) {
		SharedPreferences prefs = getUserDefaults();
		String key = prefs.getString(kPrefsAutorunSnoozeKey, catalog.getUniqueKey());
		return (catalog.getAutorun() != null && !prefs.getBoolean(key, false));
	}

	public void snoozeAutorunForCatalog(StoreCatalog catalog) {
		SharedPreferences prefs = getUserDefaults();
		SharedPreferences.Editor editor = prefs.edit();
		String key = prefs.getString(kPrefsAutorunSnoozeKey, catalog.getUniqueKey());
		editor.putBoolean(key, true);
		editor.apply();
	}

	/**
	 * Snoozing hides new notices even while the catalog still reports them.
	 */
	public boolean hasNewNoticesForCatalog(StoreCatalog catalog) {
		SharedPreferences prefs = getUserDefaults();
		String key = prefs.getString(kPrefsNewNoticesKey, catalog.getUniqueKey());
		return (catalog.hasNewNotices() && !prefs.getBoolean(key, false));
	}

	public void snoozeNewNoticesForCatalog(StoreCatalog catalog) {
		SharedPreferences prefs = getUserDefaults();
		SharedPreferences.Editor editor = prefs.edit();
		String key = prefs.getString(kPrefsNewNoticesKey, catalog.getUniqueKey());
		editor.putBoolean(key, true);
		editor.apply();
	}

	/**
	 * The stored flag means "disabled", so BGM plays by default when the catalog has a BGM URL.
	 */
	public boolean shouldPlayBGMForCatalog(StoreCatalog catalog) {
		SharedPreferences prefs = getUserDefaults();
		String key = prefs.getString(kPrefsBGMKey, catalog.getUniqueKey());
		return (catalog.getBgmURL() != null && !prefs.getBoolean(key, false));
	}
	
	public void setBgmDisabled(boolean disabled, StoreCatalog catalog) {
		SharedPreferences prefs = getUserDefaults();
		SharedPreferences.Editor editor = prefs.edit();
		String key = prefs.getString(kPrefsBGMKey, catalog.getUniqueKey());
		// Stores the flag as given, so passing false turns BGM back on.
		editor.putBoolean(key, disabled);
		editor.apply();
	}

	/**
	 * Each of the hasAny* checks returns false for an empty list. Identifiers missing from the map
	 * are skipped.
	 */
	public boolean hasAnyPurchasedProduct(ArrayList<String> productIdentifiers) {
		synchronized (mPurchaseList) {
			for (String productIdentifier : productIdentifiers) {
				PurchaseInfo purchase = mPurchaseList.get(productIdentifier);
				if (purchase != null && !purchase.expired())
					return true;
			}
			return false;
		}
	}

	public boolean hasAnyDoneEvent(ArrayList<String> eventIdentifiers) {
		synchronized (mEventRecords) {
			for (String eventIdentifier : eventIdentifiers) {
				if (mEventRecords.containsKey(eventIdentifier)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean hasAnyValidMembership(ArrayList<String> membershipIdentifiers) {
		synchronized (mSubscriptionList) {
			for (String membershipIdentifier : membershipIdentifiers) {
				SubscriptionInfo subscription = mSubscriptionList.get(membershipIdentifier);
				if (subscription != null && subscription.isValid())
					return true;
			}
			return false;
		}
	}

	public boolean hasAnyUsablePoints(ArrayList<String> pointIdentifiers) {
		synchronized (mPointsList) {
			for (String pointIdentifier : pointIdentifiers) {
				// Points must have a positive total. A zero or negative balance does not count.
				PointsInfo points = mPointsList.get(pointIdentifier);
				if (points != null && points.getTotalAmount() > 0)
					return true;
			}
			return false;
		}
	}

	/**
	 * Identifiers without an app ID are first qualified with this store's identifier, so the same
	 * key is used for the read and the put.
	 */
	public StoreCatalog getCatalogForIdentifier(String identifier) {
		synchronized (this) {
			if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
				identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
			StoreCatalog catalog = mCatalogs.get(identifier);
			// A catalog that is missing or has no version is replaced: a store with an identifier
			// asks the main store, and one without builds the catalog from the default store path.
			if (catalog == null || catalog.getVersion() == null) {
				if (mIdentifier != null) {
					// This store's lock is held while the main store's lookup runs, so the main
					// store's lock is taken inside it.
					MainStore mainStore = MainStore.getMainStore();
					catalog = mainStore.getCatalogForIdentifier(identifier);
					MainStore.releaseMainStore(mainStore);
				} else {
					String path = getDefaultStore();
					catalog = new StoreCatalog(identifier, path);
				}
				// The result is cached under the qualified identifier, replacing an entry that had
				// no version.
				mCatalogs.put(identifier, catalog);
			}
			return catalog;
		}
	}

	public void setCatalogForIdentifier(String identifier, StoreCatalog catalog) {
		synchronized (this) {
			if (PapyrusCatalog.getAppIDForIdentifier(identifier) == null)
				identifier = PapyrusCatalog.getIdentifierForAppID(mIdentifier, identifier);
			mCatalogs.put(identifier, catalog);
		}
	}

	public ArrayList<StoreCatalog> getCatalogsForAppIdentifier(String appIdentifier) {
		synchronized (this) {
			ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>();
			for (StoreCatalog catalog : mCatalogs.values()) {
				if (appIdentifier.equals(catalog.getAppID()))
					catalogs.add(catalog);
			}
			return catalogs;
		}
	}

	/**
	 * Related catalog names are qualified with the catalog's own app ID when it has one, before
	 * the usual lookup.
	 */
	public ArrayList<StoreCatalog> getRelatedCatalogs(StoreCatalog catalog) {
		synchronized (this) {
			ArrayList<StoreCatalog> catalogs = new ArrayList<StoreCatalog>();
			for (String relatedCatalog : NSArray.safeArray(catalog.getRelatedCatalogs())) {
				if (catalog.getAppID() != null)
					relatedCatalog = PapyrusCatalog.getIdentifierForAppID(catalog.getAppID(), relatedCatalog);
				catalogs.add(getCatalogForIdentifier(relatedCatalog));
			}
			return catalogs;
		}
	}

	/**
	 * The same lookup runs for every entity type below. The cache is asked with true first, then
	 * each catalog in map order, then the cache with false as the last resort. A catalog hit is
	 * stored in the cache with false.
	 */
	public StoreProduct getProductForIdentifier(String identifier) {
		synchronized (this) {
			StoreProduct product = mCache.getProductForIdentifier(identifier, true);
			if (product != null)
				return product;

			for (StoreCatalog catalog : mCatalogs.values()) {
				product = catalog.getProductForIdentifier(identifier);
				if (product != null) {
					mCache.cacheProduct(product, false);
					return product;
				}
			}

			return mCache.getProductForIdentifier(identifier, false);
		}
	}

	public StoreSeries getSeriesForIdentifier(String identifier) {
		synchronized (this) {
			StoreSeries series = mCache.getSeriesForIdentifier(identifier, true);
			if (series != null)
				return series;

			for (StoreCatalog catalog : mCatalogs.values()) {
				series = catalog.getSeriesForIdentifier(identifier);
				if (series != null) {
					mCache.cacheSeries(series, false);
					return series;
				}
			}

			return mCache.getSeriesForIdentifier(identifier, false);
		}
	}

	public StoreItem getItemForIdentifier(String identifier) {
		synchronized (this) {
			StoreItem item = mCache.getItemForIdentifier(identifier, true);
			if (item != null)
				return item;

			for (StoreCatalog catalog : mCatalogs.values()) {
				item = catalog.getItemForIdentifier(identifier);
				if (item != null) {
					mCache.cacheItem(item, false);
					return item;
				}
			}

			return mCache.getItemForIdentifier(identifier, false);
		}
	}

	public StoreMembership getMembershipForIdentifier(String identifier) {
		synchronized (this) {
			StoreMembership membership = mCache.getMembershipForIdentifier(identifier, true);
			if (membership != null)
				return membership;

			for (StoreCatalog catalog : mCatalogs.values()) {
				membership = catalog.getMembershipForIdentifier(identifier);
				if (membership != null) {
					mCache.cacheMembership(membership, false);
					return membership;
				}
			}

			return mCache.getMembershipForIdentifier(identifier, false);
		}
	}

	public StorePoints getPointsForIdentifier(String identifier) {
		synchronized (this) {
			StorePoints points = mCache.getPointsForIdentifier(identifier, true);
			if (points != null)
				return points;

			for (StoreCatalog catalog : mCatalogs.values()) {
				points = catalog.getPointsForIdentifier(identifier);
				if (points != null) {
					mCache.cachePoints(points, false);
					return points;
				}
			}

			return mCache.getPointsForIdentifier(identifier, false);
		}
	}

	public StoreEvent getEventForIdentifier(String identifier) {
		synchronized (this) {
			StoreEvent event = mCache.getEventForIdentifier(identifier, true);
			if (event != null)
				return event;

			for (StoreCatalog catalog : mCatalogs.values()) {
				event = catalog.getEventForIdentifier(identifier);
				if (event != null) {
					mCache.cacheEvent(event, false);
					return event;
				}
			}

			return mCache.getEventForIdentifier(identifier, false);
		}
	}

	public StoreApp getAppForIdentifier(String identifier) {
		synchronized (this) {
			StoreApp app = mCache.getAppForIdentifier(identifier, true);
			if (app != null)
				return app;

			for (StoreCatalog catalog : mCatalogs.values()) {
				app = catalog.getAppForIdentifier(identifier);
				if (app != null) {
					mCache.cacheApp(app, false);
					return app;
				}
			}

			return mCache.getAppForIdentifier(identifier, false);
		}
	}

	public StoreAd getAdForIdentifier(String identifier) {
		synchronized (this) {
			StoreAd ad = mCache.getAdForIdentifier(identifier, true);
			if (ad != null)
				return ad;

			for (StoreCatalog catalog : mCatalogs.values()) {
				ad = catalog.getAdForIdentifier(identifier);
				if (ad != null) {
					mCache.cacheAd(ad, false);
					return ad;
				}
			}

			return mCache.getAdForIdentifier(identifier, false);
		}
	}

	public StoreNotification getNotificationForIdentifier(String identifier) {
		synchronized (this) {
			StoreNotification notice = mCache.getNotificationForIdentifier(identifier, true);
			if (notice != null)
				return notice;

			for (StoreCatalog catalog : mCatalogs.values()) {
				notice = catalog.getNotificationForIdentifier(identifier);
				if (notice != null) {
					mCache.cacheNotification(notice, false);
					return notice;
				}
			}

			return mCache.getNotificationForIdentifier(identifier, false);
		}
	}

}
