/*
 * Puts three ad vendor stores behind one API keyed by the vendor names "admob", "unityads" and
 * "adcolony", with one shared observer list. Show and load requests go to that vendor's main
 * store, and the caller's dataDict is parked in a per-vendor map under the unit, placement or zone
 * ID, or under "__DEFAULT__" when no ID is given. A second request for a key that is still pending
 * does not reach the vendor; it gets a delayed failure callback instead. Vendor callbacks look up
 * the parked dataDict under the same key, pass it to every AdsStoreObserver, then remove the entry
 * so the key can be requested again. The constructor registers with all three vendor stores, and
 * release() undoes that.
 */
package net.jalsavo.papyrus.ads;

import android.content.Context;
import android.view.View;

import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.vendors.adcolony.AdColonyStore;
import net.jalsavo.papyrus.vendors.admob.AdMobStore;
import net.jalsavo.papyrus.vendors.unityads.UnityAdsStore;

public class AdsStore implements AdMobStore.AdMobStoreObserver, UnityAdsStore.UnityAdsObserver, AdColonyStore.AdColonyObserver {

    /**
     * Shared instance, created on the first getMainStore call and returned by every later call.
     */
    private static AdsStore sMainStore;

    /**
     * Builds the base path as the "Ads" component under the library directory, and does so only
     * when the shared instance is first created.
     */
    public static AdsStore getMainStore() {
        if (sMainStore == null) {
            String basePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Ads");
            sMainStore = new AdsStore(basePath);
        }
        return sMainStore;
    }

    /**
     * Directory for this store; the constructor creates it, with intermediate directories, if it
     * does not exist.
     */
    private String mBasePath;
    /**
     * Guarded by synchronizing on the list itself, and it never holds the same observer twice.
     */
    protected ArrayList<AdsStoreObserver> mObservers;
    /**
     * Maps each vendor name to that vendor's pending requests, where each request key (ID or
     * "__DEFAULT__") points to the dataDict passed in for it.
     */
    protected HashMap<String, Object> mAdsData;

    /**
     * Sets up the directory and maps, then subscribes to the three vendor stores, so from here on
     * this instance receives their callbacks until release() is called.
     */
    public AdsStore(String basePath) {
        // 생성자

        mBasePath = basePath;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mObservers = new ArrayList<>();
        // Creates one empty pending map per supported vendor, and these are the only vendor names
        // the show and load methods act on.
        mAdsData = new HashMap<String, Object>() { {
            put("admob", new HashMap());
            put("unityads", new HashMap());
            put("adcolony", new HashMap());
        } };

        // Subscribing comes after mAdsData is filled because every vendor callback reads its
        // vendor map from it.
        AdMobStore.getMainStore().addObserver(this);
        UnityAdsStore.getMainStore().addObserver(this);
        AdColonyStore.getMainStore().addObserver(this);
    }

    public void addObserver(AdsStoreObserver observer) {
        // Observer 추가

        synchronized (mObservers) {
            // The duplicate check means each observer is notified once per event no matter how
            // often it is added.
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void removeObserver(AdsStoreObserver observer) {
        // Observer 제거

        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Hands the same settings to each vendor store in turn, with no check of which vendors the
     * settings actually use.
     */
    public void loadAdsWithSettings(AppSettings settings) {
        // 광고 Load

        AdMobStore.getMainStore().loadAdsWithSettings(settings);
        UnityAdsStore.getMainStore().loadAdsWithSettings(settings);
        AdColonyStore.getMainStore().loadAdsWithSettings(settings);
    }

    public void unloadAdsWithSettings(AppSettings settings) {
        // 광고 Unload

        AdMobStore.getMainStore().unloadAdsWithSettings(settings);
        UnityAdsStore.getMainStore().unloadAdsWithSettings(settings);
        AdColonyStore.getMainStore().unloadAdsWithSettings(settings);
    }

    /**
     * For example, a call with vendor "admob", dataDict {"unit": "u1"} and rewarded false calls
     * showInterstitialWithUnitID("u1", reloadsWhenDone) and parks the dict under "u1". A second
     * call before any "u1" callback arrives skips the vendor and fires didFailToShowAdForVendor
     * after the delay. A vendor string outside the three known names matches no branch, so the
     * call does nothing.
     */
    public void showAdForVendor(final String vendor, final HashMap<String, Object> dataDict, boolean rewarded, boolean reloadsWhenDone) {
        // 광고 Show

        HashMap data = (HashMap)mAdsData.get(vendor);

        if (vendor.equals("admob")) {
            String unitID = NSDictionary.getStringForKey(dataDict, "unit");
            // Pending requests are tracked under "__DEFAULT__" when no unit is given
            String key = unitID;
            if (key == null) {
                key = "__DEFAULT__";
            }

            if (!data.containsKey(key)) {
                if (rewarded) {
                    AdMobStore.getMainStore().showRewardedAdWithUnitID(unitID, reloadsWhenDone);
                }
                else {
                    AdMobStore.getMainStore().showInterstitialWithUnitID(unitID, reloadsWhenDone);
                }

                // This entry blocks further requests for the key until one of this vendor's load,
                // finish or fail callbacks removes it.
                data.put(key, dataDict);
            }
            else {
                // The rejected dataDict is not stored, so the earlier pending entry stays
                // untouched, and the rejection is reported to observers through the delayed
                // runnable rather than during this call.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFailToShowAdForVendor(vendor, dataDict);
                    }
                });
            }
        }
        else if (vendor.equals("unityads")) {
            String placementID = NSDictionary.getStringForKey(dataDict, "placement");
            String key = placementID;
            if (key == null) {
                key = "__DEFAULT__";
            }

            if (!data.containsKey(key)) {
                // The rewarded argument does not change what this branch calls.
                UnityAdsStore.getMainStore().showAdWithPlacementID(placementID, reloadsWhenDone);
                data.put(key, dataDict);
            }
            else {
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFailToShowAdForVendor(vendor, dataDict);
                    }
                });
            }
        }
        else if (vendor.equals("adcolony")) {
            String zoneID = NSDictionary.getStringForKey(dataDict, "zone");
            String key = zoneID;
            if (key == null) {
                key = "__DEFAULT__";
            }

            if (!data.containsKey(key)) {
                AdColonyStore.getMainStore().showAdWithZoneID(zoneID, reloadsWhenDone);
                data.put(key, dataDict);
            }
            else {
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFailToShowAdForVendor(vendor, dataDict);
                    }
                });
            }
        }
    }

    /**
     * Uses the same pending maps as showAdForVendor, so a pending load and a pending show for the
     * same vendor and key block each other. The vendor load calls get false where the show calls
     * pass reloadsWhenDone.
     */
    public void loadAdForVendor(final String vendor, final HashMap<String, Object> dataDict, boolean rewarded) {
        // 광고 Load

        HashMap data = (HashMap)mAdsData.get(vendor);

        if (vendor.equals("admob")) {
            String unitID = NSDictionary.getStringForKey(dataDict, "unit");
            String key = unitID;
            if (key == null) {
                key = "__DEFAULT__";
            }

            if (!data.containsKey(key)) {
                if (rewarded) {
                    AdMobStore.getMainStore().loadRewardedAdWithUnitID(unitID, false);
                }
                else {
                    AdMobStore.getMainStore().loadInterstitialAdWithUnitID(unitID, false);
                }

                data.put(key, dataDict);
            }
            else {
                // This is a load request, so the rejection is reported as a load failure, not a
                // show failure.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFailToLoadAdForVendor(vendor, dataDict);
                    }
                });
            }
        }
        else if (vendor.equals("unityads")) {
            String placementID = NSDictionary.getStringForKey(dataDict, "placement");
            String key = placementID;
            if (key == null) {
                key = "__DEFAULT__";
            }

            if (!data.containsKey(key)) {
                UnityAdsStore.getMainStore().loadAdWithPlacementID(placementID, false);
                data.put(key, dataDict);
            }
            else {
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFailToLoadAdForVendor(vendor, dataDict);
                    }
                });
            }
        }
        else if (vendor.equals("adcolony")) {
            String zoneID = NSDictionary.getStringForKey(dataDict, "zone");
            String key = zoneID;
            if (key == null) {
                key = "__DEFAULT__";
            }

            if (!data.containsKey(key)) {
                AdColonyStore.getMainStore().loadAdWithZoneID(zoneID, false);
                data.put(key, dataDict);
            }
            else {
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFailToLoadAdForVendor(vendor, dataDict);
                    }
                });
            }
        }
    }

    /**
     * Banner views are not tracked in mAdsData and produce no observer events. The "unityads" name
     * and any unknown vendor return null.
     */
    public View getBannerViewForVendor(Context context, String vendor, HashMap<String, Object> dataDict) {
        if (vendor.equals("admob")) {
            String unit = NSDictionary.getStringForKey(dataDict, "unit");
            return AdMobStore.getMainStore().getBannerViewForAdWithUnitID(context, unit);
        }
        else if (vendor.equals("adcolony")) {
            String zone = NSDictionary.getStringForKey(dataDict, "zone");
            return AdColonyStore.getMainStore().getBannerViewForAdWithZoneID(context, zone);
        }

        return null;
    }


    // MARK: - Vendor Did-Events

    protected void didLoadAdForVendor(String vendor, HashMap<String, Object> dataDict) {
        // Observers are notified from a copy of the list, so an observer that adds or removes
        // itself during its callback does not change the list being iterated.
        synchronized (mObservers) {
            ArrayList<AdsStoreObserver> observers = new ArrayList<>(mObservers);
            for (AdsStoreObserver observer : observers) {
                observer.adsStoreDidLoadAdForVendor(this, vendor, dataDict);
            }
        }
    }

    /**
     * Reached both from vendor load failures and from rejected duplicate loadAdForVendor calls.
     */
    protected void didFailToLoadAdForVendor(String vendor, HashMap<String, Object> dataDict) {
        synchronized (mObservers) {
            ArrayList<AdsStoreObserver> observers = new ArrayList<>(mObservers);
            for (AdsStoreObserver observer : observers) {
                observer.adsStoreDidFailToLoadAdForVendor(this, vendor, dataDict);
            }
        }
    }

    protected void didFinishShowingAdForVendor(String vendor, HashMap<String, Object> dataDict, boolean complete, boolean skipped) {
        synchronized (mObservers) {
            ArrayList<AdsStoreObserver> observers = new ArrayList<>(mObservers);
            for (AdsStoreObserver observer : observers) {
                observer.adsStoreDidFinishShowingAdForVendor(this, vendor, dataDict, complete, skipped);
            }
        }
    }

    /**
     * Reached both from vendor show failures and from rejected duplicate showAdForVendor calls.
     */
    protected void didFailToShowAdForVendor(String vendor, HashMap<String, Object> dataDict) {
        synchronized (mObservers) {
            ArrayList<AdsStoreObserver> observers = new ArrayList<>(mObservers);
            for (AdsStoreObserver observer : observers) {
                observer.adsStoreDidFailToShowAdForVendor(this, vendor, dataDict);
            }
        }
    }


    // MARK: - AdMobStoreObserver

    @Override
    public void adMobStoreDidLoadAdForUnitID(AdMobStore store, String unitID) {
        // admobStore.didLoadAdForUnitID

        HashMap data = (HashMap)mAdsData.get("admob");

        // Maps a null ID to "__DEFAULT__", the same substitution the request methods make when
        // storing the entry.
        if (unitID == null) {
            unitID = "__DEFAULT__";
        }

        // Observers are notified first and the entry is removed afterwards; when no request for
        // this key is pending, the dataDict they receive is null.
        didLoadAdForVendor("admob", (HashMap)data.get(unitID));
        data.remove(unitID);
    }

    @Override
    public void adMobStoreDidFailToLoadAdForUnitIDWithError(AdMobStore store, String unitID, int error) {
        // admobStore.didFailToLoadAdForUnitIDWithError

        HashMap data = (HashMap)mAdsData.get("admob");

        if (unitID == null) {
            unitID = "__DEFAULT__";
        }

        didFailToLoadAdForVendor("admob", (HashMap)data.get(unitID));
        data.remove(unitID);
    }

    /**
     * Start-of-show events are not passed on to AdsStore observers, and the pending entry stays
     * until the finish or fail callback.
     */
    @Override
    public void adMobStoreDidStartShowingAdForUnitID(AdMobStore store, String unitID) {
        // admobStore.didStartShowingAdForUnitID
    }

    @Override
    public void adMobStoreDidFinishShowingAdForUnitID(AdMobStore store, String unitID, boolean rewarded, boolean reward) {
        // admobStore.didFinishShowingAdForUnitID

        HashMap data = (HashMap)mAdsData.get("admob");

        if (unitID == null) {
            unitID = "__DEFAULT__";
        }

        // The vendor's rewarded flag fills the complete argument and its reward flag fills the
        // skipped argument.
        didFinishShowingAdForVendor("admob", (HashMap)data.get(unitID), rewarded, reward);
        data.remove(unitID);
    }

    @Override
    public void adMobStoreDidFailToShowAdForUnitIDWithError(AdMobStore store, String unitID, int error) {
        // admobStore.didFailToShowAdForUnitIDWithError

        HashMap data = (HashMap)mAdsData.get("admob");

        if (unitID == null) {
            unitID = "__DEFAULT__";
        }

        // Removing the entry after a show failure frees the key, so the next showAdForVendor or
        // loadAdForVendor for it reaches the vendor again.
        didFailToShowAdForVendor("admob", (HashMap)data.get(unitID));
        data.remove(unitID);
    }


    // MARK: - UnityAdsStoreObserver

    @Override
    public void unityAdsStoreDidLoadAdForPlacementID(UnityAdsStore store, String placementID) {
        // unityadsStore.didLoadAdForPlacementID

        HashMap data = (HashMap)mAdsData.get("unityads");

        if (placementID == null) {
            placementID = "__DEFAULT__";
        }

        didLoadAdForVendor("unityads", (HashMap)data.get(placementID));
        data.remove(placementID);
    }

    @Override
    public void unityAdsStoreDidFailToLoadAdForPlacementIDWithError(UnityAdsStore store, String placementID, UnityAds.UnityAdsError error) {
        // unityadsStore.didFailToLoadAdForPlacementID

        HashMap data = (HashMap)mAdsData.get("unityads");

        if (placementID == null) {
            placementID = "__DEFAULT__";
        }

        didFailToLoadAdForVendor("unityads", (HashMap)data.get(placementID));
        data.remove(placementID);
    }

    @Override
    public void unityAdsStoreDidStartShowingAdForPlacementID(UnityAdsStore store, String placementID) {
        // unityadsStore.didStartShowingAdForPlacementID
    }

    @Override
    public void unityAdsStoreDidFinishShowingAdForPlacementID(UnityAdsStore store, String placementID, boolean rewarded) {
        // unityadsStore.didFinishShowingAdForPlacementID

        HashMap data = (HashMap)mAdsData.get("unityads");

        if (placementID == null) {
            placementID = "__DEFAULT__";
        }

        // Passes true for complete and the vendor's rewarded flag as the skipped argument.
        didFinishShowingAdForVendor("unityads", (HashMap)data.get(placementID), true, rewarded);
        data.remove(placementID);
    }

    @Override
    public void unityAdsStoreDidFailToShowAdForPlacementIDWithError(UnityAdsStore store, String placementID, UnityAds.UnityAdsError error) {
        // unityadsStore.didFailToShowAdForPlacementIDWithError

        HashMap data = (HashMap)mAdsData.get("unityads");

        if (placementID == null) {
            placementID = "__DEFAULT__";
        }

        // Same failure path as the load case, but reported to observers as a show failure.
        didFailToShowAdForVendor("unityads", (HashMap)data.get(placementID));
        data.remove(placementID);
    }


    // MARK: - AdColonyStoreObserver

    @Override
    public void adColonyStoreDidLoadAdForZoneID(AdColonyStore store, String zoneID) {
        // adcolonyStore.didLoadAdForZoneID

        HashMap data = (HashMap)mAdsData.get("adcolony");

        if (zoneID == null) {
            zoneID = "__DEFAULT__";
        }

        didLoadAdForVendor("adcolony", (HashMap)data.get(zoneID));
        data.remove(zoneID);
    }

    @Override
    public void adColonyStoreDidFailToLoadAdForZoneID(AdColonyStore store, String zoneID) {
        // adcolonyStore.didFailToLoadAdForZoneID

        HashMap data = (HashMap)mAdsData.get("adcolony");

        if (zoneID == null) {
            zoneID = "__DEFAULT__";
        }

        // Failure callbacks for this vendor carry no error value, so only the ID is used.
        didFailToLoadAdForVendor("adcolony", (HashMap)data.get(zoneID));
        data.remove(zoneID);
    }

    @Override
    public void adColonyStoreDidStartShowingAdForZoneID(AdColonyStore store, String zoneID) {
        // adcolonyStore.didStartShowingAdForZoneID
    }

    @Override
    public void adColonyStoreDidFinishShowingAdForZoneID(AdColonyStore store, String zoneID, boolean finished) {
        // adcolonyStore.didFinishShowingAdForZoneID

        HashMap data = (HashMap)mAdsData.get("adcolony");

        if (zoneID == null) {
            zoneID = "__DEFAULT__";
        }

        // Passes true for complete and the vendor's finished flag as the skipped argument.
        didFinishShowingAdForVendor("adcolony", (HashMap)data.get(zoneID), true, finished);
        data.remove(zoneID);
    }

    @Override
    public void adColonyStoreDidFailToShowAdForZoneID(AdColonyStore store, String zoneID) {
        // adcolonyStore.didFailToShowAdForZoneID

        HashMap data = (HashMap)mAdsData.get("adcolony");

        if (zoneID == null) {
            zoneID = "__DEFAULT__";
        }

        // Relays the parked dataDict, which is null if nothing was pending under this zone key.
        didFailToShowAdForVendor("adcolony", (HashMap)data.get(zoneID));
        data.remove(zoneID);
    }


    /**
     * Only detaches from the vendor stores; registered observers and any pending entries in
     * mAdsData are left as they are.
     */
    public void release() {
        // 해제

        AdMobStore.getMainStore().removeObserver(this);
        UnityAdsStore.getMainStore().removeObserver(this);
        AdColonyStore.getMainStore().removeObserver(this);
    }


    /**
     * Each callback carries the vendor name and the dataDict that was parked for the request it
     * answers.
     */
    public interface AdsStoreObserver {
        // 리스너

        void adsStoreDidLoadAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict);
        void adsStoreDidFailToLoadAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict);
        void adsStoreDidFinishShowingAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict, boolean complete, boolean skipped);
        void adsStoreDidFailToShowAdForVendor(AdsStore store, String vendor, HashMap<String, Object> dataDict);
    }
}
