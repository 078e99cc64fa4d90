/*
 * Keeps one RightsManager per identifier, each owning a Rights directory, in the same shape as the
 * playlist registry. getMainManagerForIdentifier creates the map through DispatchOnce, constructs
 * and stores a manager the first time a key is seen, and calls lockRef before returning it.
 * releaseMainManager calls unlockRef, and didRelease removes the key. The shared map is the lock
 * for every lookup, insert and removal.
 */
package net.jalsavo.papyrus.rights;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class RightsManager extends BKSingleInstance {
	private static HashMap<String, RightsManager> sMainManager = null;
	private static DispatchOnce sMainManagersOnce = new DispatchOnce();
	
	private String mBasePath = null;
	private String mIdentifier = null;
	
	public static RightsManager getMainManagerForIdentifier(final String identifier, String libraryDirectory) {
		sMainManagersOnce.dispatchOnce(new RunBlock() {
			@Override
			public void run(Object arg) {
				sMainManager = new HashMap<String, RightsManager>();
			}
		});
		
		synchronized (sMainManager) {
			String key = (identifier != null) ? identifier : "__MAIN__";
			RightsManager manager = sMainManager.get(key);
			if (manager == null) {
				// For identifier "abc" and no libraryDirectory this yields library/Rights/abc; for
				// a null identifier it is library/Rights, stored under "__MAIN__".
				String basePath = NSString.getStringByAppendingPathComponent((libraryDirectory != null) ? libraryDirectory : BaseKit.getPathForLibraryDirectory(), "Rights");
				if (identifier != null && libraryDirectory == null)
					basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
				manager = new RightsManager(basePath, libraryDirectory, identifier);
				sMainManager.put(key, manager);
			}
			manager.lockRef();
			return manager;
		}
	}
	
	public static RightsManager getMainManager() {
		return getMainManagerForIdentifier(null, null);
	}
	
	public static void releaseMainManager(RightsManager manager) {
		synchronized (sMainManager) {
			manager.unlockRef();
		}
	}
	
	public RightsManager(String basePath, String libraryDirectory, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;
		
		// The directory is created only when missing, so constructing over an existing tree leaves
		// its contents in place.
		if (! BKFileManager.directoryExistsAtPath(basePath))
			BKFileManager.createDirectoryAtPath(basePath, true);
	}
	
	@Override
	public void didRelease() {
		super.didRelease();
		
		synchronized (sMainManager) {
			String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
			sMainManager.remove(key);
		}
	}
}
