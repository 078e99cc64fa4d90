package net.jalsavo.papyrus.store;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIDevice;

/*
 * The store's purchase, subscription, points and download helpers,
 * plus the device list and purchase list persistence routines.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
	protected HashMap<String, StoreCatalog> mCatalogs;
	protected HashMap<String, PurchaseInfo> mPurchaseList;
	protected HashMap<String, SubscriptionInfo> mSubscriptionList;
	protected HashMap<String, PointsInfo> mPointsList;

	protected HashMap<String, StoreProduct> mUpdatingProducts;
	protected ArrayList<String> mProductsToUpdate;
	
	protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
	protected HashMap<String, PointsInfo> mPointsCache;
	
	protected ArrayList<String> mDeviceList;
	
	protected StoreDataHandler mDataHandlers;
	protected NSOperationQueue mOperationQueue;
	
	protected StoreAgent mAgent;
	protected StoreCache mCache;
	
	private String mBasePath;
	private String mIdentifier;

	public void inquireMembershipForIdentifier(final String identifier, final RunBlock handler) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The check must come before the handler is registered. Only the first caller for
				// an identifier starts an inquiry, and later callers just queue their handler for
				// the same reply.
				boolean needsInquiry = ! mDataHandlers.hasSubscriptionInfoHandlersForIdentifier(identifier);
				mDataHandlers.setSubscriptionInfoHandler(handler, identifier);
				
				if (needsInquiry) {
					mAgent.inquireMembershipForIdentifier(identifier);
				}
			}
		};
		
		mOperationQueue.addOperation(runnable);
	}

	public void inquirePointsForIdentifier(final String identifier, final RunBlock handler) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The check must come before the handler is registered. Only the first caller for
				// an identifier starts an inquiry, and later callers just queue their handler for
				// the same reply.
				boolean needsInquiry = ! mDataHandlers.hasPointsInfoHandlersForIdentifier(identifier);
				mDataHandlers.setPointsInfoHandler(handler, identifier);
				
				if (needsInquiry) {
					mAgent.inquirePointsForIdentifier(identifier);
				}
			}
		};
		
		mOperationQueue.addOperation(runnable);
	}
	
	public void cacheProduct(StoreProduct product) {
		mCache.cacheProduct(product, true);
	}
	
	public void cacheSeries(StoreSeries series) {
		mCache.cacheSeries(series, true);
	}
	
	public void cacheItem(StoreItem item) {
		mCache.cacheItem(item, true);
	}
	
	public void cacheMembership(StoreMembership membership) {
		mCache.cacheMembership(membership, true);
	}
	
	public void cachePoints(StorePoints points) {
		mCache.cachePoints(points, true);
	}
	
	public void cacheEvent(StoreEvent event) {
		mCache.cacheEvent(event, true);
	}
	
	public void discardAllCache() {
		synchronized(this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				catalog.discardCache();
			}
			
			mCache.discardAllCache();
		}
	}
	
	public void clearAllCache() {
		synchronized(this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				catalog.clearCaches();
			}
			
			mCache.clearAllCache();
		}
	}
	
	public void resetAllStateParams() {
		synchronized(this) {
			for (StoreCatalog catalog : mCatalogs.values()) {
				catalog.resetAllStateParams();
			}
		}
	}
	
	public PricingProduct getPricingProductForQualifiedIdentifier(String qualifiedIdentifier) {
		StoreProduct product;
		// A qualified identifier has the form "product@store". For example, "book1@storeA" looks
		// up "book1" and prices it in "storeA". With no "@", or with more than one, the whole
		// string is used as the identifier and the product's default store is used.
		String[] parts = qualifiedIdentifier.split("@");
		
		String identifier = parts.length == 2 ? parts[0] : qualifiedIdentifier;
		
		if ((product = getProductForIdentifier(identifier)) != null) {
			String store = product.getDefaultStore();
			return getPricingProductForProduct(product, parts.length == 2 ? parts[1] : store);
		}
				
		return null;
	}
	
	public PricingProduct getPricingProductForProduct(StoreProduct product, String store) {
		return new PricingProduct(product, store);
	}
	
	public PricingProduct getDefaultPricingProductForProduct(StoreProduct product) {
		// Products that name a pricing product are priced as that product, using its own default
		// store.
		if (product.getPricingProduct() != null) {
			product = getProductForIdentifier(product.getPricingProduct());
		}
		
		return getPricingProductForProduct(product, product.getDefaultStore());
	}

	public PurchaseInfo getPurchaseInfoForProduct(StoreProduct product) {
		synchronized(mPurchaseList) {
			return mPurchaseList.get(product.getIdentifier());
		}
	}
	
	public void setPurchaseInfoForProduct(PurchaseInfo info, StoreProduct product) {
		synchronized(mPurchaseList) {
			mPurchaseList.put(product.getIdentifier(), info);
			savePurchaseList();
		}
	}

	public void removePurchaseInfoForProducts(ArrayList<StoreProduct> products) {
		synchronized(mPurchaseList) {
			for (StoreProduct product : products) {
				mPurchaseList.remove(product.getIdentifier());
			}			
			savePurchaseList();
		}
	}

	public void removePurchaseInfoForProduct(StoreProduct product) {
		synchronized(mPurchaseList) {
			mPurchaseList.remove(product.getIdentifier());
			savePurchaseList();
		}
	}
	
	public void removeAllPurchaseInfos() {
		synchronized(mPurchaseList) {
			mPurchaseList.clear();
			savePurchaseList();
		}
	}
	
	public SubscriptionInfo getSubscriptionInfoForMembership(StoreMembership membership) {
		synchronized(mSubscriptionList) {
			// The cached entry takes precedence over the persisted one. The lock on
			// mSubscriptionList also guards reads of mSubscriptionCache.
			SubscriptionInfo info = mSubscriptionCache.get(membership.getIdentifier());
			if (info != null) {
				return info;
			}
			else {
				return mSubscriptionList.get(membership.getIdentifier());
			}
		}
	}
	
	public SubscriptionInfo getSubscriptionInfoForProduct(StoreProduct product) {
		synchronized(mSubscriptionList) {
			// Cached entries are searched before persisted ones, and the first entry whose product
			// matches wins.
			for (SubscriptionInfo info : mSubscriptionCache.values()) {
				if (info.getProduct().equals(product.getIdentifier())) {
					return info;
				}
			}
			
			for (SubscriptionInfo info : mSubscriptionList.values()) {
				if (info.getProduct().equals(product.getIdentifier())) {
					return info;
				}
			}
			
			return null;
		}
	}

	public void setSubscriptionInfoForMembership(SubscriptionInfo info, StoreMembership membership) {
		synchronized(mSubscriptionList) {
			mSubscriptionList.put(membership.getIdentifier(), info);
			saveSubscriptionList();
		}
	}

	public void removeSubscriptionInfoForMembership(StoreMembership membership) {
		synchronized(mSubscriptionList) {
			mSubscriptionList.remove(membership.getIdentifier());
			saveSubscriptionList();
		}
	}

	public void removeAllSubscriptionInfos() {
		synchronized(mSubscriptionList) {
			mSubscriptionList.clear();
			saveSubscriptionList();
		}
	}

	public PointsInfo getPointsInfoForPoints(StorePoints points) {
		synchronized(mPointsList) {
			// The cached entry takes precedence over the persisted one. The lock on mPointsList
			// also guards reads of mPointsCache.
			PointsInfo info = mPointsCache.get(points.getIdentifier());
			
			if (info != null) {
				return info;
			}
			else {
				return mPointsList.get(points.getIdentifier());
			}
		}
	}
	
	public void setPointsInfoForPoints(PointsInfo info, StorePoints points) {
		synchronized(mPointsList) {
			mPointsList.put(points.getIdentifier(), info);
			savePointsList();
		}
	}

	public void removePointsInfoForPoints(StorePoints points) {
		synchronized(mPointsList) {
			mPointsList.remove(points.getIdentifier());
			savePointsList();
		}
	}

	public void removeAllPointsInfos() {
		synchronized(mPointsList) {
			mPointsList.clear();
			savePointsList();
		}
	}
	
	public void consumePointsForProduct(StoreProduct product, long amount) {
		// The amount is drawn from the product's point sources in their listed order. For example,
		// 150 taken from sources with totals 100 and 80 uses 100 from the first and 50 from the
		// second. Any part beyond the available points is not consumed.
		long total = amount;
		
		synchronized(mPointsList) {
			for (String pointsId : NSArray.safeArray(product.getPoints())) {
				PointsInfo pointsInfo = mPointsList.get(pointsId);
				
				if (pointsInfo != null && total > 0) {
					StorePoints points = getPointsForIdentifier(pointsInfo.getIdentifier());
					long temp = Math.min(total, pointsInfo.getTotalAmount());
					
					// Sources with nothing to give are skipped, so no zero-sized consumption is
					// recorded.
					if (temp == 0)
						continue;
					
					pointsInfo.setAmountUsed(pointsInfo.getAmountUsed() + temp);
					total -= temp;
					
					consumePoints(points, temp);					
				}
			}
			
			// The list is saved once after the loop, even when nothing was consumed.
			savePointsList();
		}
	}

	public long getAmountOfPointsForProduct(StoreProduct product) {
		long amount = 0;
		
		synchronized(mPointsList) {
			for (String pointsId : NSArray.safeArray(product.getPoints())) {
				// Identifiers with no stored points info add nothing to the sum.
				PointsInfo pointsInfo = mPointsList.get(pointsId);
				
				if (pointsInfo != null) {
					amount += pointsInfo.getTotalAmount();
				}
			}
		}
		
		return amount;
	}
	
	public StorePoints getPointsForProduct(StoreProduct product) {
		synchronized(mPointsList) {
			for (String pointsId : NSArray.safeArray(product.getPoints())) {
				PointsInfo pointsInfo = mPointsList.get(pointsId);
				
				// This returns the first source, in listed order, that still has a positive
				// amount.
				if (pointsInfo != null && pointsInfo.getTotalAmount() > 0) {
					return getPointsForIdentifier(pointsInfo.getIdentifier());
				}
			}
		}
		
		return null;
	}
	
	/*
	 * Download
	 */
	public void downloadItem(StoreItem item, String catalogId, String filename, StoreProduct product, PurchaseInfo info) {
		mAgent.downloadItem(item, catalogId, filename, product, info);
	}
	
	public boolean isDownloadingItem(StoreItem item) {
		return mAgent.isDownloadingItem(item);
	}

	public void cancelDownloadingItem(StoreItem item) {
		mAgent.cancelDownloadingItem(item);
	}
	
	public void downloadFile(StoreFile file, String catalogId) {
		mAgent.downloadFile(file, catalogId);
	}
	
	public boolean isDownloadingFile(StoreFile file) {
		return mAgent.isDownloadingFile(file);
	}
	
	public void cancelDownloadingFile(StoreFile file) {
		mAgent.cancelDownloadingFile(file);
	}

	public void downloadImageForName(String name, boolean resize, boolean atomic, StoreCatalog catalog) {
		mAgent.downloadImageForName(name, resize, atomic, catalog);
	}
	
	public boolean isDownloadingImageForName(String name, StoreCatalog catalog) {
		return mAgent.isDownloadingImageForName(name, catalog);
	}

	public void cancelDownloadingImageForName(String name, StoreCatalog catalog) {
		mAgent.cancelDownloadingImageForName(name, catalog);
	}	
	
	public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
		mAgent.downloadCoverImageForIdentifier(identifier, catalog);
	}
	
	public boolean isDownloadingCoverImageForIdentifier(String identifier) {
		return mAgent.isDownloadingCoverImageForIdentifier(identifier);
	}
	
	public void cancelDownloadingCoverImageForIdentifier(String identifier) {
		mAgent.cancelDownloadingCoverImageForIdentifier(identifier);
	}
	
	public void submitDataToURL(HashMap<String,Object> data, Uri url) {
		mAgent.submitDataToURL(data, url);
	}
	
	public void registerDeviceToken(String token) {
		mAgent.registerDeviceToken(token);
	}
	
	public void unregisterDeviceToken(String token) {
		mAgent.unregisterDeviceToken(token);
	}

	public boolean hasExpiryPurchases() {
		synchronized(mPurchaseList) {
			for (PurchaseInfo info : mPurchaseList.values()) {
				// Only purchases that have an expiry date and are not yet expired count. Purchases
				// without an expiry date are ignored.
				if (info.getExpiredDate() != null && ! info.expired()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean containsDeviceInValidDeviceList(String deviceIdentifier) {
		// The field is read once into a local, so the null check and the lookup see the same list
		// even if it is replaced meanwhile.
		ArrayList<String> deviceList = mDeviceList;
		return deviceList != null && deviceList.contains(deviceIdentifier);
	}
	
	public String getFingerprintForValidDeviceList() {
		ArrayList<String> deviceList = mDeviceList;
		return deviceList != null ? getFingerprintForDeviceList(deviceList) : null;
	}
	
	public ArrayList<String> getValidDeviceList() {
		return mDeviceList;
	}
	
	private ArrayList<String> getBundleCatalogIdentifiers() {
		String bundlePath = getBundlePathForIdentifier(mIdentifier);
		// A null identifier means the catalogs are read from the app's assets under "catalogs".
		// Otherwise they are read from the library directory.
		boolean local = (mIdentifier == null ? true : false);
		
		// A missing downloaded bundle directory simply yields no catalogs.
		if ( ! local && ! BKFileManager.directoryExistsAtPath(bundlePath)) {
			return new ArrayList<String>();
		}
		else {
			return getIdentifiersAtBundlePath(bundlePath, mIdentifier, local);
		}
	}
	
	private ArrayList<String> getIdentifiersAtBundlePath(String bundlePath, String parentIdentifier, boolean local) {
		ArrayList<String> identifiers = new ArrayList<String>();
		
		for (String directory : getDirectoriesAtBundlePath(bundlePath, local)) {
			String catalogFolder = NSString.getStringByAppendingPathComponent(bundlePath, directory);
			String catalogFile = NSString.getStringByAppendingPathComponent(catalogFolder, "catalog.bon");
			
			// A folder counts as a catalog only if it holds catalog.bon. Assets and files are
			// checked through different managers.
			if ((local && BKAssetManager.fileExistsAtPath(catalogFile))
				|| (!local && BKFileManager.fileExistsAtPath(catalogFile))) {				
				String identifier = directory;
				
				if (parentIdentifier != null) {
					// Nested catalogs are identified relative to their parent. Top-level local
					// catalogs keep the plain folder name.
					identifier = PapyrusCatalog.getIdentifierForAppID(parentIdentifier, directory);
				}
				
				identifiers.add(identifier);
			}
			else {
				// Not a catalog folder: look for catalogs nested below it
				ArrayList<String> identifiers2 = getIdentifiersAtBundlePath(catalogFolder, directory, local);
				
				if (identifiers2.size() > 0) {
					identifiers.addAll(identifiers2);
				}
			}
		}
		return identifiers;
	}
	
	private ArrayList<String> getDirectoriesAtBundlePath(String bundlePath, boolean local) {
		ArrayList<String> directories = new ArrayList<String>();
		
		if ( ! local) {
			// Only subdirectories are kept from the file system listing.
			for (String path : BKFileManager.getContentsOfDirectoryAtPath(bundlePath)) {
				if (BKFileManager.directoryExistsAtPath(NSString.getStringByAppendingPathComponent(bundlePath, path))) {
					directories.add(path);
				}
			}
		}
		else {
			// The asset listing cannot tell files from folders, so every entry is kept. A null
			// listing becomes empty.
			for (String path : ArrayUtils.safeArray(BKAssetManager.getContentsOfDirectoryAtPath(bundlePath), new String[0])) {
				directories.add(path);
			}
		}
		
		return directories;
	}

	private String getBundlePathForIdentifier(String identifier) {
		if (identifier != null)
			return NSString.getStringByAppendingPathComponent(NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Catalogs"), identifier);
		else
			return "catalogs";
	}
	
	private String getPathToDownloadForCatalog(StoreCatalog catalog) {
		return NSString.getStringByAppendingPathComponent(NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Downloads"), catalog.getIdentifier());
	}
	
	private void updateDeferredProducts() {
		synchronized(mProductsToUpdate) {
			HashMap<String,StoreProduct> items = new HashMap<String,StoreProduct>();
			
			// Identifiers that no longer resolve to a product are dropped.
			for (String identifier : mProductsToUpdate) {
				StoreProduct product = getProductForIdentifier(identifier);
				
				if (product != null) {
					items.put(identifier, product);
				}
			}
			
			// The pending list is emptied and the found products are marked as updating before the
			// agent is asked, all under the same lock.
			mProductsToUpdate.clear();			
			mUpdatingProducts.putAll(items);
			
			mAgent.updateProductsForPayment(items);
		}
	}
	
	private void loadDeviceList() {
		ArrayList<String> deviceList = NSArray.getArrayWithContentsOfFile(getPathForDeviceList());
		
		// A fresh list is built, so readers holding the old list keep a consistent copy.
		mDeviceList = new ArrayList<String>();
		
		for (String deviceId : deviceList) {
			mDeviceList.add(deviceId);
		}
	}

	private void saveDeviceList() {
		ArrayList<String> deviceList = new ArrayList<String>();

		for (String deviceId : mDeviceList) {
			deviceList.add(deviceId);
		}		
		NSArray.writeToFile(deviceList, getPathForDeviceList(), true);
	}
	
	private String getPathForDeviceList() {
		return NSString.getStringByAppendingPathComponent(mBasePath, "devices.xml");		
	}

	/**
	 * Load purchase list. 
	 * 
	 */
	private void loadPurchaseList() {
		HashMap<String,Object> root = NSDictionary.getDictionaryWithContentsOfFile(getPathForPurchaseList());
		HashMap<String,Object> purchases = NSDictionary.getSafeDictionaryForKey(root, "purchases");
		
		// The list is reset first, so a file with no signature or a mismatched signature yields no
		// purchases at all.
		mPurchaseList = new HashMap<String, PurchaseInfo>();
		
		String signature = NSDictionary.getStringForKey(root, "signature");

		if (signature == null) {
			return;
		}
		
		// The signature is bound to this device's identifier and type. If this device is in the
		// device list, it is bound instead to the fingerprint of the whole list, with no device
		// name. The device list must therefore be loaded before this runs, or lists saved with a
		// fingerprint will not verify.
		String deviceId = UIDevice.getCurrentDevice().getUniqueIdentifier();
		String deviceName = UIDevice.getCurrentDevice().getType();
		
		if (mDeviceList != null) {
			if (mDeviceList.contains(deviceId)) {
				deviceId = getFingerprintForDeviceList(mDeviceList);
				deviceName = null;
			}
		}
		
		String originalSignature = getSignatureForPurchaseList(purchases, deviceId, deviceName);
		
		// Any change to the stored purchases, or a different device, makes this comparison fail.
		if ( ! originalSignature.equals(signature)) {
			return;
		}
		
		for (String identifier : purchases.keySet()) {
			HashMap<String,Object> purchased = NSDictionary.getDictionaryForKey(purchases, identifier);

			String receipt = NSDictionary.getStringForKey(purchased, "receipt");
			String type = NSDictionary.getStringForKey(purchased, "type");
			String store = NSDictionary.getStringForKey(purchased, "store");
			// A purchase saved without a source is read as "local".
			String source = NSDictionary.getStringForKey(purchased, "source", "local");
			Date purchaseDate = NSDictionary.getDateForKey(purchased, "purchaseDate");
			Date expiredDate = NSDictionary.getDateForKey(purchased, "expiredDate");
			boolean usesPoints = NSDictionary.getBoolForKey(purchased, "usesPoints"); 
			
			PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);
			
			if (purchaseDate != null) {
				purchaseInfo.setPurchaseDate(purchaseDate);
			}
			
			if (expiredDate != null) {
				purchaseInfo.setExpiredDate(expiredDate);
			}
			
			if (usesPoints) {
				purchaseInfo.setUsesPoints(usesPoints);
			}
			
			mPurchaseList.put(identifier, purchaseInfo);
		}
	}

	private void savePurchaseList() {
		HashMap<String,Object> root = new HashMap<String,Object>();
		HashMap<String,Object> purchases = new HashMap<String,Object>();
		
		// Callers hold the mPurchaseList lock while this iterates.
		for (String identifier : mPurchaseList.keySet()) {
			PurchaseInfo purchaseInfo = (PurchaseInfo) mPurchaseList.get(identifier);
			HashMap<String,Object> purchased = new HashMap<String,Object>();
			
			purchased.put("receipt", purchaseInfo.getReceipt());
			purchased.put("type", purchaseInfo.getType());
			purchased.put("store", purchaseInfo.getStore());
			purchased.put("source", purchaseInfo.getSource());
			
			// Absent dates and a false usesPoints flag are left out of the file. The loader treats
			// missing keys as absent or false.
			if (purchaseInfo.getPurchaseDate() != null)
				purchased.put("purchaseDate", purchaseInfo.getPurchaseDate());
			
			if (purchaseInfo.getExpiredDate() != null)
				purchased.put("expiredDate", purchaseInfo.getExpiredDate());
			
			if (purchaseInfo.usesPoints())
				purchased.put("usesPoints", true);
			
			purchases.put(identifier, purchased);
		}
		
		String deviceId = UIDevice.getCurrentDevice().getUniqueIdentifier();
		String deviceName = UIDevice.getCurrentDevice().getType();
		
		// With a device list, the signature is bound to the fingerprint of all devices instead
		if (mDeviceList != null) {
			// The current device is added and the device list saved before the fingerprint is
			// taken. This lets the loader on this device find itself in the list and use the same
			// fingerprint.
			if ( ! mDeviceList.contains(deviceId)) {
				mDeviceList.add(deviceId);
				saveDeviceList();
			}
			
			deviceId = getFingerprintForDeviceList(mDeviceList);
			deviceName = null;
		}
		
		String signature = getSignatureForPurchaseList(purchases, deviceId, deviceName);
		
		root.put("signature", signature);	
		root.put("purchases", purchases);
		
		NSDictionary.writeToFile(root, getPathForPurchaseList(), true);
		
		purchases.clear();
		root.clear();
	}

	private String getPathForPurchaseList() {		
		return NSString.getStringByAppendingPathComponent(mBasePath, "purchases.xml");
	}
}
