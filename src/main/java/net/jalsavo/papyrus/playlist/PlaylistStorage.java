/*
 * Keeps a registry of PlaylistStorage instances keyed by identifier, each owning a Playlist
 * directory on disk. getMainStorageForIdentifier creates the registry map once, builds and
 * registers an instance the first time a key is requested, and calls lockRef on every request.
 * Callers pair each request with releaseMainStorage, and didRelease drops the key so that a later
 * request builds a new instance. All registry access locks the shared map.
 */
package net.jalsavo.papyrus.playlist;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PlaylistStorage extends BKSingleInstance {
	private static HashMap<String, PlaylistStorage> sMainStorages = null;
	private static DispatchOnce sMainStoragesOnce = new DispatchOnce();
	
	private String mBasePath = null;
	private String mIdentifier = null;
	
	public static PlaylistStorage getMainStorageForIdentifier(final String identifier, String libraryDirectory) {
		sMainStoragesOnce.dispatchOnce(new RunBlock() {
			@Override
			public void run(Object arg) {
				sMainStorages = new HashMap<String, PlaylistStorage>();
			}
		});
		
		synchronized (sMainStorages) {
			// A null identifier maps to the "__MAIN__" key, so getMainStorage and any other
			// null-identifier request share one instance.
			String key = (identifier != null) ? identifier : "__MAIN__";
			PlaylistStorage storage = sMainStorages.get(key);
			if (storage == null) {
				String storageBasePath = NSString.getStringByAppendingPathComponent((libraryDirectory != null) ? libraryDirectory : BaseKit.getPathForLibraryDirectory(), "Playlist");
				// The identifier becomes a subdirectory only under the default library directory;
				// with an explicit libraryDirectory the path stays libraryDirectory/Playlist.
				if (identifier != null && libraryDirectory == null)
					storageBasePath = NSString.getStringByAppendingPathComponent(storageBasePath, identifier);
				storage = new PlaylistStorage(storageBasePath, libraryDirectory, identifier);
				sMainStorages.put(key, storage);
			}
			storage.lockRef();
			return storage;
		}
	}
	
	public static PlaylistStorage getMainStorage() {
		return getMainStorageForIdentifier(null, null);
	}
	
	public static void releaseMainStorage(PlaylistStorage storage) {
		synchronized (sMainStorages) {
			storage.unlockRef();
		}
	}
	
	public PlaylistStorage(String basePath, String libraryDirectory, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;
		
		if (! BKFileManager.directoryExistsAtPath(basePath))
			BKFileManager.createDirectoryAtPath(basePath, true);
	}
	
	@Override
	public void didRelease() {
		super.didRelease();
		
		synchronized (sMainStorages) {
			// Recomputes the key with the same rule used at registration, so the entry this
			// instance was stored under is removed.
			String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
			sMainStorages.remove(key);
		}
	}
}
