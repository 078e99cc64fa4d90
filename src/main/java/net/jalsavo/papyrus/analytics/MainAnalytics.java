/*
 * Keeps one reference-counted analytics instance per identifier, with a null identifier stored
 * under the key "__MAIN__". An instance is created on first request and removed from the shared
 * map in didRelease. Each instance makes sure its storage directory exists and holds a reference
 * on the matching AppSettings. It reads the tracking code from those settings for its agent.
 * Events and screen names reach the shared app delegate only from the null-identifier instance.
 */
package net.jalsavo.papyrus.analytics;

import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAnalytics extends BKSingleInstance implements AnalyticsAgent.Delegate {
	/**
	 * Null until the first getMainAnalyticsForIdentifier call creates it through
	 * sMainAnalyticsOnce.
	 */
	private static HashMap<String, MainAnalytics> sMainAnalytics;	//. 식별자별 MainAnalytics
	private static DispatchOnce sMainAnalyticsOnce = new DispatchOnce();

	private String mBasePath;						    //. 베이스 경로
	private String mIdentifier;                     	//. 식별자
	protected AnalyticsAgent mAgent;				    //. 에이전트
	protected AppSettings mAppSettings;

	public static MainAnalytics getMainAnalyticsForIdentifier(final String identifier, final String baseLibraryPath) {
		sMainAnalyticsOnce.dispatchOnce(new RunBlock() {
			@Override
			public void run(Object source) {
				sMainAnalytics = new HashMap<String, MainAnalytics>();
			}
		});
		
		// Lookup and insert happen under the map lock, so concurrent callers asking for the same
		// key share one instance.
		synchronized (sMainAnalytics) {
			String key = (identifier != null ? identifier : "__MAIN__");
			MainAnalytics analytics = sMainAnalytics.get(key);
			if (analytics == null) {
				String libraryPath = (baseLibraryPath != null ? baseLibraryPath : BaseKit.getPathForLibraryDirectory());
				String basePath = NSString.getStringByAppendingPathComponent(libraryPath, "Analytics");
				// With identifier "abc" and no base path the directory is <Library>/Analytics/abc;
				// with a given base path "/x" it is /x/Analytics whatever the identifier.
				if (identifier != null && baseLibraryPath == null) {
					basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
				}
				analytics = new MainAnalytics(basePath, baseLibraryPath, identifier);
				sMainAnalytics.put(key, analytics);
			}
			// Each call, for a new or an existing instance, takes a reference that the caller must
			// balance with releaseMainAnalytics.
			analytics.lockRef();
			return analytics;
		}
	}

	public static MainAnalytics getMainAnalytics() {
		return MainAnalytics.getMainAnalyticsForIdentifier(null, null);
	}

	/**
	 * Drops one reference under the map lock; removing the map entry is done in didRelease.
	 */
	public static void releaseMainAnalytics(MainAnalytics mainAnalytics) {
		synchronized (sMainAnalytics) {
			mainAnalytics.unlockRef();
		}
	}

	/**
	 * Settings must be assigned before the agent is built, because getTrackingCode reads
	 * mAppSettings.
	 */
	public MainAnalytics(String basePath, String baseLibraryPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        //. 베이스 경로가 없으면, 해당 베이스 경로를 생성한다.
		if (BKFileManager.directoryExistsAtPath(basePath) == false) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}

		mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, baseLibraryPath);

		//. AnalyticsAgent
        mAgent = new AnalyticsAgent(identifier);
		mAgent.setDelegate(this);
        // The code is read once here, so later changes to the settings value do not reach the
        // agent.
        mAgent.setTrackingCode(this.getTrackingCode());
	}


	public String getBasePath() {
		return mBasePath;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Instances with a non-null identifier drop the event without doing anything.
	 */
	public void sendEventForCategory(String category, String action, String label, Number value) {
		BKAppDelegate appDelegate = BKAppDelegate.getSharedDelegate();
		if (mIdentifier == null) {
			appDelegate.sendEventLogForCategory(category, action, label, value);
		}
	}

	public void trackScreenForCatalog(StoreCatalog catalog, String pageName, DisplayUnit displayUnit) {
		BKAppDelegate appDelegate = BKAppDelegate.getSharedDelegate();
		if (mIdentifier == null) {
			// Joins the catalog code, page name and unit code with colons, e.g. "C1", "home", "U2"
			// gives "C1:home:U2".
			String screenName = String.format("%s:%s:%s", catalog.getTrackCode(), pageName, displayUnit.getTrackCode());
			appDelegate.trackScreenForName(screenName);
		}
	}

	//. 앱 설정에서 분석 추적 코드를 취득하여 반환한다.
	private String getTrackingCode() {
		return mAppSettings.getStringAtPath("Analytics/TrackingCode");
	}

	@Override
	public void didRelease() {
		// Returns the settings reference taken in the constructor, then removes the map entry
		// under the same key rule the accessor uses.
		super.didRelease();
		AppSettings.releaseMainSettings(mAppSettings);
		synchronized (sMainAnalytics) {
			String key = (mIdentifier != null ? mIdentifier : "__MAIN__");
			sMainAnalytics.remove(key);
		}
	}
}
