package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;

/**
 * Holds catalog data in memory, keyed by name or type, and answers lookups from memory first. The
 * DAO is asked only when memory has nothing, mUsesDatabase is set and mCatalogDAO is non-null.
 * Units from either source get auxiliary data appended before they are returned.
 */
public class StoreCatalog implements StoreCatalogExport {
    protected CatalogDAO mCatalogDAO;
    protected HashMap<String,Object> mSubviews;
    protected HashMap<String, Object> mSubcatalogs;
    protected HashMap<String, Object> mCategories;
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCategorizedShowcases;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String,Object> mPurchases;
    protected HashMap<String,Object> mPromos;
    protected HashMap<String,Object> mAuxiliary;
    protected HashMap<String,Object> mDisplayUnitCache;
    protected boolean mLocked;
    private boolean mUsesDatabase;

    /**
     * Two-level map: name, then category, then list. Both levels are created on demand, and data
     * is appended.
     */
    public void updateCategorizedPanesOfNameWithData(String name, String category, ArrayList<Object> data) {
        synchronized (mCategorizedPanes) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedPanes.get(name);
            if (obj == null) {
                obj = new HashMap<String, Object>();
                mCategorizedPanes.put(name, obj);
            }

            ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
            if (list == null) {
                list = new ArrayList<Object>();
                obj.put(category, list);
            }
            list.addAll(data);
        }
    }

    /**
     * Cached display units are evicted by each entry's "id" before the list is cleared, so the
     * next lookup builds fresh units. The list is cleared in place and stays mapped, so the next
     * updateBannerOfNameWithData appends to it.
     */
    public void resetBannerOfName(String name) {
        synchronized (mBanners) {
            ArrayList<Object> list = (ArrayList<Object>) mBanners.get(name);
            if (list != null) {
                synchronized(mDisplayUnitCache) {
                    for (Object obj : list) {
                        String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) obj, "id");
                        mDisplayUnitCache.remove(identifier);
                    }
                }
                list.clear();
            }
        }
        // The mBanners lock is released before this one is taken, so this method never holds both.
        // Every category for the name is dropped. Entries filed here by
        // updateCategoryForBannerOfName are the same maps as in the plain list, so their ids were
        // already evicted above.
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    /**
     * Appends without checking ids, so sending the same entries twice leaves duplicates. data must
     * not be null.
     */
    public void updateBannerOfNameWithData(String name, ArrayList<Object> data) {
        synchronized (mBanners) {
            ArrayList<Object> list = (ArrayList<Object>) mBanners.get(name);
            if (list == null) {
                list = new ArrayList<Object>();
                mBanners.put(name, list);
            }
            list.addAll(data);
        }
    }

    /**
     * Applies dataDict to the first banner whose "id" equals the one in dataDict. Later entries
     * with the same id are left alone, and an unmatched id changes nothing.
     */
    public void updateDataDictForBannerOfName(String name, HashMap<String, Object> dataDict) {
        synchronized (mBanners) {
            ArrayList<Object> list = (ArrayList<Object>) mBanners.get(name);
            String identifier = NSDictionary.getStringForKey(dataDict, "id");

            for (Object obj : NSArray.safeArray(list)) {
                HashMap<String,Object> hashMap = (HashMap<String, Object>) obj;
                String id = NSDictionary.getStringForKey(hashMap, "id");
                if (NSString.isEqualToString(identifier, id)) {
                    NSDictionary.setDictionary(hashMap,dataDict);
                    break;
                }
            }
        }
    }

    /**
     * Files each banner of the name into per-category lists, then strips its "categories" key. The
     * same map object goes into every category it names and stays in mBanners, so later
     * updateDataDictForBannerOfName edits show in both places. A banner already processed has no
     * "categories" left, so a second call files only banners appended since. Example: banner A
     * with categories ["x","y"] lands once in list x and once in list y.
     */
    public void updateCategoryForBannerOfName(String name) {
        // Lock order here is mCategorizedBanners, then mBanners. Any code nesting these two locks
        // must keep the same order.
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> catBannerGroup = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (catBannerGroup == null) {
                catBannerGroup = new HashMap<String, Object>();
                mCategorizedBanners.put(name, catBannerGroup);
            }

            synchronized (mBanners) {
                ArrayList<Object> bannerData = (ArrayList<Object>) mBanners.get(name);
                bannerData = NSArray.safeArray(bannerData);

                for (Object obj : bannerData) {
                    HashMap<String,Object> banner = (HashMap<String, Object>) obj;

                    for (Object categoriesObj : NSDictionary.getSafeArrayForKey(banner, "categories")) {
                        // Each category entry must be a String; anything else throws
                        // ClassCastException.
                        String categoryId = (String) categoriesObj;
                        ArrayList<Object> bannerList = (ArrayList<Object>) catBannerGroup.get(categoryId);
                        if (bannerList == null) {
                            bannerList = new ArrayList<Object>();
                            catBannerGroup.put(categoryId, bannerList);
                        }
                        bannerList.add(banner);
                    }
                    banner.remove("categories");
                }
            }
        }
    }

    /**
     * Clears one category list in place after evicting its entries' cached units. Other categories
     * and the plain banner list are untouched.
     */
    public void resetCategorizedBannerOfName(String name, String category) {
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (obj != null) {
                ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
                if (list != null) {
                    synchronized(mDisplayUnitCache) {
                        for (Object object : list) {
                            String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                            mDisplayUnitCache.remove(identifier);
                        }
                    }
                    list.clear();
                }
            }
        }
    }

    /**
     * Two-level map: name, then category, then list. Both levels are created on demand, and data
     * is appended rather than replacing earlier entries.
     */
    public void updateCategorizedBannerOfNameWithData(String name, String category, ArrayList<Object> data) {
        synchronized (mCategorizedBanners) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedBanners.get(name);
            if (obj == null) {
                obj = new HashMap<String, Object>();
                mCategorizedBanners.put(name, obj);
            }

            ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
            if (list == null) {
                list = new ArrayList<Object>();
                obj.put(category, list);
            }
            list.addAll(data);
        }
    }

    /**
     * Same eviction and in-place clearing as resetBannerOfName, for showcases.
     */
    public void resetShowcaseOfName(String name) {
        synchronized (mShowcases) {
            ArrayList<Object> list = (ArrayList<Object>) mShowcases.get(name);
            if (list != null) {
                synchronized(mDisplayUnitCache) {
                    for (Object object : list) {
                        String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                        mDisplayUnitCache.remove(identifier);
                    }
                }
                list.clear();
            }
        }
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    public void updateShowcaseOfNameWithData(String name, ArrayList<Object> data) {
        synchronized (mShowcases) {
            ArrayList<Object> list = (ArrayList<Object>) mShowcases.get(name);
            if (list == null) {
                list = new ArrayList<Object>();
                mShowcases.put(name, list);
            }
            list.addAll(data);
        }
    }

    public void updateDataDictForShowcaseOfName(String name, HashMap<String, Object> dataDict) {
        synchronized (mShowcases) {
            ArrayList<Object> list = (ArrayList<Object>) mShowcases.get(name);
            String identifier = NSDictionary.getStringForKey(dataDict, "id");

            for (Object obj : NSArray.safeArray(list)) {
                HashMap<String,Object> hashMap = (HashMap<String, Object>) obj;
                String id = NSDictionary.getStringForKey(hashMap, "id");
                if (NSString.isEqualToString(identifier, id)) {
                    NSDictionary.setDictionary(hashMap,dataDict);
                    break;
                }
            }
        }
    }

    /**
     * Same rules and lock order as updateCategoryForBannerOfName, applied to showcases.
     */
    public void updateCategoryForShowcaseOfName(String name) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> catShowcaseGroup = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (catShowcaseGroup == null) {
                catShowcaseGroup = new HashMap<String, Object>();
                mCategorizedShowcases.put(name, catShowcaseGroup);
            }

            synchronized (mShowcases) {
                ArrayList<Object> showcaseData = (ArrayList<Object>) mShowcases.get(name);
                showcaseData = NSArray.safeArray(showcaseData);

                for (Object obj : showcaseData) {
                    HashMap<String,Object> showcase = (HashMap<String, Object>) obj;

                    for (Object categoriesObj : NSDictionary.getSafeArrayForKey(showcase, "categories")) {
                        String categoryId = (String) categoriesObj;
                        ArrayList<Object> showcaseList = (ArrayList<Object>) catShowcaseGroup.get(categoryId);
                        if (showcaseList == null) {
                            showcaseList = new ArrayList<Object>();
                            catShowcaseGroup.put(categoryId, showcaseList);
                        }
                        showcaseList.add(showcase);
                    }
                    showcase.remove("categories");
                }
            }
        }
    }

    public void resetCategorizedShowcaseOfName(String name, String category) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (obj != null) {
                ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
                if (list != null) {
                    synchronized(mDisplayUnitCache) {
                        for (Object object : list) {
                            String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                            mDisplayUnitCache.remove(identifier);
                        }
                    }
                    list.clear();
                }
            }
        }
    }

    public void updateCategorizedShowcaseOfNameWithData(String name, String category, ArrayList<Object> data) {
        synchronized (mCategorizedShowcases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedShowcases.get(name);
            if (obj == null) {
                obj = new HashMap<String, Object>();
                mCategorizedShowcases.put(name, obj);
            }

            ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
            if (list == null) {
                list = new ArrayList<Object>();
                obj.put(category, list);
            }
            list.addAll(data);
        }
    }

    /**
     * Same eviction and in-place clearing as resetBannerOfName, for collections.
     */
    public void resetCollectionOfName(String name) {
        synchronized (mCollections) {
            ArrayList<Object> list = (ArrayList<Object>) mCollections.get(name);
            if (list != null) {
                synchronized(mDisplayUnitCache) {
                    for (Object object : list) {
                        String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                        mDisplayUnitCache.remove(identifier);
                    }
                }
                list.clear();
            }
        }
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    public void updateCollectionOfNameWithData(String name, ArrayList<Object> data) {
        synchronized (mCollections) {
            ArrayList<Object> list = (ArrayList<Object>) mCollections.get(name);
            if (list == null) {
                list = new ArrayList<Object>();
                mCollections.put(name, list);
            }
            list.addAll(data);
        }
    }

    public void updateDataDictForCollectionOfName(String name, HashMap<String, Object> dataDict) {
        synchronized (mCollections) {
            ArrayList<Object> list = (ArrayList<Object>) mCollections.get(name);
            String identifier = NSDictionary.getStringForKey(dataDict, "id");

            for (Object obj : NSArray.safeArray(list)) {
                HashMap<String,Object> hashMap = (HashMap<String, Object>) obj;
                String id = NSDictionary.getStringForKey(hashMap, "id");
                if (NSString.isEqualToString(identifier, id)) {
                    NSDictionary.setDictionary(hashMap,dataDict);
                    break;
                }
            }
        }
    }

    /**
     * Same rules and lock order as updateCategoryForBannerOfName, applied to collections.
     */
    public void updateCategoryForCollectionOfName(String name) {
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> catCollectionGroup = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (catCollectionGroup == null) {
                catCollectionGroup = new HashMap<String, Object>();
                mCategorizedCollections.put(name, catCollectionGroup);
            }

            synchronized (mCollections) {
                ArrayList<Object> collectionData = (ArrayList<Object>) mCollections.get(name);
                collectionData = NSArray.safeArray(collectionData);

                for (Object obj : collectionData) {
                    HashMap<String,Object> collection = (HashMap<String, Object>) obj;

                    for (Object categoriesObj : NSDictionary.getSafeArrayForKey(collection, "categories")) {
                        String categoryId = (String) categoriesObj;
                        ArrayList<Object> collectionList = (ArrayList<Object>) catCollectionGroup.get(categoryId);
                        if (collectionList == null) {
                            collectionList = new ArrayList<Object>();
                            catCollectionGroup.put(categoryId, collectionList);
                        }
                        collectionList.add(collection);
                    }
                    collection.remove("categories");
                }
            }
        }
    }

    public void resetCategorizedCollectionOfName(String name, String category) {
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (obj != null) {
                ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
                if (list != null) {
                    synchronized(mDisplayUnitCache) {
                        for (Object object : list) {
                            String identifier = NSDictionary.getStringForKey((HashMap<String, Object>) object, "id");
                            mDisplayUnitCache.remove(identifier);
                        }
                    }
                    list.clear();
                }
            }
        }
    }

    public void updateCategorizedCollectionOfNameWithData(String name, String category, ArrayList<Object> data) {
        synchronized (mCategorizedCollections) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mCategorizedCollections.get(name);
            if (obj == null) {
                obj = new HashMap<String, Object>();
                mCategorizedCollections.put(name, obj);
            }

            ArrayList<Object> list = (ArrayList<Object>) obj.get(category);
            if (list == null) {
                list = new ArrayList<Object>();
                obj.put(category, list);
            }
            list.addAll(data);
        }
    }

    public void resetPurchasesForType(String type) {
        synchronized (mPurchases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPurchases.get(type);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    /**
     * Merges only into a map that already exists for the type. Data for an unknown type is dropped
     * and no map is created. putAll overwrites keys already present.
     */
    public void updatePurchasesForTypeWithData(String type, HashMap<String,Object> data) {
        synchronized (mPurchases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPurchases.get(type);
            if (obj != null) {
                obj.putAll(data);
            }
        }
    }
    public void resetPromosForType(String type) {
        synchronized (mPromos) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPromos.get(type);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    /**
     * Merges only into an existing per-type map; data for an unknown type is dropped.
     */
    public void updatePromosForTypeWithData(String type, HashMap<String,Object> data) {
        synchronized (mPromos) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPromos.get(type);
            if (obj != null) {
                obj.putAll(data);
            }
        }
    }

    /**
     * Readings share mPurchases with purchases, so resetting readings for a type also clears the
     * purchases stored under that type.
     */
    public void resetReadingsForType(String type) {
        synchronized (mPurchases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPurchases.get(type);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    /**
     * Writes into the same per-type map as updatePurchasesForTypeWithData. Equal keys from either
     * call overwrite each other.
     */
    public void updateReadingsForTypeWithData(String type, HashMap<String,Object> data) {
        synchronized (mPurchases) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mPurchases.get(type);
            if (obj != null) {
                obj.putAll(data);
            }
        }
    }

    public void resetAuxiliaryForType(String type) {
        synchronized (mAuxiliary) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mAuxiliary.get(type);
            if (obj != null) {
                obj.clear();
            }
        }
    }

    /**
     * Merges only into an existing per-type map; data for an unknown type is dropped.
     */
    public void updateAuxiliaryForTypeWithData(String type, HashMap<String,Object> data) {
        synchronized (mAuxiliary) {
            HashMap<String, Object> obj = (HashMap<String, Object>) mAuxiliary.get(type);
            if (obj != null) {
                obj.putAll(data);
            }
        }
    }

    /**
     * mLocked is only a flag guarded by this; none of the catalog maps here check it.
     */
    public void lock() {
        synchronized (this) {
            mLocked = true;
        }
    }

    public void unlock() {
        synchronized (this) {
            mLocked = false;
        }
    }

    public boolean isLocked() {
        synchronized (this) {
            return mLocked;
        }
    }

    /**
     * A non-empty in-memory subview map wins outright; the DAO is consulted only when the map is
     * empty. Order follows HashMap key iteration, so it is unspecified. Returns null, not an empty
     * list, when neither source has subviews.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        synchronized (mSubviews) {
            if (mSubviews.size() > 0) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

                Iterator it = mSubviews.keySet().iterator();
                while (it.hasNext()) {
                    String identifier = (String) it.next();
                    HashMap<String,Object> dataDict = (HashMap<String,Object>) mSubviews.get(identifier);
                    // Subviews use the map key as identifier and "catalog" as parent.
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        // The DAO is called after the mSubviews lock is released.
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsForAllSubViews();
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first identifier whose "type" matches. With several matches, the pick depends on
     * HashMap order. A null type never matches in memory.
     */
    public String getSubViewForType(String type) {
        synchronized(mSubviews) {
            Iterator it = mSubviews.keySet().iterator();
            while (it.hasNext()) {
                String identifier = (String) it.next();
                String _type = NSDictionary.getStringForKey(NSDictionary.getDictionaryForKey(mSubviews, identifier), "type");
                if (_type != null && _type.equals(type))
                    return identifier;
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                String subView = mCatalogDAO.getSubViewForType(type);
                if (subView != null)
                    return subView;
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitForSubView(String identifier) {
        synchronized(mSubviews) {
            HashMap<String,Object> dataDict = NSDictionary.getDictionaryForKey(mSubviews,identifier);
            if (dataDict != null) {
                DisplayUnit displayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForSubView(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Writes to the DAO only, so an entry with the same identifier in mSubcatalogs still wins in
     * getDisplayUnitForSubcatalog. displayUnit must not be null.
     */
    public void setDisplayUnitForSubcatalog(DisplayUnit displayUnit, String identifier) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                mCatalogDAO.setDisplayUnitForSubcatalog(displayUnit, identifier);
            }
        }

        /*
         * Clear the cached element so as to make the next getDisplayUnitForSubcatalog call
         * return a most up-to-date version.
         */
        synchronized (mDisplayUnitCache) {
            // The cache key is the unit's own identifier, not the identifier argument.
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Memory wins over the DAO, so a unit written with setDisplayUnitForSubcatalog is returned
     * only when mSubcatalogs has no entry for the identifier.
     */
    public DisplayUnit getDisplayUnitForSubcatalog(String identifier) {
        synchronized(mSubcatalogs) {
            HashMap<String,Object> dataDict = NSDictionary.getDictionaryForKey(mSubcatalogs, identifier);
            if (dataDict != null) {
                DisplayUnit displayUnit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForSubcatalog(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Removes from the DAO and evicts the cache entry; mSubcatalogs is not touched, so an
     * in-memory entry still answers lookups.
     */
    public void removeDisplayUnitForSubcatalog(String identifier) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                mCatalogDAO.removeDisplayUnitForSubcatalog(identifier);
            }
        }
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(identifier);
        }
    }

    public int getNumberOfCategories() {
        // "__DEFAULT__" is the subcatalog key used by the category calls that take no subcatalog.
        return getNumberOfCategoriesInSubcatalog("__DEFAULT__");
    }

    public DisplayUnit getCategoryAtIndex(int index) {
        return getCategoryAtIndexInSubcatalog(index,"__DEFAULT__");
    }

    public DisplayUnit getCategoryForIdentifier(String identifier) {
        return getCategoryForIdentifierInSubcatalog(identifier,"__DEFAULT__");
    }

    /**
     * An in-memory list answers without the DAO, even an empty one, which returns 0. A negative
     * DAO count means no answer and becomes 0.
     */
    public int getNumberOfCategoriesInSubcatalog(String identifier) {
        synchronized (mCategories) {
            ArrayList<Object> categories = (ArrayList<Object>) mCategories.get(identifier);
            if (categories != null) {
                return categories.size();
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                int number = mCatalogDAO.getNumberOfCategoriesInSubcatalog(identifier);
                if (number >= 0)
                    return number;
            }
        }
        return 0;
    }

    /**
     * index must not be negative; only the upper bound is checked. An index at or past the
     * in-memory size falls through to the DAO. Example: with 3 categories in memory, index 3 goes
     * to the DAO.
     */
    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String identifier) {
        synchronized(mCategories) {
            ArrayList<Object> categories = (ArrayList<Object>)mCategories.get(identifier);
            if (categories != null && index < categories.size()) {
                HashMap<String,Object> dataDict = (HashMap<String,Object>)categories.get(index);
                String displayIdentifier = NSDictionary.getStringForKey(dataDict, "id");
                // Category units take the entry's "id" as identifier and the subcatalog identifier
                // as parent, unlike subviews.
                DisplayUnit displayUnit = new DisplayUnit(displayIdentifier, "category", identifier, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                DisplayUnit displayUnit = mCatalogDAO.getCategoryAtIndexInSubcatalog(index, identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
}
