/*
 * Wraps the Unity Ads SDK and serves as its listener. A lazily made main store initializes the SDK
 * at most once with a game ID from app settings and loads the configured placement IDs. Show and
 * load calls record an Interstitial entry keyed by the caller's ID (or "__DEFAULT__") and remember
 * the last requested ID. SDK callbacks look these entries up to choose which observer notice to
 * send and whether to reload after a show. Placement lists form a stack with the newest at the
 * front, and a fill-rate draw picks between the newest list's first ID and the oldest list's first
 * ID.
 */
package net.jalsavo.papyrus.vendors.unityads;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIViewController;

public class UnityAdsStore implements IUnityAdsListener {

    /**
     * Builds the shared store on first call, rooted at a "UnityAds" folder in the library
     * directory; later calls return that same instance.
     */
    public static UnityAdsStore getMainStore() {
        if (sMainStore == null) {
            String dirPath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "UnityAds");
            sMainStore = new UnityAdsStore(dirPath);
        }
        return sMainStore;
    }

    public UnityAdsStore(String basePath) {
        mBasePath = basePath;
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        mAppSettings = AppSettings.getMainSettings();

        // Initialize member variables.
        mObservers = new ArrayList<UnityAdsObserver>();
        mPlacementIDs = new ArrayList<ArrayList<Object>>();
        mInterstitials = new HashMap<String, Interstitial>();

        // Initialize a random generator with current time.
        mRandom = new Random();
        mRandom.setSeed(System.currentTimeMillis());

        // Must come after the collections above, because configureAds calls loadAdsWithSettings,
        // which pushes onto mPlacementIDs.
        configureAds();
    }

    /**
     * Duplicate observers are skipped by the contains check, so each one is notified at most once
     * per event.
     */
    public void addObserver(UnityAdsObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void removeObserver(UnityAdsObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * The Android-specific key wins; the shared "UnityAds/GameID" is the fallback, and null means
     * neither is set.
     */
    public String getGameID() {
        String path = "UnityAds/Android/GameID";
        String gameID = mAppSettings.getStringAtPath(path);
        if (gameID == null) {
            path = "UnityAds/GameID";
            gameID = mAppSettings.getStringAtPath(path);
        }
        return gameID;
    }

    /**
     * Asks the SDK to load every ID, then pushes the whole list to the front so it becomes the
     * current list; a missing or empty list changes nothing. The elements are cast to String.
     */
    public void loadAdsWithSettings(AppSettings settings) {
        String path = "UnityAds/PlacementIDs";
        ArrayList<Object> placementIDs = settings.getArrayAtPath(path);
        if (placementIDs != null && placementIDs.size() > 0) {
            for (String placementID : (ArrayList<String>)(ArrayList)placementIDs) {
                UnityAds.load(placementID);
            }
            mPlacementIDs.add(0, placementIDs);
        }
    }

    /**
     * Pops the front list only when its first ID equals the first ID in these settings, so only
     * the most recent load is undone. For example, after loading A then B the stack is [B, A], and
     * unloading A leaves it unchanged.
     */
    public void unloadAdsWithSettings(AppSettings settings) {
        String path = "UnityAds/PlacementIDs";
        ArrayList<Object> placementIDs = settings.getArrayAtPath(path);
        if (placementIDs != null && placementIDs.size() > 0) {
            ArrayList<Object> lastPlacementIDs = (ArrayList<Object>)NSArray.getFirstObject(mPlacementIDs);
            if (lastPlacementIDs == null) {
                return;
            }
            if (lastPlacementIDs.get(0).equals(placementIDs.get(0))) {
                mPlacementIDs.remove(0);
            }
        }
    }

    /**
     * The ID actually shown may differ from the caller's because of the fill-rate draw. An
     * existing entry under the caller's key is kept as it is, so an entry made by
     * loadAdWithPlacementID keeps its loadsOnly flag. mRequestedPlacementID lets the finish and
     * error callbacks map back to the caller's key.
     */
    public void showAdWithPlacementID(final String placementID_, boolean shouldReloadAfterFinish) {
        UIViewController rootViewController = UIViewController.getRootViewController();
        String placementID = getActualPlacementID(placementID_);
        String key = (placementID_ != null) ? placementID_ : "__DEFAULT__";
        if (!mInterstitials.containsKey(key)) {
            mInterstitials.put(key, new Interstitial(shouldReloadAfterFinish, false, false));
        }
        if (placementID != null) {
            UnityAds.show(rootViewController, placementID);
        } else {
            UnityAds.show(rootViewController);
        }
        mRequestedPlacementID = placementID_;
    }

    /**
     * For a new key, an entry marked loadsOnly (and always reloading) is made. If the resolved ID
     * is not ready, the SDK is asked to load it and onUnityAdsReady reports later; otherwise
     * success is reported through performBlockAfterDelay. For a key already present, failure is
     * reported if the resolved ID is not ready, and success otherwise. Notices carry the caller's
     * ID, and ignoreNotify suppresses every one of them.
     */
    public void loadAdWithPlacementID(final String placementID_, boolean ignoreNotify) {
        String placementID = getActualPlacementID(placementID_);
        String key = (placementID_ != null) ? placementID_ : "__DEFAULT__";
        if (!mInterstitials.containsKey(key)) {
            mInterstitials.put(key, new Interstitial(true, true, ignoreNotify));
            if (placementID != null) {
                if (!UnityAds.isReady(placementID)) {
                    UnityAds.load(placementID);
                } else {
                    if (!ignoreNotify) {
                        BaseKit.performBlockAfterDelay(10L, new Runnable() {
                            @Override
                            public void run() {
                                didLoadAdForPlacementID(placementID_);
                            }
                        });
                    }
                }
            } else {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            didLoadAdForPlacementID(placementID_);
                        }
                    });
                }
            }
        } else {
            if (placementID != null && !UnityAds.isReady(placementID)) {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            didFailToLoadAdForPlacementIDWithError(placementID_, UnityAds.UnityAdsError.INTERNAL_ERROR);
                        }
                    });
                }
            } else {
                if (!ignoreNotify) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            didLoadAdForPlacementID(placementID_);
                        }
                    });
                }
            }
        }
        mRequestedPlacementID = placementID_;
    }

    /**
     * Checks the caller's ID directly, with no fill-rate mapping; null asks about the SDK's
     * default placement.
     */
    public boolean isReadyForAdWithPlacementID(String placementID_) {
        boolean ready = false;
        if (placementID_ != null) {
            if (UnityAds.isReady(placementID_)) {
                ready = true;
            }
        } else {
            if (UnityAds.isReady()) {
                ready = true;
            }
        }
        return ready;
    }

    /**
     * sInitialized is static and is set even when no game ID exists. A first store without a game
     * ID therefore stops any later store from initializing, and a later store never loads
     * placement lists here.
     */
    private void configureAds() {
        String gameID = getGameID();
        if (gameID != null && !sInitialized) {
            UnityAds.initialize(BaseKit.getMainActivity(), gameID, this, BaseKit.isDebuggable());
            loadAdsWithSettings(mAppSettings);
        }
        sInitialized = true;
    }

    /**
     * Draws 0–99 and switches to the default ID when the draw exceeds fillRate×100. At 0.7 the
     * threshold is 70, so draws 71–99 (29 of 100) switch. At the default of 1.0 the threshold is
     * 100, so the draw never switches. A caller-given ID can be replaced as well as a null one.
     */
    private String getActualPlacementID(String placementID) {
        if (placementID == null) {
            placementID = getCurrentPlacementID();
        }
        float fillRate = getFillRate();
        int value = mRandom.nextInt(100);
        if ((float)value > (fillRate * 100)) {
            placementID = getDefaultPlacementID();
        }
        return placementID;
    }

    /*
        Returns the first ID of the first entry in `mPlacementIDs`.
     */
    private String getCurrentPlacementID() {
        String currentPlacementID = null;
        ArrayList<Object> array = (ArrayList<Object>)NSArray.getFirstObject(mPlacementIDs);
        if (array != null && array.size() > 0) {
            currentPlacementID = (String)NSArray.getFirstObject(array);
        }
        return currentPlacementID;
    }

    /*
        Returns the first ID of the last entry in `mPlacementIDs`.
     */
    private String getDefaultPlacementID() {
        String defaultPlacementID = null;
        // With a single list pushed, this equals getCurrentPlacementID, so the fill-rate draw
        // changes nothing.
        ArrayList<Object> array = (ArrayList<Object>)NSArray.getLastObject(mPlacementIDs);
        if (array != null) {
            defaultPlacementID = (String)NSArray.getFirstObject(array);
        }
        return defaultPlacementID;
    }

    private float getFillRate() {
        // Read on every draw; defaults to 1.0 when unset.
        return mAppSettings.getFloatValueAtPath("UnityAds/FillRate", 1.0f);
    }

    /**
     * Observers are notified from a copy taken under the lock, so an observer that adds or removes
     * observers on this thread during the callback does not disturb the loop.
     */
    protected void didLoadAdForPlacementID(String placementID) {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers) {
                observer.unityAdsStoreDidLoadAdForPlacementID(this, placementID);
            }
        }
    }

    protected void didFailToLoadAdForPlacementIDWithError(String placementID, UnityAds.UnityAdsError error) {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers) {
                observer.unityAdsStoreDidFailToLoadAdForPlacementIDWithError(this, placementID, error);
            }
        }
    }

    protected void didStartShowingAdForPlacementID(String placementID) {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers) {
                observer.unityAdsStoreDidStartShowingAdForPlacementID(this, placementID);
            }
        }
    }

    protected void didFinishShowingAdForPlacementID(String placementID, boolean rewarded) {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers) {
                observer.unityAdsStoreDidFinishShowingAdForPlacementID(this, placementID, rewarded);
            }
        }
    }

    protected void didFailToShowAdForPlacementIDWithError(String placementID, UnityAds.UnityAdsError error) {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers) {
                observer.unityAdsStoreDidFailToShowAdForPlacementIDWithError(this, placementID, error);
            }
        }
    }

    @Override
    public void onUnityAdsReady(final String placementID) {
        // The lookup uses the SDK's ID, so it only matches when the caller's key equals a real
        // placement ID. Entries made by show are ignored because they are not loadsOnly.
        Interstitial interstitial = mInterstitials.get(placementID);
        if (interstitial != null && interstitial.loadsOnly && !interstitial.ignoreNotify) {
            didLoadAdForPlacementID(placementID);
        }
    }

    @Override
    public void onUnityAdsStart(final String placementID) {
        // Observers get null when the SDK's ID is not a key, for example a show registered under
        // "__DEFAULT__".
        final String _placementID = !mInterstitials.containsKey(placementID) ? null : placementID;
        didStartShowingAdForPlacementID(_placementID);
    }

    @Override
    public void onUnityAdsFinish(final String placementID, UnityAds.FinishState result) {
        // An unknown SDK ID falls back to the last requested ID, which may itself be null and so
        // map to "__DEFAULT__".
        final String _placementID = !mInterstitials.containsKey(placementID) ? mRequestedPlacementID : placementID;
        String key = _placementID != null ? _placementID : "__DEFAULT__";
        Interstitial interstitial = mInterstitials.get(key);
        // Only COMPLETED counts as rewarded; any other finish state gives false.
        boolean rewarded = (result == UnityAds.FinishState.COMPLETED);
        // Removed before the reload so loadAdWithPlacementID takes its new-key branch, which
        // registers a fresh silent entry and asks the SDK to load. Left in place, the reload would
        // only re-check readiness.
        mInterstitials.remove(key);
        didFinishShowingAdForPlacementID(_placementID, rewarded);
        if (interstitial != null && interstitial.reloadsWhenDone) {
            loadAdWithPlacementID(_placementID, true);
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // The error callback names no placement, so it is attributed to the last requested key. A
        // show followed by an error therefore reports a show failure, and a load followed by an
        // error reports a load failure.
        String key = (mRequestedPlacementID != null) ? mRequestedPlacementID : "__DEFAULT__";
        Interstitial interstitial = mInterstitials.get(key);
        mInterstitials.remove(key);
        if (interstitial != null && !interstitial.ignoreNotify) {
            if (interstitial.loadsOnly) {
                didFailToLoadAdForPlacementIDWithError(mRequestedPlacementID, error);
            } else {
                didFailToShowAdForPlacementIDWithError(mRequestedPlacementID, error);
            }
        }
    }

    public void release() {
        // Hands back the settings taken from AppSettings.getMainSettings in the constructor.
        AppSettings.releaseMainSettings(mAppSettings);
    }

    /**
     * The placementID passed to observers is the caller's ID rather than the resolved one; it is
     * null for default requests or unknown starts.
     */
    public interface UnityAdsObserver {
        void unityAdsStoreDidLoadAdForPlacementID(UnityAdsStore store, String placementID);
        void unityAdsStoreDidFailToLoadAdForPlacementIDWithError(UnityAdsStore store, String placementID, UnityAds.UnityAdsError error);
        void unityAdsStoreDidStartShowingAdForPlacementID(UnityAdsStore store, String placementID);
        void unityAdsStoreDidFinishShowingAdForPlacementID(UnityAdsStore store, String placementID, boolean rewarded);
        void unityAdsStoreDidFailToShowAdForPlacementIDWithError(UnityAdsStore store, String placementID, UnityAds.UnityAdsError error);
    }

    /**
     * reloadsWhenDone triggers a silent reload after a finish, loadsOnly marks entries made by a
     * load rather than a show, and ignoreNotify suppresses observer notices.
     */
    private class Interstitial {
        public boolean reloadsWhenDone;
        public boolean loadsOnly;
        public boolean ignoreNotify;

        public Interstitial(boolean reloadsWhenDone_, boolean loadsOnly_, boolean ignoreNotify_) {
            this.reloadsWhenDone = reloadsWhenDone_;
            this.loadsOnly = loadsOnly_;
            this.ignoreNotify = ignoreNotify_;
        }
    }

    private static UnityAdsStore sMainStore;
    /**
     * Shared by every store, so SDK initialization is attempted at most once per process.
     */
    private static boolean sInitialized;
    private String mBasePath;
    protected AppSettings mAppSettings;
    protected ArrayList<UnityAdsObserver> mObservers;
    /**
     * Stack of placement-ID lists: index 0 is the newest (the current list) and the last index is
     * the oldest (the default list).
     */
    protected ArrayList<ArrayList<Object>> mPlacementIDs;
    /**
     * Keyed by the caller's ID or "__DEFAULT__"; an entry is removed when its ad finishes or
     * errors.
     */
    protected HashMap<String, Interstitial> mInterstitials;
    /**
     * Last ID passed to show or load, used by callbacks whose own ID does not match a key.
     */
    protected String mRequestedPlacementID;
    protected Random mRandom;
}
