/*
 * Keeps a saved queue of files for each store identifier and downloads them one at a time through
 * a MainStore. Instances are shared through a static map keyed by identifier and counted with
 * lockRef/unlockRef; the didRelease override stops the timer, detaches from the store and drops
 * the map entry. The queue head is handed to MainStore.downloadFile with a ".download" temporary
 * path, and MainStore reports progress through the StoreObserver callbacks. A finished file is
 * unzipped or moved into place on a background thread, and the queue then advances on the main
 * thread. The queue is written to downloads.xml after each finish or failure and read back when an
 * instance is built, and a repeating timer restarts the queue whenever it is idle.
 */
package net.jalsavo.papyrus.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKToast;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Both a shared instance and a MainStore observer: only the four file-download callbacks do any
 * work, and every other StoreObserver method is an empty body that the interface requires.
 */
public class StoreFileStorage extends BKSingleInstance implements MainStore.StoreObserver {
	/**
	 * Callbacks forwarded from the matching MainStore file callbacks after this storage has
	 * updated the file's sizes or its queue, so a listener always sees the updated state.
	 */
	public interface Delegate {
		void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile file, long fileSize);
		void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long receivedSize);
		void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile file);
		void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile file, int errorCode);
	}
	
	/**
	 * One storage per identifier key, with "__MAIN__" standing for a null identifier; it is
	 * created lazily through sMainStoragesOnce and guarded by synchronizing on the map itself.
	 */
	private static HashMap<String, StoreFileStorage> sMainStorages;
	private static DispatchOnce sMainStoragesOnce = new DispatchOnce();

	/**
	 * The single listener; may be null, and every call on it is null-checked.
	 */
	private Delegate mDelegate;
	protected MainStore mMainStore;
	private String mIdentifier;
	/**
	 * Caches StoreFile instances by "catalogId:basePath:filename" so that the same file always
	 * resolves to one object, which the queue's contains and remove calls rely on.
	 */
	protected HashMap<String, StoreFile> mFileDict;
	private String mBasePath;
	/**
	 * Pending files in order; the head stays in the list while it downloads and is only removed
	 * when its download finishes or fails.
	 */
	protected ArrayList<StoreFile> mDownloadQueue;
	/**
	 * The file currently being fetched, or null when idle; each start path checks it so that only
	 * one download runs at a time.
	 */
	private StoreFile mDownloadingFile;
	/**
	 * Set to null by stopDownloadTimer; the handler checks this so a tick that is already posted
	 * does nothing afterwards.
	 */
	protected Timer mDownloadTimer;

	/**
	 * Returns the shared storage for an identifier and takes a reference with lockRef on every
	 * call, so each call must be balanced by releaseMainStorage. Only the first call for a key
	 * decides the instance's paths. For example, ("abc", null) gives <library>/Files/abc; ("abc",
	 * "/x") gives /x/Files without the identifier; (null, null) gives <library>/Files under the
	 * key "__MAIN__".
	 */
	public static StoreFileStorage getMainStorageForIdentifier(String identifier, String libraryPath) {
		sMainStoragesOnce.dispatchOnce(new RunBlock() {
			public void run(Object params) {
				sMainStorages = new HashMap<String, StoreFileStorage>();
			}
		});
		
		// Holding the map lock makes the lookup, the creation and the lockRef one step, so two
		// threads cannot create two storages for the same key.
		synchronized (sMainStorages) {
			String key = (identifier != null) ? identifier : "__MAIN__";
			StoreFileStorage storage = sMainStorages.get(key);
			if (storage == null) {
				String parentPath = (libraryPath != null) ? libraryPath : BaseKit.getPathForLibraryDirectory();
				String basePath = NSString.getStringByAppendingPathComponent(parentPath, "Files");
				if (identifier != null && libraryPath == null) {
					basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
				}
				storage = new StoreFileStorage(basePath, libraryPath, identifier);
				sMainStorages.put(key, storage);
			}
			storage.lockRef();
			return storage;
		}
	}
	
	public static StoreFileStorage getMainStorage() {
		return StoreFileStorage.getMainStorageForIdentifier(null, null);
	}

	/**
	 * Drops one reference under the same lock used for lookup. If unlockRef leads into didRelease
	 * on this thread, that method's synchronized block re-enters this monitor, which Java allows.
	 */
	public static void releaseMainStorage(StoreFileStorage storage) {
		synchronized (sMainStorages) {
			storage.unlockRef();
		}
	}

	/**
	 * The order matters here. The directory must exist before downloads.xml is read from it,
	 * mFileDict must exist before loadDownloadList calls getFileForFilename, and mMainStore must
	 * be set before records resolve their catalogs through it.
	 */
	public StoreFileStorage(String basePath, String libraryPath, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;
		
		if (!BKFileManager.directoryExistsAtPath(basePath))
			BKFileManager.createDirectoryAtPath(basePath, true);

		mMainStore = MainStore.getMainStoreForIdentifier(identifier, libraryPath);
		mMainStore.addObserver(this);
		mFileDict = new HashMap<String, StoreFile>();

		this.loadDownloadList();
		this.startDownloadTimer();
	}

	/**
	 * The folder that holds downloads.xml; downloaded files go under each StoreFile's own base
	 * path instead.
	 */
	public String getBasePath() {
		return mBasePath;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	public Delegate getDelegate() {
		return mDelegate;
	}
	
	/**
	 * Finds or creates the one StoreFile for this catalog, base path and filename. The catalog
	 * must not be null because its identifier forms part of the key. For example, catalog "c1",
	 * base "/d" and name "a.zip" give the key "c1:/d:a.zip".
	 */
	public StoreFile getFileForFilename(String filename, String basePath, StoreCatalog catalog) {
		String key = String.format("%s:%s:%s", catalog.getIdentifier(), basePath, filename);
		StoreFile file = mFileDict.get(key);
		if (file == null) {
			file = new StoreFile(filename, basePath, catalog);
			mFileDict.put(key, file);
		}
		return file;
	}
	
	/**
	 * A file already in the queue is not added again or reset. A new entry gets Long.MAX_VALUE as
	 * its size, which stays in place until storeWillStartDownloadFile reports the real size, and a
	 * received size of zero.
	 */
	public void addFileToDownloadQueue(StoreFile file) {
		if (!mDownloadQueue.contains(file)) {
			file.setFileSize(Long.MAX_VALUE);
			file.setReceivedSize(0);
			mDownloadQueue.add(file);
		}
			
		// Starts now only when the network is reachable and nothing is downloading. Otherwise the
		// file waits, either for the current download to finish or for a timer tick.
		if (BKNetwork.isNetworkReachable() && mDownloadingFile == null) {
			// On cellular without permission, shows a localized notice (with a built-in fallback
			// text) and then turns cellular use on. The download goes ahead either way, and later
			// calls skip the notice.
			if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
				this.showMessage(BKResources.getLocalizedString(R.string.msg_network_003, "모바일 데이터를 사용하고 있습니다."));
				BKNetwork.setAllowCellularNetwork(true);
			}
			this.downloadFirstFileInDownloadQueue();
		}
	}
	
	/**
	 * Moves the file to the front and starts it at once, suspending any current download. For
	 * example, with queue [A*, B] where A is downloading, and the call is made for C: A is put
	 * back at the front and cancelled, giving [A, B], and C is inserted ahead, giving [C, A, B].
	 * The call then downloads C if the network is reachable; if it is not, the timer starts C
	 * later.
	 */
	public void downloadFileImmediately(StoreFile file) {
		if (mDownloadingFile != null) {
			mDownloadQueue.remove(mDownloadingFile);
			mDownloadQueue.add(0, mDownloadingFile);
			this.cancelDownloading();
		}

		file.setFileSize(Long.MAX_VALUE);
		file.setReceivedSize(0);
		
		// Removing the file first keeps the list free of duplicates when a queued file is
		// promoted.
		if (mDownloadQueue.contains(file))
			this.removeFileInDownloadQueue(file);
		mDownloadQueue.add(0, file);

		if (BKNetwork.isNetworkReachable()) {
			if (BKNetwork.isCellularNetwork() && !BKNetwork.isCellularNetworkAllowed()) {
				this.showMessage(BKResources.getLocalizedString(R.string.msg_network_003, "모바일 데이터를 사용하고 있습니다."));
				BKNetwork.setAllowCellularNetwork(true);
			}
			this.downloadFirstFileInDownloadQueue();
		}
	}
	
	/**
	 * Removing the file that is downloading does not stop its transfer; when it completes,
	 * didFinishDownloadFile finds it missing and skips saving the list.
	 */
	public void removeFileInDownloadQueue(StoreFile file) {
		mDownloadQueue.remove(file);
	}
	
	public void removeAllFilesInDownloadQueue() {
		mDownloadQueue.clear();
	}
	
	public boolean isDownloadQueueEmpty() {
		return (mDownloadQueue.size() == 0);
	}
	
	public boolean containsFileInDownloadQueue(StoreFile file) {
		return mDownloadQueue.contains(file);
	}
	
	public boolean isDownloadingFile(StoreFile file) {
		return mDownloadingFile == file;
	}
	
	/**
	 * The file stays in the queue, so a later timer tick or queue advance downloads it again from
	 * scratch.
	 */
	public void cancelDownloading() {
		mMainStore.cancelDownloadingFile(mDownloadingFile);
		mDownloadingFile = null;
	}

	/**
	 * Public entry for writing the current queue to downloads.xml; within this class the queue is
	 * saved only when a finish or failure removes a file.
	 */
	public void saveDownloadQueue() {
		this.saveDownloadList();
	}
	
	/**
	 * Rebuilds mDownloadQueue from the records that saveDownloadList wrote, resolving each catalog
	 * identifier through mMainStore and going through getFileForFilename so that reloaded entries
	 * are the cached instances. paramsWhenDone is read only together with actionWhenDone, and
	 * subViewWhenDone only together with scriptWhenDone, which matches how they are written.
	 */
	private void loadDownloadList() {
		ArrayList downloadList = NSArray.getArrayWithContentsOfFile(this.getPathForDownloadList());
		mDownloadQueue = new ArrayList<StoreFile>();
		for (Object object : downloadList) {
			HashMap fileRecord = (HashMap)object;

			String catalogIdentifier = NSDictionary.getStringForKey(fileRecord, "catalog");
			String basePath = NSDictionary.getStringForKey(fileRecord, "basePath");
			String filename = NSDictionary.getStringForKey(fileRecord, "filename");
			boolean needsUnzip = NSDictionary.getBoolForKey(fileRecord, "needsUnzip");
			HashMap params = NSDictionary.getDictionaryForKey(fileRecord, "params");

			StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);
			StoreFile file = this.getFileForFilename(filename, basePath, catalog);
			file.setURL(NSDictionary.getURLForKey(fileRecord, "url"));
			file.setNeedsUnzip(needsUnzip);
			file.setParams(params);
			
			if (fileRecord.get("actionWhenDone") != null) {
				file.setActionWhenDone(NSDictionary.getStringForKey(fileRecord, "actionWhenDone"));
				if (fileRecord.get("paramsWhenDone") != null)
					file.setParamsWhenDone(NSDictionary.getDictionaryForKey(fileRecord, "paramsWhenDone"));
			}
			
			if (fileRecord.get("scriptWhenDone") != null) {
				file.setScriptWhenDone(NSDictionary.getStringForKey(fileRecord, "scriptWhenDone"));
				if (fileRecord.get("subViewWhenDone") != null)
					file.setSubViewWhenDone(NSDictionary.getStringForKey(fileRecord, "subViewWhenDone"));
			}
			
			mDownloadQueue.add(file);
		}
	}
	
	/**
	 * Writes one record per queued file with the keys that loadDownloadList reads. The sizes are
	 * not stored; entries loaded from the list keep whatever sizes their StoreFile objects hold.
	 */
	private void saveDownloadList() {
		ArrayList downloadList = new ArrayList();
		for (StoreFile file : mDownloadQueue) {
			HashMap fileRecord = new HashMap();
			fileRecord.put("catalog", file.getCatalog().getIdentifier());
			fileRecord.put("basePath", file.getBasePath());
			fileRecord.put("filename", file.getFilename());
			fileRecord.put("url", file.getURL());
			fileRecord.put("needsUnzip", Boolean.valueOf(file.isNeedsUnzip()));
			if (file.getParams() != null)
				fileRecord.put("params", file.getParams());
			
			if (file.getActionWhenDone() != null) {
				fileRecord.put("actionWhenDone", file.getActionWhenDone());
				if (file.getParamsWhenDone() != null)
					fileRecord.put("paramsWhenDone", file.getParamsWhenDone());
			}
			
			if (file.getScriptWhenDone() != null) {
				fileRecord.put("scriptWhenDone", file.getScriptWhenDone());
				if (file.getSubViewWhenDone() != null)
					fileRecord.put("subViewWhenDone", file.getSubViewWhenDone());
			}
			
			downloadList.add(fileRecord);
		}
		
		NSArray.writeToFile(downloadList, this.getPathForDownloadList(), true);
	}
	
	/**
	 * Kept inside the storage's own base path, so each identifier has its own saved queue.
	 */
	private String getPathForDownloadList() {
		return NSString.getStringByAppendingPathComponent(mBasePath, "downloads.xml");
	}
	
	/**
	 * Marks the head as downloading without removing it; an empty queue leaves mDownloadingFile
	 * unchanged.
	 */
	private void downloadFirstFileInDownloadQueue() {
		if (mDownloadQueue.size() > 0) {
			mDownloadingFile = mDownloadQueue.get(0);
			this.downloadFile(mDownloadingFile);
		}
	}
	
	/**
	 * A leftover partial file from an earlier or cancelled attempt is deleted first, so the store
	 * writes into an empty path.
	 */
	private void downloadFile(StoreFile file) {
		String outputPath = this.getPathForDownloadFile(file);
		if (BKFileManager.fileExistsAtPath(outputPath))
			BKFileManager.removeItemAtPath(outputPath);
		
		mMainStore.downloadFile(file, outputPath);
	}
	
	/**
	 * For example, filename "a.zip" with base path "/d" becomes "/d/a.zip.download", a temporary
	 * name next to the final file.
	 */
	private String getPathForDownloadFile(StoreFile file) {
		String filename = NSString.getStringByAppendingString(file.getFilename(), ".download");
		return NSString.getStringByAppendingPathComponent(file.getBasePath(), filename);
	}
	
	/**
	 * The Handler is bound to the main looper, so each tick runs handleDownloadTimer on the main
	 * thread, the same thread where the finish path changes the queue.
	 */
	private void startDownloadTimer() {
		final Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (mDownloadTimer != null)
					handleDownloadTimer();
			}
		};
		// The timer is created with 10000 as its period argument and posts to the handler; it runs
		// until stopDownloadTimer cancels it.
		mDownloadTimer = TimerUtils.createScheduledTimer(10000, true, true, handler);
	}
	
	/**
	 * Nulling the field after cancel makes any tick that is already queued see null and skip its
	 * work.
	 */
	private void stopDownloadTimer() {
		mDownloadTimer.cancel();
		mDownloadTimer = null;
	}
	
	/**
	 * The restart path for a queue that went idle: after a failure, when the network came back, or
	 * when an item was added while offline.
	 */
	private void handleDownloadTimer() {
		if (mDownloadingFile == null && BKNetwork.isNetworkReachable()) {
			this.downloadFirstFileInDownloadQueue();
		}
	}

	/**
	 * This callback and the other catalog, showcase, item and product callbacks below do nothing
	 * here; only the file-download callbacks further down have an effect on this storage.
	 */
	@Override
	public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog,
			long fileSize) {
		// do nothing.
	}

	@Override
	public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedSize) {
		// do nothing.
	}

	@Override
	public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {
		// do nothing.
	}

	@Override
	public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {
		// do nothing.
	}

	@Override
	public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String name) {
		// do nothing.
	}

	@Override
	public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {
		// do nothing.
	}

	@Override
	public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {
		// do nothing.
	}

	@Override
	public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {
		// do nothing.
	}

	@Override
	public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int errorCode) {
		// do nothing.
	}
	
	@Override
	public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String identifier) {
		// do nothing.
	}
	
	@Override
	public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillStartDownloadItem(MainStore store, StoreItem item,
			long fileSize) {
		// do nothing.
	}

	@Override
	public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedSize) {
		// do nothing.
	}

	@Override
	public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {
		// do nothing.
	}

	@Override
	public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {
		// do nothing.
	}
	
	@Override
	public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {
		// do nothing.
	}
	
	@Override
	public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.
	}

	/**
	 * Replaces the Long.MAX_VALUE placeholder set when the file was queued with the size the store
	 * reports, before the delegate hears of it.
	 */
	@Override
	public void storeWillStartDownloadFile(MainStore store, StoreFile file, long fileSize) {
		file.setFileSize(fileSize);
		
		if (mDelegate != null)
			mDelegate.storeFileStorageWillStartDownloadFile(this, file, fileSize);
	}

	/**
	 * Stores the running byte count on the file so that a UI reading the StoreFile sees the same
	 * value that the delegate is given.
	 */
	@Override
	public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedSize) {
		file.setReceivedSize(receivedSize);
		
		if (mDelegate != null)
			mDelegate.storeFileStorageDidReceivePortionOfFile(this, file, receivedSize);
	}

	/**
	 * File work runs off the main thread. With needsUnzip set, the archive at outputPath is
	 * unpacked into file.getPath() and then deleted; otherwise any existing file at file.getPath()
	 * is removed and the download is moved there. The queue update is posted back to the main
	 * thread only after the file is in place.
	 */
	@Override
	public void storeDidFinishDownloadFile(MainStore store, final StoreFile file, String outputPath) {
		final String path = outputPath;
		BaseKit.performBlockInBackground(new Runnable() {
			public void run() {
				if (file.isNeedsUnzip()) {
					ZipArchive.unzipFileAtPath(path, file.getPath());
					BKFileManager.removeItemAtPath(path);
				} else {
					if (BKFileManager.fileExistsAtPath(file.getPath()))
						BKFileManager.removeItemAtPath(file.getPath());
					BKFileManager.moveItemAtPath(path, file.getPath());
				}
				BaseKit.performBlockOnMainThread(new Runnable() { 
					 public void run() {
						 StoreFileStorage.this.didFinishDownloadFile(file);
					 }
				});
			}
		});
	}

	/**
	 * Failure needs no file work, so it goes straight to the shared failure handling on the thread
	 * that made this callback.
	 */
	@Override
	public void storeDidFailToDownloadFileWithError(MainStore store, final StoreFile file, final int errorCode) {
		this.didFailToDownloadFile(file, errorCode);
	}

	/**
	 * The contains check skips the save when the file was removed from the queue while it was
	 * downloading. Clearing mDownloadingFile before notifying the delegate lets the delegate queue
	 * more files and have them start at once; the queue then moves on if the network is reachable.
	 */
	private void didFinishDownloadFile(StoreFile file) {
		if (this.containsFileInDownloadQueue(file)) {
			this.removeFileInDownloadQueue(file);
			this.saveDownloadList();
		}
		mDownloadingFile = null;
		
		if (mDelegate != null)
			mDelegate.storeFileStorageDidFinishDownloadFile(this, file);
		
		if (BKNetwork.isNetworkReachable())
			this.downloadFirstFileInDownloadQueue();
	}
	
	/**
	 * A failed file is dropped from the queue and the list saved, so it is not retried. The next
	 * file is not started here; the next timer tick picks it up.
	 */
	private void didFailToDownloadFile(StoreFile file, int errorCode) {
		if (this.containsFileInDownloadQueue(file)) {
			this.removeFileInDownloadQueue(file);
			this.saveDownloadList();
		}
		mDownloadingFile = null;

		if (mDelegate != null)
			mDelegate.storeFileStorageDidFailToDownloadFileWithError(this, file, errorCode);
	}

	/// Utilities
	
	public void showMessage(String message) {
		// Turns escaped newline sequences in localized strings into real line breaks before the
		// text is shown as a toast.
		String messageMinusNewline = NSString.getStringByUnescapingNewline(message);
		BKToast toast = new BKToast(messageMinusNewline);
		toast.show();
	}
	
	/**
	 * Uses the topmost view controller as the dialog's context. The single OK button and
	 * cancelable flag both just dismiss the dialog.
	 */
	public void alertMessage(String message) {
		UIViewController viewController = UIViewController.getTopmostViewController();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(viewController);
		builder.setTitle(R.string.alert_notify);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		
		alertDialog.setCancelable(true);
		alertDialog.show();
	}
	
	/**
	 * Undoes the constructor's setup: stops the timer so no more ticks start downloads,
	 * unregisters as an observer, and releases the MainStore obtained in the constructor. It then
	 * removes the map entry using the same null-to-"__MAIN__" key rule as the lookup, so a later
	 * get builds a new instance.
	 */
	@Override
	public void didRelease() {
		super.didRelease();

		this.stopDownloadTimer();
		mMainStore.removeObserver(this);
		MainStore.releaseMainStore(mMainStore);
		
		synchronized (sMainStorages) {
			String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
			sMainStorages.remove(key);
		}
	}

	/**
	 * The membership, points, series, app, event, ad and notification callbacks below are empty as
	 * well, because this storage tracks only file downloads.
	 */
	@Override
	public void storeWillQueryMembershipListForIdentifiers(MainStore store,
			ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidReceiveMembershipListForIdentifiers(MainStore store,
			ArrayList<StoreMembership> memberships, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidFailToReceiveMembershipListForIdentifiersWithError(
			MainStore store, ArrayList<String> identifiers, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillQueryMembershipForIdentifier(MainStore store,
			String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidReceiveMembershipForIdentifier(MainStore store,
			StoreMembership membership, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidFailToReceiveMembershipForIdentifierWithError(
			MainStore store, String identifier, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {
		// do nothing.
	}

	@Override
	public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
		// do nothing.
	}

	@Override
	public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
		// do nothing.
	}

	@Override
	public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {
		// do nothing.		
	}

	@Override
	public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {
		// do nothing.			
	}

	@Override
	public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.		
	}

	@Override
	public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {
		// do nothing.		
	}

	@Override
	public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> items, ArrayList<String> identifiers) {
		// do nothing.			
	}

	@Override
	public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {
		// do nothing.		
	}

	@Override
	public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {
		// do nothing.	
	}

	@Override
	public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {
		// do nothing.	
	}

	@Override
	public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {
		// do nothing.	
	}

	@Override
	public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {
		// do nothing.	
	}

	@Override
	public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.	
	}

	/**
	 * Server date, inquiry, ad reward and device-token results have no effect on the download
	 * queue.
	 */
	@Override
	public void storeDidReceiveCurrentDate(MainStore store, Date date) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> pointsInvoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice pointsInvoice) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> membershipInvoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice membershipInvoice) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidInquireAdult(MainStore store, boolean adult) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidRegisterDeviceToken(MainStore store, String deviceToken) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidUnregisterDeviceToken(MainStore store, String deviceToken) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String deviceToken, int errorCode) {
		// do nothing.	
	}

	/**
	 * The event submission, payment, purchase, restore, points, token and coupon callbacks through
	 * to the end of the class are also empty bodies that the observer interface requires.
	 */
	@Override
	public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
		// do nothing.		
	}

	@Override
	public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {
		// do nothing.		
	}

	@Override
	public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, HashMap<String, Object> response) {
		// do nothing.		
	}

	@Override
	public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int errorCode) {
		// do nothing.		
	}

	@Override
	public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productMap) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productMap, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToRestoreProductsWithError(MainStore store, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice pointsInvoice) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
		// do nothing.	
	}

	@Override
	public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
		// do nothing.	
	}

	@Override
	public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {
		// do nothing.	
	}
}
