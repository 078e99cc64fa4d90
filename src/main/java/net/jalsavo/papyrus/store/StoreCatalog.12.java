package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSDictionary;

/**
 * In-memory catalog of store records and display units, with an optional database fallback. Each
 * map is its own lock, so work on one kind never blocks another. Database calls run only when
 * mUsesDatabase is set and a DAO exists. Otherwise a miss in memory returns null.
 */
public class StoreCatalog implements StoreCatalogExport {
    protected CatalogDAO mCatalogDAO;
    private boolean mUsesDatabase;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;
    protected HashMap<String, StoreNotification> mNotifications;
    protected HashMap<String, Object> mCategories;
    protected HashMap<String, Object> mPanes;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mPurchases;
    protected HashMap<String, Object> mPromos;
    protected HashMap<String, Object> mReadings;
    protected HashMap<String, Object> mDisplayUnitCache;

    public void setEvent(StoreEvent event) {
        synchronized (mEvents) {
            // An existing entry is updated in place rather than replaced, so callers holding the
            // earlier object see the new values. The database below is given the incoming event,
            // not the merged one.
            StoreEvent previousEvent = mEvents.get(event.getIdentifier());
            if (previousEvent != null) {
                previousEvent.updateWithEvent(event);
            } else {
                mEvents.put(event.getIdentifier(), event);
            }
        }

        // This runs after the lock is released, so a slow database write never holds up readers of
        // mEvents.
        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setEvent(event);
        }
    }

    public StoreEvent getEventForIdentifier(String identifier) {
        synchronized (mEvents) {
            StoreEvent event = mEvents.get(identifier);
            if (event != null) {
                return event;
            }
        }

        // On a memory miss the database is asked. A hit is stored in memory so the next lookup for
        // the same identifier skips the database.
        if (mUsesDatabase && mCatalogDAO != null) {
            StoreEvent event = mCatalogDAO.getEventForIdentifier(identifier);
            if (event != null) {
                synchronized (mEvents) {
                    mEvents.put(identifier, event);
                }
                return event;
            }
        }

        return null;
    }

    public void setApp(StoreApp app) {
        synchronized (mApps) {
            // Same merge-in-place rule as setEvent: the first object stored for an identifier
            // stays the one in the map.
            StoreApp previousApp = mApps.get(app.getIdentifier());
            if (previousApp != null) {
                previousApp.updateWithApp(app);
            } else {
                mApps.put(app.getIdentifier(), app);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setApp(app);
        }
    }

    public StoreApp getAppForIdentifier(String identifier) {
        synchronized (mApps) {
            StoreApp app = mApps.get(identifier);
            if (app != null) {
                return app;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            StoreApp app = mCatalogDAO.getAppForIdentifier(identifier);
            if (app != null) {
                synchronized (mApps) {
                    mApps.put(identifier, app);
                }
                return app;
            }
        }

        return null;
    }

    public void setAd(StoreAd ad) {
        synchronized (mAds) {
            // Same merge-in-place rule as setEvent.
            StoreAd previousAd = mAds.get(ad.getIdentifier());
            if (previousAd != null) {
                previousAd.updateWithAd(ad);
            } else {
                mAds.put(ad.getIdentifier(), ad);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setAd(ad);
        }
    }

    public StoreAd getAdForIdentifier(String identifier) {
        synchronized (mAds) {
            StoreAd ad = mAds.get(identifier);
            if (ad != null) {
                return ad;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            StoreAd ad = mCatalogDAO.getAdForIdentifier(identifier);
            if (ad != null) {
                synchronized (mAds) {
                    mAds.put(identifier, ad);
                }
                return ad;
            }
        }

        return null;
    }

    public void setNotification(StoreNotification notification) {
        synchronized (mNotifications) {
            // Same merge-in-place rule as setEvent.
            StoreNotification previousNotification = mNotifications.get(notification.getIdentifier());
            if (previousNotification != null) {
                previousNotification.updateWithNotification(notification);
            } else {
                mNotifications.put(notification.getIdentifier(), notification);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            mCatalogDAO.setNotification(notification);
        }
    }

    public StoreNotification getNotificationForIdentifier(String identifier) {
        synchronized (mNotifications) {
            StoreNotification notification = mNotifications.get(identifier);
            if (notification != null) {
                return notification;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            StoreNotification notification = mCatalogDAO.getNotificationForIdentifier(identifier);
            if (notification != null) {
                synchronized (mNotifications) {
                    mNotifications.put(identifier, notification);
                }
                return notification;
            }
        }

        return null;
    }

    /**
     * Sources are searched in a fixed order: showcases, banners, categories, panes, then
     * collections. Each source checks memory and then the database before the next source is
     * tried. A database hit in showcases therefore wins over an in-memory entry in banners. This
     * method reads mDisplayUnitCache but never writes to it. With forceRefresh the cache is
     * skipped, and the result still isn't stored.
     */
    public DisplayUnit getDisplayUnitForIdentifier(String identifier, boolean forceRefresh) {
        DisplayUnit displayUnit;

        displayUnit = forceRefresh ? null : getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInBannersForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInCategoriesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInPanesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier);
        }

        return displayUnit;
    }

    public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        return getDisplayUnitForIdentifier(identifier, false);
    }

    /**
     * Null when nothing is cached under the identifier. The cast fails if a non-DisplayUnit value
     * was put in the map.
     */
    public DisplayUnit getCachedDisplayUnitForIdentifier(String identifier) {
        synchronized (mDisplayUnitCache) {
            return (DisplayUnit) mDisplayUnitCache.get(identifier);
        }
    }

    /**
     * Keyed by the unit's own identifier, so a later unit with the same identifier replaces the
     * earlier one.
     */
    public void cacheDisplayUnit(DisplayUnit displayUnit) {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.put(displayUnit.getIdentifier(), displayUnit);
        }
    }

    /**
     * Removes whatever is stored under this unit's identifier, even if it is a different object.
     */
    public void uncacheDisplayUnit(DisplayUnit displayUnit) {
        synchronized (mDisplayUnitCache) {
            mDisplayUnitCache.remove(displayUnit.getIdentifier());
        }
    }

    /**
     * Each value in mCategories must be an ArrayList of dictionaries, or the cast fails.
     * identifier must be non-null, or equals throws. The map's key becomes the unit's group. If an
     * identifier appears under two groups, the one returned depends on HashMap iteration order,
     * which is unspecified.
     */
    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {
        synchronized (mCategories) {
            for (String groupIdentifier : mCategories.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mCategories.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        DisplayUnit displayUnit = new DisplayUnit(categoryIdentifier, "category", groupIdentifier, categoryDict);
                        // Auxiliary data is attached while the mCategories lock is still held.
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInCategoriesForIdentifier(identifier);
            if (displayUnit != null) {
                // Units loaded from the database get the same auxiliary data as in-memory hits.
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * Unlike the other sources, pane matches get no auxiliary data, and their type string is
     * "panes".
     */
    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        synchronized (mPanes) {
            for (String groupIdentifier : mPanes.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mPanes.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        return new DisplayUnit(identifier, "panes", groupIdentifier, categoryDict);
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInPanesForIdentifier(identifier);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * Same search rules as categories, with the type "banner".
     */
    public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier) {
        synchronized (mBanners) {
            for (String groupIdentifier : mBanners.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mBanners.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", groupIdentifier, categoryDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInBannersForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * Same search rules as categories, with the type "showcase".
     */
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
        synchronized (mShowcases) {
            for (String groupIdentifier : mShowcases.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mShowcases.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", groupIdentifier, categoryDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInShowcasesForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * Same search rules as categories, with the type "collection".
     */
    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {
        synchronized (mCollections) {
            for (String groupIdentifier : mCollections.keySet()) {
                ArrayList<HashMap> categoryList = (ArrayList<HashMap>) mCollections.get(groupIdentifier);
                for (HashMap categoryDict : categoryList) {
                    String categoryIdentifier = NSDictionary.getStringForKey(categoryDict, "id");
                    if (identifier.equals(categoryIdentifier)) {
                        DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", groupIdentifier, categoryDict);
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitInCollectionsForIdentifier(identifier);
            if (displayUnit != null) {
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * mPurchases maps a kind key ("series", "items", "memberships", "points") to a map from
     * identifier to dictionary. The kind key becomes the unit's group. No auxiliary data is
     * appended for purchases, promos or readings.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
        synchronized (mPurchases) {
            // A missing "series" entry falls through to the database rather than failing.
            HashMap seriesMap = (HashMap) mPurchases.get("series");
            if (seriesMap != null) {
                HashMap purchaseDict = NSDictionary.getDictionaryForKey(seriesMap, series.getIdentifier());
                if (purchaseDict != null) {
                    return new DisplayUnit(series.getIdentifier(), "purchase", "series", purchaseDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfSeries(series);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
        synchronized (mPurchases) {
            // Same layout as the series lookup, under the "items" key.
            HashMap itemMap = (HashMap) mPurchases.get("items");
            if (itemMap != null) {
                HashMap purchaseDict = NSDictionary.getDictionaryForKey(itemMap, item.getIdentifier());
                if (purchaseDict != null) {
                    return new DisplayUnit(item.getIdentifier(), "purchase", "items", purchaseDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfItem(item);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
        synchronized (mPurchases) {
            // Same layout as the series lookup, under the "memberships" key.
            HashMap membershipMap = (HashMap) mPurchases.get("memberships");
            if (membershipMap != null) {
                HashMap purchaseDict = NSDictionary.getDictionaryForKey(membershipMap, membership.getIdentifier());
                if (purchaseDict != null) {
                    return new DisplayUnit(membership.getIdentifier(), "purchase", "memberships", purchaseDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfMembership(membership);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
        synchronized (mPurchases) {
            // Same layout as the series lookup, under the "points" key.
            HashMap pointsMap = (HashMap) mPurchases.get("points");
            if (pointsMap != null) {
                HashMap purchaseDict = NSDictionary.getDictionaryForKey(pointsMap, points.getIdentifier());
                if (purchaseDict != null) {
                    return new DisplayUnit(points.getIdentifier(), "purchase", "points", purchaseDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfPoints(points);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * mPromos uses the same kind-key layout as mPurchases, and the unit's type is "promo".
     */
    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
        synchronized (mPromos) {
            HashMap seriesMap = (HashMap) mPromos.get("series");
            if (seriesMap != null) {
                HashMap promoDict = NSDictionary.getDictionaryForKey(seriesMap, series.getIdentifier());
                if (promoDict != null) {
                    return new DisplayUnit(series.getIdentifier(), "promo", "series", promoDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfSeries(series);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
        synchronized (mPromos) {
            HashMap itemMap = (HashMap) mPromos.get("items");
            if (itemMap != null) {
                HashMap promoDict = NSDictionary.getDictionaryForKey(itemMap, item.getIdentifier());
                if (promoDict != null) {
                    return new DisplayUnit(item.getIdentifier(), "promo", "items", promoDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfItem(item);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
        synchronized (mPromos) {
            HashMap membershipMap = (HashMap) mPromos.get("memberships");
            if (membershipMap != null) {
                HashMap promoDict = NSDictionary.getDictionaryForKey(membershipMap, membership.getIdentifier());
                if (promoDict != null) {
                    return new DisplayUnit(membership.getIdentifier(), "promo", "memberships", promoDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfMembership(membership);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
        synchronized (mPromos) {
            HashMap pointsMap = (HashMap) mPromos.get("points");
            if (pointsMap != null) {
                HashMap promoDict = NSDictionary.getDictionaryForKey(pointsMap, points.getIdentifier());
                if (promoDict != null) {
                    return new DisplayUnit(points.getIdentifier(), "promo", "points", promoDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfPoints(points);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    /**
     * mReadings uses the same kind-key layout as mPurchases, and the unit's type is "reading".
     * Only series and items are looked up here.
     */
    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
        synchronized (mReadings) {
            HashMap seriesMap = (HashMap) mReadings.get("series");
            if (seriesMap != null) {
                HashMap readingDict = NSDictionary.getDictionaryForKey(seriesMap, series.getIdentifier());
                if (readingDict != null) {
                    return new DisplayUnit(series.getIdentifier(), "reading", "series", readingDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForReadingOfSeries(series);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
        synchronized (mReadings) {
            HashMap itemMap = (HashMap) mReadings.get("items");
            if (itemMap != null) {
                HashMap readingDict = NSDictionary.getDictionaryForKey(itemMap, item.getIdentifier());
                if (readingDict != null) {
                    return new DisplayUnit(item.getIdentifier(), "reading", "items", readingDict);
                }
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForReadingOfItem(item);
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        return null;
    }

}
