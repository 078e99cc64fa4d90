/*
 * Keeps one shared tracker per identifier that forwards track-list saves and user-stats queries to
 * a TrackerAgent and fans the agent's results out to registered observers. Instances are obtained
 * through getMainTrackerForIdentifier and handed back through releaseMainTracker. The constructor
 * acquires the cloud and settings for the same identifier and root, and supplies them to the agent
 * as its delegate. didRelease releases both and removes the tracker from the shared map.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;

public class MainTracker extends BKSingleInstance implements TrackerAgent.Delegate {
    private static HashMap<String, MainTracker> sMainTrackers;
    private static DispatchOnce sMainTrackersOnce = new DispatchOnce();

    /**
     * The map is created once, and lookup and creation happen under its lock, so each key maps to
     * a single tracker. Every call takes a reference with lockRef, so each call should be matched
     * by releaseMainTracker.
     */
    public static MainTracker getMainTrackerForIdentifier(String identifier, String rootPath) {
        sMainTrackersOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object ref) {
                sMainTrackers = new HashMap<String, MainTracker>();
            }
        });

        synchronized (sMainTrackers) {
            // A null identifier uses the "__MAIN__" key.
            String key = (identifier != null) ? identifier : "__MAIN__";
            MainTracker mainTracker = sMainTrackers.get(key);

            if (mainTracker == null) {
                // With identifier "abc" and no rootPath the directory is <library>/Tracker/abc.
                // With rootPath "/r" it is /r/Tracker, and the identifier is left out.
                String basePath = (rootPath == null) ? BaseKit.getPathForLibraryDirectory() : rootPath;

                basePath = NSString.getStringByAppendingPathComponent(basePath, "Tracker");

                if (identifier != null && rootPath == null)
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);

                mainTracker = new MainTracker(basePath, rootPath, identifier);
                sMainTrackers.put(key, mainTracker);
            }

            mainTracker.lockRef();

            return mainTracker;
        }
    }

    public static MainTracker getMainTracker() {
        return getMainTrackerForIdentifier(null, null);
    }

    /**
     * Unlike acquisition, this does not take the map's lock around unlockRef.
     */
    public static void releaseMainTracker(MainTracker mainTracker) {
        mainTracker.unlockRef();
    }

    private String mBasePath;
    private String mIdentifier;

    private String mSessionKey;

    protected MainCloud mMainCloud;
    protected AppSettings mAppSettings;
    protected TrackerAgent mAgent;
    protected ArrayList<TrackerObserver> mObservers;

    /**
     * Creates the base directory if needed. Setting itself as the agent's delegate routes every
     * agent result back through the callbacks below.
     */
    public MainTracker(String basePath, String rootPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);

        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier, rootPath);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, rootPath);
        mAgent = new TrackerAgent(identifier);
        mAgent.setDelegate(this);
        mObservers = new ArrayList<TrackerObserver>();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    /**
     * Adding the same observer twice has no effect, so each observer is notified once per event.
     */
    public void addObserver(TrackerObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void removeObserver(TrackerObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    //  MAKE REQUESTS

    public void saveTrackList(ArrayList<TrackRecord> trackList) {
        // Both request methods only forward to the agent; results arrive later through the
        // delegate callbacks.
        mAgent.saveTrackList(trackList);
    }

    public void queryUserStatsForPeriod(String period, NSRange range, RunBlock handler) {
        mAgent.queryUserStatsForPeriod(period, range, handler);
    }

    /* TrackerAgent.Delegate */

    @Override
    public void trackerAgentDidSaveTrackList(TrackerAgent agent, ArrayList<TrackRecord> trackList) {
        // Each callback iterates a snapshot while holding the observer lock. An observer can
        // therefore add or remove observers during the callback on the same thread without
        // breaking the loop, and null entries are skipped.
        synchronized (mObservers) {
            for (TrackerObserver observer : new ArrayList<TrackerObserver>(mObservers)) {
                if (observer != null) {
                    observer.trackerDidSaveTrackList(this, trackList);
                }
            }
        }
    }

    @Override
    public void trackerAgentDidFailToSaveTrackListWithError(TrackerAgent agent, ArrayList<TrackRecord> trackList, int error) {
        synchronized (mObservers) {
            for (TrackerObserver observer : new ArrayList<TrackerObserver>(mObservers)) {
                if (observer != null) {
                    observer.trackerDidFailToSaveTrackListWithError(this, trackList, error);
                }
            }
        }
    }

    @Override
    public void trackerAgentDidReceiveUserStats(TrackerAgent trackerAgent, HashMap<String,Object> stats, String period) {
        synchronized (mObservers) {
            for (TrackerObserver observer : new ArrayList<TrackerObserver>(mObservers)) {
                if (observer != null) {
                    observer.trackerDidReceiveUserStats(this, stats, period);
                }
            }
        }
    }

    @Override
    public void trackerAgentDidFailToReceiveUserStatsForPeriod(TrackerAgent agent, String period, int error) {
        synchronized (mObservers) {
            for (TrackerObserver observer : new ArrayList<TrackerObserver>(mObservers)) {
                if (observer != null) {
                    observer.trackerDidFailToReceiveUserStatsForPeriod(this, period, error);
                }
            }
        }
    }

    @Override
    public CloudSession getSessionForTrackerAgent(TrackerAgent agent) {
        // The session is read from the cloud on every call, so the agent always gets the cloud's
        // current session.
        return mMainCloud.getSession();
    }

    @Override
    public AppSettings getSettingsForTrackerAgent(TrackerAgent agent) {
        return mAppSettings;
    }

    /* OVERRIDE - BKSingleInstance */

    @Override
    public void didRelease() {
        // Releases the cloud and settings acquired in the constructor, then clears this tracker's
        // key so a later lookup builds a new one.
        super.didRelease();

        MainCloud.releaseMainCloud(mMainCloud);
        AppSettings.releaseMainSettings(mAppSettings);

        //  Delete from singleset.

        synchronized (sMainTrackers) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";

            sMainTrackers.remove(key);
        }
    }

    /* TrackerObserver */

    public interface TrackerObserver {
        void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> trackList);
        void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> trackList, int error);
        void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String,Object> stats, String period);
        void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int error);
    }
}
