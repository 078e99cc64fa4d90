/*
 * Caches and shows AdMob interstitial and rewarded ads and builds banner views, then reports load
 * and show events to registered observers. Unit IDs come from app settings and are kept as a stack
 * per ad type. The newest settings give the current ID and the oldest, loaded at startup, give the
 * default. Each interstitial or rewarded ad is stored under its requested unit ID, or
 * "__DEFAULT__" when the ID is null. The SDK callbacks find that key by ad identity and use the
 * entry's flags to decide whether to show, notify, or reload. Entries are removed after a close or
 * failure, so the next request builds a fresh ad.
 */
package net.jalsavo.papyrus.vendors.admob;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;

public class AdMobStore {
    private String mBasePath;
    protected AppSettings mAppSettings;
    protected ArrayList<AdMobStoreObserver> mObservers;
    /**
     * Per type ("Interstitial", "Rewarded", "Banner"), a list whose elements are whole unit ID
     * arrays from one settings source, with the newest at index 0.
     */
    protected HashMap<String, ArrayList<Object>> mUnitIDs;
    /**
     * Keyed by the caller's unit ID, or "__DEFAULT__" for a null ID; an entry exists only while
     * its ad is loading, loaded or showing.
     */
    protected HashMap<String, AdMobStoreInterstitial> mInterstitials;
    protected HashMap<String, AdMobStoreRewardedAd> mRewardedAds;
    /**
     * Drives the fill-rate choice between the current and default unit IDs.
     */
    protected Random mRandom;

    //------------------------------------------------------------------------------------------------

    private static AdMobStore sMainStore = null;

    /**
     * Lazily creates one shared store rooted at "AdMob" under the library directory; later calls
     * return that same instance.
     */
    public static AdMobStore getMainStore() {
        if (AdMobStore.sMainStore == null) {
            String basePath = NSString.getStringByAppendingPathComponent(
                    BaseKit.getPathForLibraryDirectory(),
                    "AdMob");
            AdMobStore.sMainStore = new AdMobStore(basePath);
        }
        return AdMobStore.sMainStore;
    }

    public AdMobStore(String basePath) {
        mBasePath = basePath;
        // The directory is created with the flag set to true when it is missing, so the store's
        // base path exists before any use.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mAppSettings = AppSettings.getMainSettings();
        mObservers = new ArrayList<AdMobStoreObserver>();
        // All three type keys are filled up front, so loadAdsWithSettings and the unit ID lookups
        // can call get(type) without a null check.
        mUnitIDs = new HashMap<String, ArrayList<Object>>() {{
            put("Interstitial", new ArrayList<Object>());
            put("Rewarded", new ArrayList<Object>());
            put("Banner", new ArrayList<Object>());
        }};
        mInterstitials = new HashMap<String, AdMobStoreInterstitial>();
        mRewardedAds = new HashMap<String, AdMobStoreRewardedAd>();
        mRandom = new Random();
        mRandom.setSeed(System.currentTimeMillis());
        // Runs last because it reads mAppSettings and pushes into mUnitIDs, so both must already
        // be set up.
        configureAds();
    }

    /**
     * Reads the application ID from the app's metadata under the standard AdMob key;
     * MobileAds.initialize receives this value.
     */
    public String getAppID() {
        return BaseKit.getMetaDataForKey("com.google.android.gms.ads.APPLICATION_ID");
    }

    /**
     * Ignores duplicates, so an observer that registers twice is still called once per event.
     */
    public void addObserver(AdMobStoreObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void removeObserver(AdMobStoreObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /*====================================================================================
     *  광고 설정
    ------------------------------------------------------------------------------------*/

    public void loadAdsWithSettings(AppSettings appSettings) {
        // For each type, the Android-specific key path is tried first and the shared
        // "AdMob/UnitIDs" path is the fallback; a missing or empty array leaves that type's stack
        // unchanged.
        for (String type : NSArray.getArrayWithObjects(new String[]{"Interstitial", "Rewarded", "Banner"})) {
            String keyPath = String.format("AdMob/Android/UnitIDs/%s", type);
            ArrayList<Object> unitIDs = appSettings.getArrayAtPath(keyPath);
            if (unitIDs == null) {
                keyPath = String.format("AdMob/UnitIDs/%s", type);
                unitIDs = appSettings.getArrayAtPath(keyPath);
            }
            if (unitIDs != null && unitIDs.size() > 0) {
                // The whole array is pushed as one element at index 0, making it the current
                // source while earlier pushes move toward the end, where the default is read.
                mUnitIDs.get(type).add(0, unitIDs);
            }
        }
    }

    public void unloadAdsWithSettings(AppSettings appSettings) {
        // Undoes loadAdsWithSettings for the same settings by looking up the arrays with the same
        // Android-first fallback.
        for (String type : NSArray.getArrayWithObjects(new String[]{"Interstitial", "Rewarded", "Banner"})) {
            String keyPath = String.format("AdMob/Android/UnitIDs/%s", type);
            ArrayList<Object> unitIDs = appSettings.getArrayAtPath(keyPath);
            if (unitIDs == null) {
                keyPath = String.format("AdMob/UnitIDs/%s", type);
                unitIDs = appSettings.getArrayAtPath(keyPath);
            }
            if (unitIDs != null && unitIDs.size() > 0) {
                // Only the top of the stack is checked; when getFirstObject yields null, nothing
                // is removed.
                ArrayList<Object> oldUnitIDs = (ArrayList<Object>) NSArray.getFirstObject(mUnitIDs.get(type));
                // The match is decided by the first ID alone. If other settings were pushed later
                // with a different first ID, nothing is removed for that type.
                if (oldUnitIDs != null &&
                    oldUnitIDs.get(0).equals(unitIDs.get(0)))
                {
                    mUnitIDs.get(type).remove(0);
                }
            }
        }
    }

    /*====================================================================================
     *  전면광고
     ------------------------------------------------------------------------------------*/

    public void showInterstitialWithUnitID(final String unitID, boolean reloadsWhenDone) {
        // May differ from unitID through the fill-rate draw, while the map key still uses the
        // caller's unitID.
        String actualUnitID = getActualUnitIDForType("Interstitial", unitID);
        String key = (unitID != null ? unitID : "__DEFAULT__");

        // With no entry yet, an ad is created with loadsOnly false, so onAdLoaded shows it as soon
        // as loading finishes.
        if (!mInterstitials.containsKey(key)) {
            AdMobStoreInterstitial storeAd = new AdMobStoreInterstitial(reloadsWhenDone, false, false);
            mInterstitials.put(key, storeAd);

            storeAd.ad = new InterstitialAd(BaseKit.getApplication());
            storeAd.ad.setAdUnitId(actualUnitID);
            storeAd.ad.setAdListener(storeAd.adListener);
            storeAd.ad.loadAd(createAdRequest());
        } else {
            AdMobStoreInterstitial storeAd = mInterstitials.get(key);
            // A cached and loaded ad is shown now. The flags are updated so the later onAdClosed
            // reload choice follows this call and not the earlier load.
            if (storeAd.ad.isLoaded()) {
                storeAd.ad.show();
                storeAd.reloadsWhenDone = reloadsWhenDone;
                storeAd.loadsOnly = false;
            } else {
                // The entry exists but is still loading, so a show failure with error -1 is
                // reported through performBlockAfterDelay rather than inline.
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        didFailToShowAdForUnitIDWithError(unitID, -1);
                    }
                });
            }
        }
    }

    /**
     * Preloads an interstitial without showing it. When ignoreNotify is true, load success and
     * failure reach no observer, which is how onAdClosed reloads silently.
     */
    public void loadInterstitialAdWithUnitID(final String unitID, final boolean ignoreNotify) {
        String actualUnitID = getActualUnitIDForType("Interstitial", unitID);
        String key = (unitID != null ? unitID : "__DEFAULT__");

        // The new entry has loadsOnly true, so onAdLoaded only notifies and does not show.
        if (!mInterstitials.containsKey(key)) {
            AdMobStoreInterstitial storeAd = new AdMobStoreInterstitial(false, true, ignoreNotify);
            mInterstitials.put(key, storeAd);

            storeAd.ad = new InterstitialAd(BaseKit.getApplication());
            storeAd.ad.setAdUnitId(actualUnitID);
            storeAd.ad.setAdListener(storeAd.adListener);
            storeAd.ad.loadAd(new AdRequest.Builder().build());
        } else {
            AdMobStoreInterstitial storeAd = mInterstitials.get(key);
            // For an entry that already exists, no new load is started; the current state is
            // reported through a deferred callback, with -1 as the error when not yet loaded.
            if (storeAd.ad.isLoaded()) {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            didLoadAdForUnitID(unitID);
                        }
                    });
                }
            } else {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            didFailToLoadAdForUnitIDWithError(unitID, -1);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false when no entry exists, for example after a close or failed load removed it,
     * even if that unit was used before.
     */
    public boolean isReadyForInterstitialAdWithUnitID(String unitID) {
        String key = (unitID != null ? unitID : "__DEFAULT__");

        if (mInterstitials.containsKey(key)) {
            AdMobStoreInterstitial storeAd = mInterstitials.get(key);
            return storeAd.ad.isLoaded();
        }
        return false;
    }

    /*====================================================================================
     *  보상형 광고
     ------------------------------------------------------------------------------------*/

    public void showRewardedAdWithUnitID(final String unitID, boolean reloadsWhenDone) {
        // Same flow as showInterstitialWithUnitID, but RewardedAd takes its unit ID in the
        // constructor and loads through adLoadCallback.
        String actualUnitID = getActualUnitIDForType("Rewarded", unitID);
        String key = (unitID != null ? unitID : "__DEFAULT__");

        if (!mRewardedAds.containsKey(key)) {
            AdMobStoreRewardedAd storeAd = new AdMobStoreRewardedAd(reloadsWhenDone, false, false);
            mRewardedAds.put(key, storeAd);

            storeAd.ad = new RewardedAd(BaseKit.getApplication(), actualUnitID);
            storeAd.ad.loadAd(createAdRequest(), storeAd.adLoadCallback);
        } else {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(key);
            // Shown on the main activity with the entry's own adCallback, so open, reward, close
            // and failure events reach this store.
            if (storeAd.ad.isLoaded()) {
                storeAd.ad.show(BaseKit.getMainActivity(), storeAd.adCallback);
                storeAd.reloadsWhenDone = reloadsWhenDone;
                storeAd.loadsOnly = false;
            } else {
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        didFailToShowAdForUnitIDWithError(unitID, -1);
                    }
                });
            }
        }
    }

    /**
     * Rewarded counterpart of loadInterstitialAdWithUnitID, with the same entry flags and deferred
     * notifications for an existing entry.
     */
    public void loadRewardedAdWithUnitID(final String unitID, final boolean ignoreNotify) {
        String actualUnitID = getActualUnitIDForType("Rewarded", unitID);
        String key = (unitID != null ? unitID : "__DEFAULT__");

        if (!mRewardedAds.containsKey(key)) {
            AdMobStoreRewardedAd storeAd = new AdMobStoreRewardedAd(false, true, ignoreNotify);
            mRewardedAds.put(key, storeAd);

            storeAd.ad = new RewardedAd(BaseKit.getApplication(), actualUnitID);
            storeAd.ad.loadAd(createAdRequest(), storeAd.adLoadCallback);
        } else {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(key);
            if (storeAd.ad.isLoaded()) {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            didLoadAdForUnitID(unitID);
                        }
                    });
                }
            } else {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            didFailToLoadAdForUnitIDWithError(unitID, -1);
                        }
                    });
                }
            }
        }
    }

    public boolean isReadyForRewardedAdWithUnitID(String unitID) {
        String key = (unitID != null ? unitID : "__DEFAULT__");

        if (mRewardedAds.containsKey(key)) {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(key);
            return storeAd.ad.isLoaded();
        }
        return false;
    }

    /*====================================================================================
     *  배너
     ------------------------------------------------------------------------------------*/

    public View getBannerViewForAdWithUnitID(Context context, String unitID) {
        // Banners go through the fill-rate choice but are not cached or tracked. Each call returns
        // a new AdView that the caller must place in a layout.
        String actualUnitID = getActualUnitIDForType("Banner", unitID);

        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(actualUnitID);
        adView.loadAd(createAdRequest());

        return adView;
    }

    /*====================================================================================
     *  내부 메쏘드
     ------------------------------------------------------------------------------------*/

    private void configureAds() {
        // Test device IDs are set when the app is debuggable or runs in sandbox mode, and requests
        // are built with the default configuration otherwise.
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        if (BaseKit.isDebuggable() || BaseKit.usesSandbox()) {
            final ArrayList<String> testDeviceIds = new ArrayList<String>() {{
                add("B3EEABB8EE11C2BE770B684D95219ECB");
            }};
            builder.setTestDeviceIds(testDeviceIds);
        }
        // The SDK is initialized with the manifest app ID before the request configuration is
        // applied.
        MobileAds.initialize(BaseKit.getApplication(), this.getAppID());
        MobileAds.setRequestConfiguration(builder.build());

        // The main settings are pushed first, so their arrays end up at the bottom of each stack
        // and serve as the default unit IDs.
        loadAdsWithSettings(mAppSettings);
    }

    private String getActualUnitIDForType(String type, String unitID) {
        // A null unitID means the current ID, the first entry of the newest array for the type.
        String actualUnitID = (unitID != null ? unitID : getCurrentUnitIDForType(type));

        float fillRate = getFillRate();
        // nextInt(100) gives 0 to 99. With a fill rate of 0.5, draws 51 to 99 (49 of 100) switch
        // to the default ID. With the fallback rate of 1.0 the limit is 100 and no draw switches.
        if (mRandom.nextInt(100) > (fillRate * 100)) {
            actualUnitID = getDefaultUnitIDForType(type);
        }
        return actualUnitID;
    }

    private String getCurrentUnitIDForType(String type) {
        // Only the first ID of the newest array is ever used; the other IDs in that array are not
        // read here.
        ArrayList<Object> candidates = (ArrayList<Object>) NSArray.getFirstObject(mUnitIDs.get(type));
        if (candidates != null) {
            return (String) NSArray.getFirstObject(candidates);
        }
        return null;
    }

    private String getDefaultUnitIDForType(String type) {
        // Reads the oldest array in the stack; when only one array is loaded, current and default
        // resolve to the same ID.
        ArrayList<Object> candidates = (ArrayList<Object>) NSArray.getLastObject(mUnitIDs.get(type));
        if (candidates != null) {
            return (String) NSArray.getFirstObject(candidates);
        }
        return null;
    }

    private float getFillRate() {
        // Falls back to 1.0 when settings have no "AdMob/FillRate", which always keeps the
        // requested or current unit ID.
        return mAppSettings.getFloatValueAtPath("AdMob/FillRate", 1.0f);
    }

    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Here only debuggability is checked, whereas configureAds also adds test devices when
        // sandbox mode is used.
        if (BaseKit.isDebuggable()) {
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        return builder.build();
    }

    //- 옵저버 노티

    protected void didLoadAdForUnitID(String unitID) {
        synchronized (mObservers) {
            // The loop runs over a snapshot, so an observer can add or remove observers during its
            // callback without disturbing the iteration. Holding the lock also keeps other threads
            // from changing the list meanwhile.
            ArrayList<AdMobStoreObserver> observers = new ArrayList<AdMobStoreObserver>(mObservers);
            for (AdMobStoreObserver observer : observers) {
                observer.adMobStoreDidLoadAdForUnitID(this, unitID);
            }
        }
    }

    protected void didFailToLoadAdForUnitIDWithError(String unitID, int error) {
        synchronized (mObservers) {
            ArrayList<AdMobStoreObserver> observers = new ArrayList<AdMobStoreObserver>(mObservers);
            for (AdMobStoreObserver observer : observers) {
                observer.adMobStoreDidFailToLoadAdForUnitIDWithError(this, unitID, error);
            }
        }
    }

    protected void didStartShowingAdForUnitID(String unitID) {
        synchronized (mObservers) {
            ArrayList<AdMobStoreObserver> observers = new ArrayList<AdMobStoreObserver>(mObservers);
            for (AdMobStoreObserver observer : observers) {
                observer.adMobStoreDidStartShowingAdForUnitID(this, unitID);
            }
        }
    }

    protected void didFinishShowingAdForUnitID(String unitID, boolean rewarded, boolean userEarnedReward) {
        synchronized (mObservers) {
            ArrayList<AdMobStoreObserver> observers = new ArrayList<AdMobStoreObserver>(mObservers);
            for (AdMobStoreObserver observer : observers) {
                observer.adMobStoreDidFinishShowingAdForUnitID(this, unitID, rewarded, userEarnedReward);
            }
        }
    }

    protected void didFailToShowAdForUnitIDWithError(String unitID, int error) {
        synchronized (mObservers) {
            ArrayList<AdMobStoreObserver> observers = new ArrayList<AdMobStoreObserver>(mObservers);
            for (AdMobStoreObserver observer : observers) {
                observer.adMobStoreDidFailToShowAdForUnitIDWithError(this, unitID, error);
            }
        }
    }

    /*==========================================================================================
     *  AdMob 관련 코드
    ------------------------------------------------------------------------------------------*/

    protected String getAdsKeyForInterstitialAd(InterstitialAd ad) {
        // Finds the entry by object identity with a linear scan. A null result means the entry was
        // already removed, and the callers then ignore the event.
        for (String keyName : mInterstitials.keySet()) {
            AdMobStoreInterstitial storeAd = mInterstitials.get(keyName);
            if (storeAd.ad == ad) {
                return keyName;
            }
        }
        return null;
    }

    protected String getAdsKeyForRewardedAd(RewardedAd ad) {
        for (String keyName : mRewardedAds.keySet()) {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(keyName);
            if (storeAd.ad == ad) {
                return keyName;
            }
        }
        return null;
    }

    /**
     * Per-request state. loadsOnly means cache without showing, ignoreNotify suppresses only load
     * notifications, and reloadsWhenDone preloads a new ad after close.
     */
    private class AdMobStoreAd {
        public boolean reloadsWhenDone;
        public boolean loadsOnly;
        public boolean ignoreNotify;

        public AdMobStoreAd(boolean reloadsWhenDone, boolean loadsOnly, boolean ignoreNotify) {
            this.reloadsWhenDone = reloadsWhenDone;
            this.loadsOnly = loadsOnly;
            this.ignoreNotify = ignoreNotify;
        }
    }

    private class AdMobStoreInterstitial extends AdMobStoreAd {
        public InterstitialAd ad;
        /**
         * The listener is built before ad is assigned but reads the field only when called, so it
         * forwards the ad set later by the show and load methods.
         */
        public AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                AdMobStore.this.onAdLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                AdMobStore.this.onAdFailedToLoad(ad, error);
            }

            @Override
            public void onAdOpened() {
                AdMobStore.this.onAdOpened(ad);
            }

            @Override
            public void onAdClosed() {
                AdMobStore.this.onAdClosed(ad);
            }
        };

        public AdMobStoreInterstitial(boolean reloadsWhenDone, boolean loadsOnly, boolean ignoreNotify) {
            super(reloadsWhenDone, loadsOnly, ignoreNotify);
        }
    }

    private class AdMobStoreRewardedAd extends AdMobStoreAd {
        public RewardedAd ad;
        public boolean rewardEarned;

        public AdMobStoreRewardedAd(boolean reloadsWhenDone, boolean loadsOnly, boolean ignoreNotify) {
            super(reloadsWhenDone, loadsOnly, ignoreNotify);
        }

        /**
         * Passed to loadAd; like the interstitial listener, it reads ad at callback time.
         */
        public RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                AdMobStore.this.onRewardedAdLoaded(ad);
            }

            @Override
            public void onRewardedAdFailedToLoad(int error) {
                AdMobStore.this.onRewardedAdFailedToLoad(ad, error);
            }
        };

        /**
         * Shared by both show paths, so reward tracking and close handling act on this entry.
         */
        public RewardedAdCallback adCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                AdMobStore.this.onRewardedAdOpened(ad);
            }

            @Override
            public void onRewardedAdClosed() {
                AdMobStore.this.onRewardedAdClosed(ad);
            }

            @Override
            public void onUserEarnedReward(RewardItem item) {
                AdMobStore.this.onUserEarnedReward(ad, item);
            }

            @Override
            public void onRewardedAdFailedToShow(int error) {
                AdMobStore.this.onRewardedAdFailedToShow(ad, error);
            }
        };
    }

    /**
     * A load started by a show request shows the ad now, while a preload only notifies unless
     * ignoreNotify is set.
     */
    public void onAdLoaded(InterstitialAd ad) {
        String key = getAdsKeyForInterstitialAd(ad);
        if (key != null) {
            AdMobStoreInterstitial storeAd = mInterstitials.get(key);
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            if (storeAd.loadsOnly) {
                // 캐쉬하기
                if (!storeAd.ignoreNotify) {
                    didLoadAdForUnitID(unitID);
                }
            } else {
                // 보여주기
                ad.show();
            }
        }
    }

    public void onAdFailedToLoad(InterstitialAd ad, int error) {
        String key = getAdsKeyForInterstitialAd(ad);
        if (key != null) {
            AdMobStoreInterstitial storeAd = mInterstitials.get(key);
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            // The entry is dropped so a later show or load creates a new ad instead of finding a
            // failed one.
            mInterstitials.remove(key);

            // Failures of show requests are reported as show failures, because the caller asked to
            // show and not to load.
            if (storeAd.loadsOnly) {
                if (!storeAd.ignoreNotify) {
                    didFailToLoadAdForUnitIDWithError(unitID, error);
                }
            } else {
                didFailToShowAdForUnitIDWithError(unitID, error);
            }
        }
    }

    public void onAdOpened(InterstitialAd ad) {
        String key = getAdsKeyForInterstitialAd(ad);
        if (key != null) {
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            didStartShowingAdForUnitID(unitID);
        }
    }

    /**
     * Closing removes the entry before reloading, so loadInterstitialAdWithUnitID sees no key and
     * starts a new preload under the same key.
     */
    public void onAdClosed(InterstitialAd ad) {
        String key = getAdsKeyForInterstitialAd(ad);
        if (key != null) {
            AdMobStoreInterstitial storeAd = mInterstitials.get(key);
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            mInterstitials.remove(key);

            // Interstitials report rewarded false and userEarnedReward true.
            didFinishShowingAdForUnitID(unitID, false, true);
            // The reload passes ignoreNotify true, so observers get no load event for it.
            if (storeAd.reloadsWhenDone) {
                loadInterstitialAdWithUnitID(unitID, true);
            }
        }
    }

    /**
     * Mirrors onAdLoaded, showing on the main activity through the entry's adCallback for show
     * requests.
     */
    public void onRewardedAdLoaded(RewardedAd ad) {
        String key = getAdsKeyForRewardedAd(ad);
        if (key != null) {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(key);
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            if (storeAd.loadsOnly) {
                // 캐쉬하기
                if (!storeAd.ignoreNotify) {
                    didLoadAdForUnitID(unitID);
                }
            } else {
                // 보여주기
                ad.show(BaseKit.getMainActivity(), storeAd.adCallback);
            }
        }
    }

    /**
     * Same removal and load-versus-show reporting as onAdFailedToLoad.
     */
    public void onRewardedAdFailedToLoad(RewardedAd ad, int error) {
        String key = getAdsKeyForRewardedAd(ad);
        if (key != null) {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(key);
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            mRewardedAds.remove(key);

            if (storeAd.loadsOnly) {
                if (!storeAd.ignoreNotify) {
                    didFailToLoadAdForUnitIDWithError(unitID, error);
                }
            } else {
                didFailToShowAdForUnitIDWithError(unitID, error);
            }
        }
    }

    public void onRewardedAdOpened(RewardedAd ad) {
        String key = getAdsKeyForRewardedAd(ad);
        if (key != null) {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(key);
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            // Reset at each open, so a reward counts only if onUserEarnedReward fires during this
            // showing.
            storeAd.rewardEarned = false;
            didStartShowingAdForUnitID(unitID);
        }
    }

    public void onRewardedAdClosed(RewardedAd ad) {
        String key = getAdsKeyForRewardedAd(ad);
        if (key != null) {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(key);
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            mRewardedAds.remove(key);

            // Reports rewarded true with the rewardEarned flag, which is false unless
            // onUserEarnedReward ran after the open.
            didFinishShowingAdForUnitID(unitID, true, storeAd.rewardEarned);
            if (storeAd.reloadsWhenDone) {
                loadRewardedAdWithUnitID(unitID, true);
            }
        }
    }

    /**
     * Only sets the flag; observers learn of the reward when the ad closes.
     */
    public void onUserEarnedReward(RewardedAd ad, RewardItem item) {
        String key = getAdsKeyForRewardedAd(ad);
        if (key != null) {
            AdMobStoreRewardedAd storeAd = mRewardedAds.get(key);
            storeAd.rewardEarned = true;
        }
    }

    /**
     * Unlike a close, a show failure removes the entry without any reload, whatever
     * reloadsWhenDone holds.
     */
    public void onRewardedAdFailedToShow(RewardedAd ad, int error) {
        String key = getAdsKeyForRewardedAd(ad);
        if (key != null) {
            String unitID = (!key.equals("__DEFAULT__") ? key : null);
            mRewardedAds.remove(key);

            didFailToShowAdForUnitIDWithError(unitID, error);
        }
    }

    /*==========================================================================================
     *  기타
    ------------------------------------------------------------------------------------------*/

    public void release() {
        // Hands back the settings obtained in the constructor; cached ads and the shared instance
        // are left as they are.
        AppSettings.releaseMainSettings(mAppSettings);
    }

    /*==========================================================================================
     *  인터페이스
    ------------------------------------------------------------------------------------------*/

    public interface AdMobStoreObserver {
        /**
         * For every callback, a null unitID means the request used the default key.
         */
        void adMobStoreDidLoadAdForUnitID(AdMobStore store, String unitID);
        void adMobStoreDidFailToLoadAdForUnitIDWithError(AdMobStore store, String unitID, int error);
        void adMobStoreDidStartShowingAdForUnitID(AdMobStore store, String unitID);
        /**
         * For interstitials rewarded is false and reward is true. For rewarded ads, reward tells
         * whether the user earned it before closing.
         */
        void adMobStoreDidFinishShowingAdForUnitID(AdMobStore store, String unitID, boolean rewarded, boolean reward);
        void adMobStoreDidFailToShowAdForUnitIDWithError(AdMobStore store, String unitID, int error);
    }
}
