/*
 * Wraps AdColony SDK interstitial ads in one shared store. It reads the app ID, zone IDs and fill
 * rate from AppSettings and reports each ad's lifecycle to registered observers. Zone IDs for each
 * ad type are held as a stack of lists: loading settings pushes a list at the front, unloading
 * pops it, the front list gives the current zone and the back list gives the default.
 * showAdWithZoneID and loadAdWithZoneID pick a zone, keep one Interstitial entry per caller key
 * and request ads from the SDK, and the SDK callbacks update that entry and notify observers.
 */
package net.jalsavo.papyrus.vendors.adcolony;

import android.content.Context;
import android.view.View;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;

public class AdColonyStore {
    private String mBasePath;
    protected AppSettings mAppSettings;
    protected ArrayList<AdColonyObserver> mObservers;
    /**
     * Maps "Interstitial" and "Banner" to a stack of zone ID lists. Index 0 holds the most
     * recently pushed list and the last element the earliest one, so with a single list both ends
     * are the same list.
     */
    protected HashMap<String, ArrayList<Object>> mZoneIDs;
    /**
     * Keyed by the zoneID the caller passed, or "__DEFAULT__" for null, never by the zone actually
     * requested. An entry lives from the request until the request is not filled, a show fails, or
     * the ad closes.
     */
    protected HashMap<String, Interstitial> mInterstitials;
    protected Random mRandom;

    private static AdColonyStore sMainStore;
    /**
     * Set once the first store has run configureAds, so any later store built directly skips
     * pushing zone IDs from settings.
     */
    private static boolean sInitialized;

    public interface AdColonyObserver {
        void adColonyStoreDidLoadAdForZoneID(AdColonyStore s, String zoneID);
        void adColonyStoreDidFailToLoadAdForZoneID(AdColonyStore s, String zoneID);
        void adColonyStoreDidStartShowingAdForZoneID(AdColonyStore s, String zoneID);
        void adColonyStoreDidFinishShowingAdForZoneID(AdColonyStore s, String zoneID, boolean finished);
        void adColonyStoreDidFailToShowAdForZoneID(AdColonyStore s, String zoneID);
    }

    /**
     * Lazily builds the shared store on first call, rooted at an AdColony directory under the
     * library path.
     */
    public static AdColonyStore getMainStore() {
        if (sMainStore == null) {
            String basePath = NSString.getStringByAppendingPathComponent(
                    BaseKit.getPathForLibraryDirectory(),
                    "AdColony");
            sMainStore = new AdColonyStore(basePath);
        }
        return sMainStore;
    }

    public AdColonyStore(String basePath) {
        mBasePath = basePath;

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        mAppSettings = AppSettings.getMainSettings();

        mObservers = new ArrayList<>();

        // Only these two types are pre-registered. The zone helpers call mZoneIDs.get(type)
        // without a null check, so they rely on the type being one of these.
        mZoneIDs = new HashMap<String, ArrayList<Object>>() {{
            put("Interstitial", new ArrayList<>());
            put("Banner", new ArrayList<>());
        }};

        mInterstitials = new HashMap<>();

        mRandom = new Random();
        mRandom.setSeed(System.currentTimeMillis());

        // Must run after mZoneIDs exists, because loadAdsWithSettings writes into it.
        configureAds();
    }

    public void addObserver(AdColonyObserver o) {
        synchronized (mObservers) {
            // Adding the same observer twice leaves a single registration, so it is notified once
            // per event.
            if (!mObservers.contains(o))
                mObservers.add(o);
        }
    }

    public void removeObserver(AdColonyObserver o) {
        synchronized (mObservers) {
            mObservers.remove(o);
        }
    }

    public String getAppID() {
        // The Android-specific key wins; the shared key is the fallback, and the result is null if
        // neither is set.
        String appID = mAppSettings.getStringAtPath("AdColony/Android/AppID");
        if (appID == null)
            appID = mAppSettings.getStringAtPath("AdColony/AppID");
        return appID;
    }

    public void loadAdsWithSettings(AppSettings appSettings) {
        for (String type : NSArray.getArrayWithObjects(new String[]{"Interstitial", "Banner"})) {
            ArrayList<Object> zoneIDs = appSettings.getArrayAtPath(String.format("AdColony/Android/ZoneIDs/%s", type));
            if (zoneIDs == null)
                zoneIDs = appSettings.getArrayAtPath(String.format("AdColony/ZoneIDs/%s", type));
            if (zoneIDs != null && zoneIDs.size() > 0) {
                // A type's list is pushed to the front only when the SDK accepts the
                // configuration, making its first ID the current zone for that type.
                if (AdColony.configure(BaseKit.getApplication(),
                        getAppID(),
                        zoneIDs.toArray(new String[0]))) {
                    mZoneIDs.get(type).add(0, zoneIDs);
                }
            }
        }
    }

    public void unloadAdsWithSettings(AppSettings appSettings) {
        for (String type : NSArray.getArrayWithObjects(new String[]{"Interstitial", "Banner"})) {
            ArrayList<Object> zoneIDs = appSettings.getArrayAtPath(String.format("AdColony/Android/ZoneIDs/%s", type));
            if (zoneIDs == null)
                zoneIDs = appSettings.getArrayAtPath(String.format("AdColony/ZoneIDs/%s", type));
            if (zoneIDs != null && zoneIDs.size() > 0) {
                // Pops only when the front list starts with the same ID as these settings, so
                // unloading settings that are not the most recent push is a no-op. For example,
                // with a stack [[B1,B2],[A1]], unloading settings whose list starts with A1
                // changes nothing.
                List<Object> existingZoneIDs = (List<Object>) NSArray.getFirstObject(mZoneIDs.get(type));
                if (existingZoneIDs != null && !existingZoneIDs.isEmpty()) {
                    if (existingZoneIDs.get(0).equals(zoneIDs.get(0)))
                        mZoneIDs.get(type).remove(0);
                }
            }
        }
    }

    /**
     * With no entry, this creates one, requests an ad and shows it as soon as the request fills.
     * With a ready entry it shows the cached ad. With a pending entry it reports a failure to
     * show.
     */
    public void showAdWithZoneID(final String zoneID, boolean reloadsWhenDone) {
        String actualZoneID = getActualZoneIDForType("Interstitial", zoneID);
        final String adsKey = zoneID != null ? zoneID : "__DEFAULT__";
        if (!mInterstitials.containsKey(adsKey)) {
            mInterstitials.put(adsKey, new Interstitial(reloadsWhenDone));
            configureAdWithZoneID(actualZoneID, "Interstitial");
            AdColony.requestInterstitial(actualZoneID, new AdColonyInterstitialListener() {
                @Override
                public void onRequestFilled(AdColonyInterstitial ad) {
                    Interstitial i = mInterstitials.get(adsKey);
                    i.ad = ad;
                    i.isReady = true;
                    // On a failed show the entry is dropped, so the next call starts a fresh
                    // request instead of reusing the dead ad.
                    if (!ad.show()) {
                        mInterstitials.remove(adsKey);
                        // The failure is posted through performBlockAfterDelay rather than called
                        // inline, so observers hear of it outside the SDK callback.
                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                            @Override
                            public void run() {
                                didFailToShowAdForZoneID(zoneID);
                            }
                        });
                    }
                }

                @Override
                public void onRequestNotFilled(final AdColonyZone zone) {
                    mInterstitials.remove(adsKey);
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            didFailToShowAdForZoneID(zoneID);
                        }
                    });
                }

                @Override
                public void onOpened(AdColonyInterstitial ad) {
                    didStartShowingAdForZoneID(zoneID);
                }

                @Override
                public void onClosed(AdColonyInterstitial i) {
                    Interstitial ii = mInterstitials.get(adsKey);
                    mInterstitials.remove(adsKey);
                    didFinishShowingAdForZoneID(zoneID, true);
                    // The reload passes ignoreNotify as true, so it preloads silently. It reuses
                    // the caller's zoneID, so a null zone goes through fill-rate selection again.
                    if (ii.reloadsWhenDone)
                        loadAdWithZoneID(zoneID, true);
                }
            });

        } else {
            Interstitial i = mInterstitials.get(adsKey);
            if (i.isReady) {
                if (i.ad.show()) {
                    // The flag is updated on the entry, not on the listener. An ad preloaded by
                    // loadAdWithZoneID therefore still reloads on close when this call asks for
                    // it, because that listener's onClosed reads the entry.
                    i.reloadsWhenDone = reloadsWhenDone;
                } else {
                    mInterstitials.remove(adsKey);
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            didFailToShowAdForZoneID(zoneID);
                        }
                    });
                }

            } else {
                // A request is still in flight. The entry is kept so that request can still fill,
                // but this show attempt is reported as failed.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFailToShowAdForZoneID(zoneID);
                    }
                });
            }
        }
    }

    /**
     * Preloads without showing, creating the entry with reloadsWhenDone false. ignoreNotify
     * suppresses only the load and fail-to-load events; open and close events are always sent.
     */
    public void loadAdWithZoneID(final String zoneID, final boolean ignoreNotify) {
        String actualZoneID = getActualZoneIDForType("Interstitial", zoneID);
        final String adsKey = zoneID != null ? zoneID : "__DEFAULT__";
        if (!mInterstitials.containsKey(adsKey)) {
            mInterstitials.put(adsKey, new Interstitial(false));
            configureAdWithZoneID(actualZoneID, "Interstitial");
            AdColony.requestInterstitial(actualZoneID, new AdColonyInterstitialListener() {
                @Override
                public void onRequestFilled(AdColonyInterstitial ad) {
                    Interstitial i = mInterstitials.get(adsKey);
                    i.ad = ad;
                    i.isReady = true;
                    if (!ignoreNotify)
                        didLoadAdForZoneID(zoneID);
                }

                @Override
                public void onRequestNotFilled(AdColonyZone zone) {
                    mInterstitials.remove(adsKey);
                    if (!ignoreNotify) {
                        BaseKit.performBlockAfterDelay(10, new Runnable() {
                            @Override
                            public void run() {
                                didFailToLoadAdForZoneID(zoneID);
                            }
                        });
                    }
                }

                @Override
                public void onOpened(AdColonyInterstitial ad) {
                    didStartShowingAdForZoneID(zoneID);
                }

                @Override
                public void onClosed(AdColonyInterstitial i) {
                    Interstitial ii = mInterstitials.get(adsKey);
                    mInterstitials.remove(adsKey);
                    didFinishShowingAdForZoneID(zoneID, true);
                    if (ii.reloadsWhenDone)
                        loadAdWithZoneID(zoneID, true);
                }
            });

        } else {
            // An existing entry triggers no new request: a ready entry reports loaded and a
            // pending one reports a load failure, both deferred.
            Interstitial i = mInterstitials.get(adsKey);
            if (i.isReady) {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            didLoadAdForZoneID(zoneID);
                        }
                    });
                }
            } else {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            didFailToLoadAdForZoneID(zoneID);
                        }
                    });
                }
            }
        }
    }

    public View getBannerViewForAdWithZoneID(Context context, String zoneID) {
        return null;
    }

    /**
     * True only after a request has filled and before its entry is removed by a failed show or a
     * close.
     */
    public boolean isReadyForAdWithZoneID(String zoneID) {
        String adsKey = zoneID != null ? zoneID : "__DEFAULT__";
        if (mInterstitials.containsKey(adsKey)) {
            Interstitial i = mInterstitials.get(adsKey);
            return i.isReady;
        }
        return false;
    }

    private void configureAds() {
        if (getAppID() != null) {
            // Only the first store loads settings, and only when an app ID exists. sInitialized is
            // set either way, so if the first store had no app ID, later stores do not load
            // settings either.
            if (!sInitialized) {
                loadAdsWithSettings(mAppSettings);
            }
        }
        sInitialized = true;
    }

    private void configureAdWithZoneID(String zoneID, String type) {
        // If the type's stack is empty, an empty list is pushed first. Each new zone is appended
        // to the front list, so the current zone changes only when that list was empty. For
        // example, with an empty stack, showing "Z1" makes [Z1] the front list, and later null
        // requests resolve to Z1.
        List<String> zoneIDs = (List<String>) NSArray.getFirstObject(mZoneIDs.get(type));
        if (zoneIDs == null) {
            zoneIDs = new ArrayList<>();
            mZoneIDs.get(type).add(0, zoneIDs);
        }
        if (!zoneIDs.contains(zoneID)) {
            if (AdColony.configure(BaseKit.getApplication(),
                    getAppID(),
                    zoneID)) {
                zoneIDs.add(zoneID);
            }
        }
    }

    private String getActualZoneIDForType(String type, String zoneID) {
        if (zoneID == null)
            zoneID = getCurrentZoneIDForType(type);
        float fillRate = getFillRate();
        // Outside the fill rate, fall back to the default zone for this type
        int rr = mRandom.nextInt(100);
        // rr falls uniformly in 0..99. With fillRate 0.25, the draws 26..99 switch to the default
        // zone, which is 74 of 100. With 1.0 the zone never switches, and with 0 only a draw of 0
        // keeps the chosen zone.
        if (rr > (fillRate * 100))
            zoneID = getDefaultZoneIDForType(type);
        return zoneID;
    }

    private String getCurrentZoneIDForType(String type) {
        String zoneID = null;
        // Gives the first ID of the front list, or null if the stack or that list is empty.
        ArrayList<String> zoneIDs = (ArrayList<String>) NSArray.getFirstObject(mZoneIDs.get(type));
        if (zoneIDs != null)
            zoneID = (String) NSArray.getFirstObject(zoneIDs);
        return zoneID;
    }

    private String getDefaultZoneIDForType(String type) {
        String zoneID = null;
        // Gives the first ID of the oldest list, which matches the current zone while only one
        // list is stacked.
        ArrayList<String> zoneIDs = (ArrayList<String>) NSArray.getLastObject(mZoneIDs.get(type));
        if (zoneIDs != null)
            zoneID = (String) NSArray.getFirstObject(zoneIDs);
        return zoneID;
    }

    private float getFillRate() {
        // Without a configured rate, 1.0 is used, so the chosen zone is always kept.
        return mAppSettings.getFloatValueAtPath("AdColony/FillRate", 1.0f);
    }

    protected void didLoadAdForZoneID(String zoneID) {
        synchronized (mObservers) {
            // Each notifier iterates a copy, so an observer may add or remove observers during its
            // callback without a ConcurrentModificationException. The lock is reentrant, and it
            // stays held while callbacks run.
            for (AdColonyObserver o : new ArrayList<>(mObservers)) {
                o.adColonyStoreDidLoadAdForZoneID(this, zoneID);
            }
        }
    }

    protected void didFailToLoadAdForZoneID(String zoneID) {
        synchronized (mObservers) {
            for (AdColonyObserver o : new ArrayList<>(mObservers)) {
                o.adColonyStoreDidFailToLoadAdForZoneID(this, zoneID);
            }
        }
    }

    protected void didStartShowingAdForZoneID(String zoneID) {
        synchronized (mObservers) {
            for (AdColonyObserver o : new ArrayList<>(mObservers)) {
                o.adColonyStoreDidStartShowingAdForZoneID(this, zoneID);
            }
        }
    }

    protected void didFinishShowingAdForZoneID(String zoneID, boolean finished) {
        synchronized (mObservers) {
            for (AdColonyObserver o : new ArrayList<>(mObservers)) {
                o.adColonyStoreDidFinishShowingAdForZoneID(this, zoneID, finished);
            }
        }
    }

    protected void didFailToShowAdForZoneID(String zoneID) {
        synchronized (mObservers) {
            for (AdColonyObserver o : new ArrayList<>(mObservers)) {
                o.adColonyStoreDidFailToShowAdForZoneID(this, zoneID);
            }
        }
    }

    public void release() {
        // Only hands the settings back. Observers, zone stacks and interstitial entries are left
        // as they are.
        AppSettings.releaseMainSettings(mAppSettings);
    }

    /**
     * Per-key request state: ad stays null until the request fills, and isReady is set together
     * with it.
     */
    private class Interstitial {
        public AdColonyInterstitial ad;
        public boolean isReady;
        /**
         * Read in onClosed to decide on a silent reload. A show that reuses a ready ad overwrites
         * it.
         */
        public boolean reloadsWhenDone;
        public Interstitial(boolean reloadsWhenDone) {
            this.reloadsWhenDone = reloadsWhenDone;
        }
    }
}
