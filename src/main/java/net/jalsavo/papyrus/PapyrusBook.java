/*
 * Represents one book, stored either as bundled app assets or as an unpacked directory on disk,
 * and ties its metadata, its compiled layouts and the reader's saved state together. The
 * constructors read the book.bon info, picking the asset or the downloaded copy by version, and
 * then the per-book defaults. load() checks a device fingerprint for managed books and compiles
 * one Book per supported orientation. It keeps each Book's styles, sections and sync blocks in
 * two-slot arrays indexed by Orientation ordinal, then reads marks, data, reading steps and exam
 * scores from the Data directory. Most queries read the slot for the current orientation, so the
 * orientation must be one that load() filled. Edits to user state only raise altered flags, and
 * synchronize() writes back the flagged parts.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKBonWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHash;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSData;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.Box;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.ObjectBox;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageBackgroundContext;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.Style;
import net.jalsavo.papyrus.sbml.TextBox;
import net.jalsavo.papyrus.sbml.TextRect;

/**
 * Acts as the font loader delegate, so font files resolve through this book's resource loader
 * under its Fonts directory.
 */
public class PapyrusBook implements PapyrusFontLoader.Delegate {

	/**
	 * Base name used to build the resource, data, cache and asset paths; the path constructor
	 * takes it from the last path component with its extension removed.
	 */
	private String mIdentifier;
	/**
	 * Lazily derived from the books directory plus the identifier; null means the next getter call
	 * recomputes it and creates the directory.
	 */
	protected String mResourcePath;
	/**
	 * In the path constructor this is set to resourcePath/Data, otherwise it is derived lazily
	 * under the books directory.
	 */
	protected String mDataPath;
	/**
	 * Per-book directory under the cache directory's Books folder; discardCaches resets it to null
	 * after deleting it.
	 */
	protected String mCachePath;
	/**
	 * Relative path inside the app assets ("books/<identifier>"); it is never created on disk.
	 */
	protected String mAssetPath;
	/**
	 * Set by loadBookInfo only when the bundled asset info was chosen; embedded books skip the
	 * fingerprint check and the layout migration.
	 */
	private boolean mEmbedded;
	/**
	 * Starts true (or as passed in) and is forced to false by loadBookInfo when the info has no
	 * "p-code" entry; it is never switched back to true.
	 */
	private boolean mManaged;
	/**
	 * Parsed book.bon dictionary; discard() sets it to null, and the metadata getters then return
	 * null.
	 */
	protected HashMap<String, Object> mInfoDict;
	/**
	 * One bit per Orientation ordinal (bit 0 portrait, bit 1 landscape), computed from the layouts
	 * entry of the info.
	 */
	protected int mOrientationMask;

	/**
	 * Instantiates the app delegate's book class through its public (String) constructor. Any
	 * exception, whether from a missing constructor, a failed cast or an exception thrown inside
	 * the subclass constructor, silently falls back to a plain PapyrusBook.
	 */
	public static PapyrusBook getBookForIdentifier(String identifier) {
		PapyrusBook papyrusBook = null;
		PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
		try {
			Class bookClass = appDelegate.getClassForBook();
			Constructor constructor = bookClass.getConstructor(new Class[]{String.class});
			papyrusBook = (PapyrusBook)constructor.newInstance(identifier);
		} catch (Exception e) {
			papyrusBook = new PapyrusBook(identifier);
		}
		return papyrusBook;
	}

	/**
	 * Same reflective lookup, using a (String, boolean) constructor; it falls back to the base
	 * class on any exception.
	 */
	public static PapyrusBook getBookForResourcePath(String resourcePath, boolean managed) {
		PapyrusBook papyrusBook = null;
		PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
		try {
			Class bookClass = appDelegate.getClassForBook();
			Constructor constructor = bookClass.getConstructor(new Class[]{String.class, boolean.class});
			papyrusBook = (PapyrusBook)constructor.newInstance(resourcePath, managed);
		} catch (Exception e) {
			papyrusBook = new PapyrusBook(resourcePath, managed);
		}
		return papyrusBook;
	}
	
	/**
	 * Unzips the archive into books directory/<identifier> before constructing, so the
	 * constructor's loadBookInfo finds book.bon there. The book is created with managed set to
	 * false, which means load() skips the fingerprint check.
	 */
	public static PapyrusBook getBookWithZippedFile(String filePath) {
		PapyrusBook papyrusBook = null;
		PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
		String identifier = PapyrusBook.getIdentifierForFilePath(filePath);
		String resourcePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), identifier);
		ZipArchive.unzipFileAtPath(filePath, resourcePath);
		try {
			Class bookClass = appDelegate.getClassForBook();
			Constructor constructor = bookClass.getConstructor(new Class[]{String.class, boolean.class});
			papyrusBook = (PapyrusBook)constructor.newInstance(resourcePath, false);
		} catch (Exception e) {
			papyrusBook = new PapyrusBook(resourcePath, false);
		}
		return papyrusBook;
	}
	
	/**
	 * Strips directories and the extension, for example "/x/y/ST_001.zip" gives "ST_001", which
	 * isStory() then recognises by its prefix.
	 */
	public static String getIdentifierForFilePath(String filePath) {
		String basename = NSString.getLastPathComponent(filePath);
		basename = NSString.getStringByDeletingPathExtension(basename);
		return basename;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	/**
	 * The metadata getters return null when no info is loaded, for example after discard().
	 */
	public String getTitle() {
		return mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "title") : null;
	}

	public String getAuthor() {
		return mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "author") : null;
	}

	public String getPublisher() {
		return mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "publisher") : null;
	}
	
	public String getVersion() {
		return mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "version") : null;
	}

	public String getSbmlVersion() {
		return mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "sbml-version") : null;
	}

	public String getType() {
		return mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "type") : null;
	}

	public String getLanguage() {
		return mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "language") : null;
	}

	public String getFormat() {
		return mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "format") : null;
	}
	
	/**
	 * Treated as true when the key is absent or no info is loaded.
	 */
	public boolean isStandaloneEpisode() {
		return mInfoDict != null ? NSDictionary.getBoolForKey(mInfoDict, "standalone-episode", true) : true;
	}
	
	public boolean isEmbedded() {
		return mEmbedded;
	}
	
	public boolean isManaged() {
		return mManaged;
	}
	
	public HashMap<String, Object> getInfoDict() {
		return mInfoDict;
	}

	
	protected PapyrusResourceLoader mResourceLoader;
	protected PapyrusFontLoader mFontLoader;
	private String mSeedKey;
	
	/**
	 * Created on demand with the current seed key; setSeedKey, resetResourceLoader, loadBookInfo
	 * and discard drop it, so the next call builds one that reflects the new state.
	 */
	public PapyrusResourceLoader getResourceLoader() {
		if (mResourceLoader == null) {
			mResourceLoader = new PapyrusBookResourceLoader(this, mSeedKey);
		}
		return mResourceLoader;
	}

	public PapyrusFontLoader getFontLoader() {
		if (mFontLoader == null) {
			mFontLoader = new PapyrusBookFontLoader(this);
		}
		return mFontLoader;
	}
	
	/**
	 * Reads fonts.bon from the assets for embedded books and from the resource directory
	 * otherwise. When that file is missing or is not an array, it uses the "fonts" array from
	 * book.bon instead.
	 */
	public ArrayList<Object> getFontsData() {
		ArrayList<Object> fontsData = null;
		if (mEmbedded) {
			fontsData = getAssetFontsData();
		} else {
			fontsData = getResourceFontsData();
		}
		if (fontsData == null) {
			fontsData = NSDictionary.getArrayForKey(mInfoDict, "fonts");
		}
		return fontsData;
	}
	
	/**
	 * Device identifiers accepted by load() when it checks the fingerprint; when this is null,
	 * only the current device's identifier is tried.
	 */
	private ArrayList<String> mDeviceList;
	public void setDeviceList(ArrayList<String> deviceList) {
        mDeviceList = deviceList;
	}
	public ArrayList<String> getDeviceList() {
	    return mDeviceList;
	}
	
	/**
	 * Drops the loader so the next getResourceLoader call passes the new key; unlike
	 * resetResourceLoader, it does not call clearCache on the old one.
	 */
	public void setSeedKey(String seedKey) {
		mSeedKey = seedKey;
		if (mResourceLoader != null) {
			mResourceLoader = null;
		}
	}

	public String getSeedKey() {
		return mSeedKey;
	}


	/**
	 * Built from the books directory and the identifier, and created if missing. The path
	 * constructor presets it, so it only takes this form after refreshPaths or discard.
	 */
	public String getResourcePath() {
		if (mResourcePath == null) {
			mResourcePath = BaseKit.getPathForBooksDirectory();
			mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mIdentifier);
			if (!BKFileManager.directoryExistsAtPath(mResourcePath)) {
				BKFileManager.createDirectoryAtPath(mResourcePath, true);
			}
		}
		return mResourcePath;
	}
	
	/**
	 * Resolves to books/<identifier>/Data; the defaults, data, marks, review, reading-step and
	 * exam-score files all live here.
	 */
	public String getDataPath() {
		if (mDataPath == null) {
			mDataPath = BaseKit.getPathForBooksDirectory();
			mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mIdentifier);
			mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Data");
			if (!BKFileManager.directoryExistsAtPath(mDataPath)) {
				BKFileManager.createDirectoryAtPath(mDataPath, true);
			}
		}
		return mDataPath;
	}
	
	/**
	 * Resolves to <cache>/Books/<identifier>; discardAllCache empties the parent Books folder for
	 * every book at once.
	 */
	public String getCachePath() {
		if (mCachePath == null) {
			mCachePath = BaseKit.getPathForCacheDirectory();
			mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, "Books");
			mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, mIdentifier);
			if (!BKFileManager.directoryExistsAtPath(mCachePath)) {
				BKFileManager.createDirectoryAtPath(mCachePath, true);
			}
		}
		return mCachePath;
	}

	/**
	 * Resolved relative to the assets root, for example identifier "AU_7" gives "books/AU_7".
	 */
	public String getAssetPath() {
		if (mAssetPath == null) {
			mAssetPath = "books";
			mAssetPath = NSString.getStringByAppendingPathComponent(mAssetPath, mIdentifier);
		}
		return mAssetPath;
	}


	/**
	 * loadBookInfo must run before loadDefaults: it may clear mManaged and it sets mInfoDict,
	 * while loadDefaults only needs the data path. Both document maps are allocated here so
	 * getDocumentNamed finds a map before load().
	 */
	public PapyrusBook(String identifier) {
		mIdentifier = identifier;
		mManaged = true;
		mFontScale = 1.0f;
		mSpacingScale = 1.0f;
		mMarginScale = 1.0f;
		mOrientation = Orientation.PORTRAIT;		
		mDocumentMap[0] = new HashMap<String, Document>();
		mDocumentMap[1] = new HashMap<String, Document>();
		loadBookInfo();
		loadDefaults();
	}
	
	/**
	 * Uses the given directory as the resource root and its Data subfolder for user files; the
	 * identifier comes from the directory name.
	 */
	public PapyrusBook(String resourcePath, boolean managed) {
		mIdentifier = NSString.getStringByDeletingPathExtension(NSString.getLastPathComponent(resourcePath));
		mResourcePath = resourcePath;
		mDataPath = NSString.getStringByAppendingPathComponent(resourcePath, "Data");
		mManaged = managed;
		mFontScale = 1.0f;
		mSpacingScale = 1.0f;
		mMarginScale = 1.0f;
		mOrientation = Orientation.PORTRAIT;		
		mDocumentMap[0] = new HashMap<String, Document>();
		mDocumentMap[1] = new HashMap<String, Document>();
		loadBookInfo();
		loadDefaults();
	}
		
	/**
	 * Unpacks the update over the existing resources, then writes a fresh fingerprint for this
	 * device into book.bon. The fingerprint must be written before loadBookInfo so that mInfoDict
	 * picks it up. The loader and the cache directory are then dropped so stale resources and
	 * compiled layouts are not reused.
	 */
	public void updateWithZippedFile(String zipPath) {
		ZipArchive.unzipFileAtPath(zipPath, getResourcePath());
		saveFingerprintToBookInfo();
		loadBookInfo();
		resetResourceLoader();
		discardCaches();
	}
	
	/**
	 * Clears the loader's cache before dropping it, so cached resources are released along with
	 * the instance.
	 */
	public void resetResourceLoader() {
		if (mResourceLoader != null) {
			mResourceLoader.clearCache();
		}
		mResourceLoader = null;
	}

	/**
	 * Deletes the whole resource directory, which also holds Data when the paths use the default
	 * layout. It then deletes the cache and drops the info and the loader; the book must be
	 * reloaded or recreated before use.
	 */
	public void discard() {
		if (BKFileManager.directoryExistsAtPath(getResourcePath())) {
			BKFileManager.removeItemAtPath(getResourcePath());
			mResourcePath = null;
		}
		discardCaches();
		mInfoDict = null;
		mResourceLoader = null;
	}

	/**
	 * Removes only the media folders and keeps book.bon, the fonts and the reader's Data
	 * directory.
	 */
	public void discardResources() {
		ArrayList<String> result = null;
		String path = null;
		result = NSArray.getArrayWithObjects(new String[]{"Images", "Texts", "Audios", "Videos"});
		for (String item : result) {
			path = NSString.getStringByAppendingPathComponent(getResourcePath(), item);
			if (BKFileManager.directoryExistsAtPath(path)) {
				BKFileManager.removeItemAtPath(path);
			}
		}
	}

	/**
	 * getCachePath creates the directory, so the existence check normally succeeds. Nulling the
	 * field afterwards lets the next getter call recreate an empty directory.
	 */
	public void discardCaches() {
		if (BKFileManager.directoryExistsAtPath(getCachePath())) {
			BKFileManager.removeItemAtPath(getCachePath());
			mCachePath = null;
		}
	}

	/**
	 * Deletes all saved user files (defaults, data, marks, review, steps, scores); the in-memory
	 * copies stay until they are reloaded.
	 */
	public void discardData() {
		if (BKFileManager.directoryExistsAtPath(getDataPath())) {
			BKFileManager.removeItemAtPath(getDataPath());
			mDataPath = null;
		}
	}

	/**
	 * Clears the cached entries of every book, not just this one; safeArray turns a failed listing
	 * into an empty array so the loop simply does nothing.
	 */
	public static void discardAllCache() {
		String path = BaseKit.getPathForCacheDirectory();
		path = NSString.getStringByAppendingPathComponent(path, "Books");
		String[] list = ArrayUtils.safeArray(BKFileManager.getContentsOfDirectoryAtPath(path), new String[]{});
		for (String item : list) {
			BKFileManager.removeItemAtPath(NSString.getStringByAppendingPathComponent(path, item));
		}
	}

	/**
	 * Forces every path to be derived again from the identifier on next use, which replaces any
	 * paths given to the path constructor.
	 */
	public void refreshPaths() {
		mResourcePath = null;
		mDataPath = null;
		mCachePath = null;
		mAssetPath = null;
	}


	/**
	 * Slots indexed by Orientation.ordinal(); load() fills only the supported orientations and
	 * cleanupSbmlData empties both.
	 */
	private Book[] mImpl = new Book[2];
	/**
	 * Extra documents keyed by the part of a "-files" info key before that suffix, one map per
	 * orientation.
	 */
	private HashMap<String, Document>[] mDocumentMap = new HashMap[2];
	/**
	 * Filled on first use by getAnchorMap from the slot's document.
	 */
	private Map<String, long[]>[] mAnchorMap = new Map[2];
	/**
	 * Style names in document order; buildMediaSyncBlocksWithStyleNames walks them in this order.
	 */
	private String[][] mOrderedStyleNames = new String[2][0];
	private Map<String, Style>[] mStyleMap = new Map[2];
	private Section[][] mTocSections = new Section[2][0];
	private Section[][] mEpisodeSections = new Section[2][0];
	private Section[][] mReadingTracks = new Section[2][0];
	private Section[][] mAudioTracks = new Section[2][0];
	private Section[][] mExamSections = new Section[2][0];
	/**
	 * Sync blocks built in load() from styles whose "type" property is "sync".
	 */
	private ArrayList<PapyrusMediaSyncBlock>[] mMediaSyncBlocks = new ArrayList[2];
	/**
	 * Created on demand by getFontFactoryForOrientation and dropped by cleanupFontFactory.
	 */
	private PapyrusFontFactory[] mFontFactory = new PapyrusFontFactory[2];

	/**
	 * Returns null when the book is not loaded or the current orientation was not compiled.
	 */
	public Book getImpl() {
		return mImpl[mOrientation.ordinal()];
	}
	
	public Document getDocument() {
		return getImpl() != null ? getImpl().getDocument() : null;
	}
	
	/**
	 * Returns false, leaving mLoaded false, when the fingerprint check fails or any supported
	 * orientation fails to compile. On success, every per-orientation cache and the user state are
	 * filled.
	 */
	public boolean load() {
		
		// Managed books need a fingerprint that matches one of the allowed devices
		if (!mEmbedded && mManaged && mSeedKey == null) {
			// Only non-embedded, managed books without a seed key reach this check; the stored
			// fingerprint is trimmed before the comparison.
			String fp = NSDictionary.getStringForKey(mInfoDict, "fingerprint");
			ArrayList<String> deviceList = mDeviceList;
			// With no explicit device list, only the current device is accepted.
			if (deviceList == null) {
				deviceList = new ArrayList<String>() {{
					add(UIDevice.getCurrentDevice().getUniqueIdentifier());
				}};
			}
			if (fp == null || !isValidFingerprint(fp.trim(), deviceList)) {
				return false;
			}
		}
		
		// One-time migration of the old layout keys; it writes a marker into book.bon so later
		// loads skip it.
		if (!mEmbedded && !NSDictionary.getBoolForKey(mInfoDict, "deprecated-layouts-updated")) {
			updateDeprecatedLayouts();
		}
				
		// Settings path "Book/usesCache"; when the setting is absent it counts as on.
		boolean useCache = PapyrusSettings.getSharedSettings().getBoolValueAtPath("Book/usesCache", true);
		Orientation[] orientations = Orientation.values();
		for (int i = 0; i < orientations.length; i++) {
			Orientation orientation = orientations[i];
			// Orientations whose layout bit is not set stay null, and isRotatable then reports
			// false for them.
			if (supportsOrientation(orientation)) {

				if (useCache) {
					mImpl[orientation.ordinal()] = loadCacheForOrientation(orientation);
					if (mImpl[orientation.ordinal()] != null) {
						Log.d(PapyrusBook.class.getSimpleName(), "\tcache loaded");
					} else {
						Log.d(PapyrusBook.class.getSimpleName(), "\tcache loading failed");
					}
				}
				if (mImpl[orientation.ordinal()] == null) {
					Log.d(PapyrusBook.class.getSimpleName(), "\tCompiling impl...");
					mImpl[orientation.ordinal()] = PapyrusCompiler.compileBook(this, orientation);
					if (mImpl[orientation.ordinal()] != null) {
						Log.d(PapyrusBook.class.getSimpleName(), "\tcompilation successful.");
					} else {
						Log.d(PapyrusBook.class.getSimpleName(), "\tcompilation failed.");
					}
				}
				// Clears both orientations, including any compiled earlier in this loop, so a
				// partial load never leaves stale slots.
				if (mImpl[orientation.ordinal()] == null) {
					cleanupSbmlData();
					cleanupFontFactory();
					return false;
				}
				
				// Each info key ending in "-files" names a list of files parsed into a separate
				// document. For example, "notes-files" (11 characters) minus the 6-character
				// suffix gives the identifier "notes".
				for (String key : mInfoDict.keySet()) {
					if (key.endsWith("-files")) {
						ArrayList files = NSDictionary.getSafeArrayForKey(mInfoDict, key);
						String identifier = key.substring(0, key.length() - "-files".length());
						Document document = PapyrusCompiler.parseDocument((String[])files.toArray(new String[]{}), this, orientation);
						if (document != null) {
							HashMap<String, Document> dict = mDocumentMap[orientation.ordinal()];
							// The map is null after cleanupSbmlData, for example during reload(),
							// so it is recreated here before use.
							if (dict == null) {
								mDocumentMap[orientation.ordinal()] = new HashMap<String, Document>();
								dict = mDocumentMap[orientation.ordinal()];
							}
							dict.put(identifier, document);
						}
					}
				}
				
				// Copies from the compiled Book into flat arrays so queries do not walk the Book;
				// safeArray turns missing section lists into empty arrays.
				mOrderedStyleNames[orientation.ordinal()] = mImpl[orientation.ordinal()].getDocument().getOrderedStyleNames();
				mStyleMap[orientation.ordinal()] = mImpl[orientation.ordinal()].getDocument().getStyleMap();
				mTocSections[orientation.ordinal()] = ArrayUtils.safeArray(mImpl[orientation.ordinal()].getTocSections(), new Section[]{});
				mEpisodeSections[orientation.ordinal()] = ArrayUtils.safeArray(mImpl[orientation.ordinal()].getEpisodeSections(), new Section[]{});
				mReadingTracks[orientation.ordinal()] = ArrayUtils.safeArray(mImpl[orientation.ordinal()].getReadingTrackSections(), new Section[]{});
				mAudioTracks[orientation.ordinal()] = ArrayUtils.safeArray(mImpl[orientation.ordinal()].getAudioTrackSections(), new Section[]{});
				mExamSections[orientation.ordinal()] = ArrayUtils.safeArray(mImpl[orientation.ordinal()].getExamSections(), new Section[]{});
				// Sync blocks depend on the ordered names and style map just stored for this
				// orientation.
				mMediaSyncBlocks[orientation.ordinal()] = buildMediaSyncBlocksWithStyleNames(mOrderedStyleNames[orientation.ordinal()], mStyleMap[orientation.ordinal()]);
			}
		}

		if (useCache) {
			Log.d(PapyrusBook.class.getSimpleName(), "Caching impl(s)...");
			for (int i = 0; i < orientations.length; i++) {
				Orientation orientation = orientations[i];
				if (mImpl[orientation.ordinal()] != null) {
					writeCacheForOrientation(mImpl[orientation.ordinal()], orientation);
				}
			}
			Log.d(PapyrusBook.class.getSimpleName(), "Done.");
		}

		// User state is loaded after compilation. The update calls copy the maps just loaded and
		// rebuild them from the section arrays filled above, so each load must run before its
		// update.
		loadMarks();
		loadData();
		loadReadingSteps();
		loadExamScores();
		updateReadingSteps();
		updateExamScores();
		
		mLoaded = true;
		
		return true;
	}
	
	/**
	 * Does not save anything; callers must call synchronize() first to keep unsaved edits, as
	 * reload() does. Reading steps, exam scores, the review and defaults stay in memory.
	 */
	public void unload() {
		cleanupSbmlData();
		cleanupFontFactory();
		mResourceLoader = null;
		mMarks = null;
		mDataDict = null;
		mLoaded = false;
	}
	
	private boolean mLoaded;
	
	public boolean isLoaded() {
		return mLoaded;
	}
		
	/**
	 * Keeps document order and picks only styles whose "type" is "sync"; every name in the ordered
	 * list is expected to have an entry in the style map.
	 */
	protected ArrayList<PapyrusMediaSyncBlock> buildMediaSyncBlocksWithStyleNames(String[] orderedStyleNames, Map<String, Style> styleMap) {
		ArrayList<PapyrusMediaSyncBlock> mediaSyncBlocks = new ArrayList<PapyrusMediaSyncBlock>();
		PapyrusMediaSyncBlock mediaSyncBlock = null;
		Style style = null;
		String styleType = null;
		for (String styleName : orderedStyleNames) {
			style = styleMap.get(styleName);
			styleType = style.getProperty("type");
			if (styleType != null && styleType.equals("sync")) {
				mediaSyncBlock = createMediaSyncBlockWithStyleName(styleName, style);
				mediaSyncBlocks.add(mediaSyncBlock);
			}
		}
		return mediaSyncBlocks;
	}
	
	/**
	 * The begin and end times are parsed from the style's "begin-time" and "end-time" properties
	 * by NSString.timeInterval; "filename" names the media.
	 */
	protected PapyrusMediaSyncBlock createMediaSyncBlockWithStyleName(String name, Style style) {
		PapyrusMediaSyncBlock mediaSyncBlock = new PapyrusMediaSyncBlock();
		mediaSyncBlock.setIdentifier(name);
		mediaSyncBlock.setMediaName(style.getProperty("filename"));
		mediaSyncBlock.setBeginTime(NSString.timeInterval(style.getProperty("begin-time")));
		mediaSyncBlock.setEndTime(NSString.timeInterval(style.getProperty("end-time")));
		return mediaSyncBlock;
	}
	
	/**
	 * Saves and unloads only if already loaded, takes the current scales from the shared book
	 * settings, and re-reads the info. It then clears again, which also covers a book that was
	 * never loaded, and returns the result of load().
	 */
	public boolean reload() {
	
		PapyrusBookSettings bs = PapyrusBookSettings.getSharedSettings();
		
		if (isLoaded()) {
			synchronize();
			unload();
		}

		mFontScale = bs.getFontScale();
		mSpacingScale = bs.getSpacingScale();
		mMarginScale = bs.getMarginScale();
		loadBookInfo();
		cleanupSbmlData();
		cleanupFontFactory();
		
		return load();
	}
	
	/**
	 * Defaults are written on every call; the other files only when their altered flag is set, and
	 * each save clears its flag.
	 */
	public void synchronize() {
		saveDefaults();
		if (mDataAltered) {
			saveData();
		}
		if (mMarksAltered) {
			saveMarks();
		}
		if (mReviewAltered) {
			saveReview();
		}
		if (mReadingStepsAltered) {
			saveReadingSteps();
		}
		if (mExamScoresAltered) {
			saveExamScores();
		}
	}
	
	/**
	 * Falls back to the main document only when this orientation has no map at all; with a map
	 * present, an unknown key gives null.
	 */
	public Document getDocumentNamed(String key) {
		HashMap<String, Document> dict = mDocumentMap[mOrientation.ordinal()];
		if (dict != null) {
			return dict.get(key);
		} else {
			return getDocument();
		}
	}
	
	
	/**
	 * Selects which slot of every per-orientation array the queries use.
	 */
	private Orientation mOrientation;
	/**
	 * Read when a font factory is created; changing it later does not affect factories already
	 * built until cleanupFontFactory runs.
	 */
	private float mFontScale;
	private float mSpacingScale;
	private float mMarginScale;

	/**
	 * Rebuilds reading steps and exam scores from the new orientation's sections, keeping existing
	 * entries whose identifier still appears.
	 */
	public void setOrientation(Orientation orientation) {
		mOrientation = orientation;
		updateReadingSteps();
		updateExamScores();
	}

	public Orientation getOrientation() {
		return mOrientation;
	}

	public void setFontScale(float fontScale) {
		mFontScale = fontScale;
	}

	public float getFontScale() {
		return mFontScale;
	}

	public void setSpacingScale(float spacingScale) {
		mSpacingScale = spacingScale;
	}

	public float getSpacingScale() {
		return mSpacingScale;
	}

	public void setMarginScale(float marginScale) {
		mMarginScale = marginScale;
	}

	public float getMarginScale() {
		return mMarginScale;
	}
	
	/**
	 * Chooses between the downloaded and bundled info. For example, downloaded version "1.2" and
	 * asset "1.3" give compareVersion > 0, so the asset is used, while "1.3" downloaded against
	 * "1.2" keeps the download. Downloaded info without a version yields to any asset info, and
	 * when neither exists an empty map is used.
	 */
	protected void loadBookInfo() {
		HashMap<String, Object> resourceBookInfo = getResourceBookInfo();
		HashMap<String, Object> assetBookInfo = getAssetBookInfo();
		Boolean resourceBookIsNull = resourceBookInfo == null;
		Boolean assetBookIsNull = assetBookInfo == null;
		Boolean useAssetBookInfo = false;
		String resourceBookVersion = null;
		String assetBookVersion = null;
		if (!resourceBookIsNull) {
			resourceBookVersion = NSDictionary.getStringForKey(resourceBookInfo, "version");
		}
		if (!assetBookIsNull) {
			assetBookVersion = NSDictionary.getStringForKey(assetBookInfo, "version");
		}
		// Prefer the bundled asset info when no downloaded info exists or the asset is newer
		if (resourceBookIsNull) {
			useAssetBookInfo = !assetBookIsNull;
		} else if (resourceBookVersion == null) {
			useAssetBookInfo = !assetBookIsNull;
		} else if (assetBookVersion != null && NSString.compareVersion(assetBookVersion, resourceBookVersion) > 0) {
			useAssetBookInfo = true;
		}
		if (useAssetBookInfo) {
			resourceBookInfo = assetBookInfo;
		} else if (resourceBookInfo == null) {
			resourceBookInfo = new HashMap<String, Object>();			
		}
		mInfoDict = resourceBookInfo;
		// safeDictionary guards against a missing "layouts" entry, which then gives a mask of 0
		// and no supported orientation.
		HashMap<String, Object> layouts = NSDictionary.safeDictionary(NSDictionary.getDictionaryForKey(mInfoDict, "layouts"));
		mOrientationMask = getOrientationMaskWithLayouts(layouts);
		// A book whose info lacks "p-code" is treated as unmanaged and so skips the fingerprint
		// check.
		Object pCode = mInfoDict.get("p-code");
		if (pCode == null) {
			mManaged = false;
		}
		// Compares by identity, so this is true only when the asset dictionary was chosen; an
		// empty fallback map counts as not embedded.
		mEmbedded = resourceBookInfo == assetBookInfo; 
		// Dropped because the asset/resource choice, and so where resources are looked up, may
		// have changed.
		mResourceLoader = null;		
	}
	
	/**
	 * Returns null when book.bon is missing or does not parse to a dictionary.
	 */
	protected HashMap<String, Object> getResourceBookInfo() {
		String path = NSString.getStringByAppendingPathComponent(getResourcePath(), "book.bon");
		String data = BKFileManager.getStringWithContentsOfFile(path);
		Object result = (data != null ? BKBonParser.parseText(data) : null);
		return (result instanceof HashMap ? (HashMap<String, Object>)result : null);
	}
	
	/**
	 * Same as the downloaded info, but read through the asset manager from the bundled copy.
	 */
	protected HashMap<String, Object> getAssetBookInfo() {
		String path = NSString.getStringByAppendingPathComponent(getAssetPath(), "book.bon");
		String data = BKAssetManager.getStringWithContentsOfFile(path);
		Object result = (data != null ? BKBonParser.parseText(data) : null);
		return (result instanceof HashMap ? (HashMap<String, Object>)result : null);
	}
	
	/**
	 * Rewrites the downloaded book.bon with a fingerprint for the current device. mInfoDict is not
	 * updated here, so loadBookInfo must run afterwards to see it.
	 */
	protected void saveFingerprintToBookInfo()
	{
	    HashMap<String, Object> info = new HashMap<String, Object>(getResourceBookInfo());
	    String filePath = NSString.getStringByAppendingPathComponent(getResourcePath(), "book.bon");
        UIDevice device = UIDevice.getCurrentDevice();
	    info.put("fingerprint", getFingerprintForInfoDict(info, device.getUniqueIdentifier()));
	    BKBonWriter.writeValueToFile(info, filePath, true);	    
	}
	
    /**
     * True when any listed device produces the stored fingerprint; an empty list gives false.
     */
    protected boolean isValidFingerprint(String fingerprint, ArrayList<String> deviceList)
    {
        boolean result = false;
        for (String deviceID : deviceList)
        {
            if (fingerprint.equals(getFingerprintForInfoDict(mInfoDict, deviceID)))
            {
                result = true;
                break;
            }
        }
        return result;
    }
	
    /**
     * Hashes "deviceID:title:author:version" with MD5 and base64-encodes the digest, using empty
     * strings for missing fields. For example, device "D1", title "T", no author and version "2.0"
     * hash "D1:T::2.0". Changing any of these fields in book.bon therefore invalidates the stored
     * fingerprint.
     */
    protected String getFingerprintForInfoDict(HashMap<String, Object> infoDict, String deviceID) {
	    String title  = NSDictionary.getStringForKey(infoDict, "title");
        String author = NSDictionary.getStringForKey(infoDict, "author");
        String version = NSDictionary.getStringForKey(infoDict, "version");
        String string = String.format("%s:%s:%s:%s",
                deviceID,
                title != null ? title : "",
                author != null ? author: "",
                version != null ? version: "");
        BKHash hash = new BKHash(BKHash.BKHashAlgorithm.MD5);
        hash.updateString(string);
        return NSData.base64String(hash.digest());
    }	
	
    /**
     * Replaces each of the four old layout entries: one without a dictionary or without
     * "page-direction" becomes the string "default", otherwise only its page direction is kept.
     * The migrated copy replaces mInfoDict and is written back to book.bon.
     */
    protected void updateDeprecatedLayouts() {
		HashMap<String, Object> mutableInfo = new HashMap<String, Object>(getResourceBookInfo());
		String bookInfoFilePath = NSString.getStringByAppendingPathComponent(getResourcePath(), "book.bon");
		HashMap<String, Object> layouts = NSDictionary.getDictionaryForKey(mutableInfo, "layouts");
		String[] layoutKeys = new String[]{"iphone-portrait", "iphone-landscape", "ipad-portrait", "ipad-landscape"};
		for (int i = 0; i < layoutKeys.length; i++) {
			String key = layoutKeys[i];
			if (layouts.get(key) != null) {
				final Map<String, Object> layoutDict = NSDictionary.getDictionaryForKey(layouts, key);
				if (layoutDict == null || layoutDict.get("page-direction") == null) {
					layouts.put(key, "default");
				} else {
					layouts.put(key, new HashMap<String, Object>(){{
						put("page-direction", layoutDict.get("page-direction"));
					}});
				}
			}
		}
		mutableInfo.put("deprecated-layouts-updated", "yes");
		mInfoDict = mutableInfo;
		BKBonWriter.writeValueToFile(mutableInfo, bookInfoFilePath, true);		
	}
	
	/**
	 * Sets an orientation's bit when any of its candidate layout names appears in layouts. For
	 * example, layouts holding only "landscape" give a mask of 2, so only landscape is compiled.
	 */
	protected int getOrientationMaskWithLayouts(HashMap<String, Object> layouts) {
		int mask = 0;
		Orientation[] orientations = Orientation.values();
		for (int i = 0; i < orientations.length; i++) {
			Orientation orientation = orientations[i];
			ArrayList<String> layoutNames = getLayoutNamesForOrientation(orientation);
			for (String layoutName : layoutNames) {
				if (layouts.get(layoutName) != null) {
					mask |= (1 << orientation.ordinal());
					break;
				}
			}
		}
		return mask;	
	}

	/**
	 * Returns null when fonts.bon is missing or is not an array, which makes getFontsData fall
	 * back to the info.
	 */
	protected ArrayList<Object> getResourceFontsData() {
		String path = NSString.getStringByAppendingPathComponent(getResourcePath(), "fonts.bon");
		String contents = BKFileManager.getStringWithContentsOfFile(path);
		Object result = (contents != null ? BKBonParser.parseText(contents) : null);
		return (result instanceof ArrayList ? (ArrayList<Object>)result : null);
	}

	protected ArrayList<Object> getAssetFontsData() {
		String path = NSString.getStringByAppendingPathComponent(getAssetPath(), "fonts.bon");
		String contents = BKAssetManager.getStringWithContentsOfFile(path);
		Object result = (contents != null ? BKBonParser.parseText(contents) : null);
		return (result instanceof ArrayList ? (ArrayList<Object>)result : null);
	}
	
	/**
	 * Maps landscape to portrait and portrait to landscape.
	 */
	protected Orientation getOrthogonalOrientation(Orientation orientation) {
		return (orientation == Orientation.LANDSCAPE ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
	}


	/**
	 * Builds candidate layout names from most to least specific: platform name plus orientation,
	 * two device-type characters plus orientation, the first of those characters plus orientation,
	 * and the bare orientation. The platform name comes from BaseKit.isPhone(), and the characters
	 * are taken at indices 8 and 9 of the device type string, which must therefore be at least 10
	 * characters long.
	 */
	public static ArrayList<String> getLayoutNamesForOrientation(Orientation orientation) {
		String orientationName = (orientation == Orientation.PORTRAIT ? "portrait" : "landscape");
		String platformName = BaseKit.isPhone() ? "iphone" : "ipad";
		String identifier = UIDevice.getCurrentDevice().getType();
		String idiom = identifier.substring(8, 9);
		String size = identifier.substring(9, 10);
		ArrayList<String> names = new ArrayList<String>();
		names.add((String.format("%s-%s", platformName, orientationName)));
		names.add((String.format("%s%s-%s", idiom, size, orientationName)));
		names.add((String.format("%s-%s", idiom, orientationName)));
		names.add(orientationName);
		return names;
	}
	
	/**
	 * Default spacing for styles: 0.6em on tablets and 0.4em otherwise, for both line and
	 * paragraph spacing.
	 */
	public static HashMap<String, String> getBaseProperties() {
		HashMap<String, String> map = new HashMap<String, String>();
		if (BaseKit.isTablet()) {
			map.put("line-spacing", "0.6em");
			map.put("paragraph-spacing", "0.6em");
		} else {
			map.put("line-spacing", "0.4em");
			map.put("paragraph-spacing", "0.4em");
		}
		return map;
	}
	
	/**
	 * Joins the system version, app version and book version with colons.
	 */
	protected String makeCacheSignature() {
		return String.format("%s:%s:%s", UIDevice.getCurrentDevice().getSystemVersion(), BaseKit.getAppVersion(), getVersion());		
	}
	
	protected Book loadCacheForOrientation(Orientation orientation) {
		getFilePathForCacheWithOrientation(orientation);
		return null;
	}
	
	protected void writeCacheForOrientation(Book book, Orientation orientation) {
		getFilePathForCacheWithOrientation(orientation);
	}
	
	/**
	 * Names the cache file from the base font size, font scale, margin scale and orientation, for
	 * example "19.00-1.00-1.00-p.sbar" for a tablet in portrait at scale 1.
	 */
	protected String getFilePathForCacheWithOrientation(Orientation orientation) {
		String orientationString = (orientation == Orientation.PORTRAIT ? "p" : "l");
		String filename = String.format("%.2f-%.2f-%.2f-%s.sbar", getFontSize(), getFontScale(), getMarginScale(), orientationString);
		return NSString.getStringByAppendingPathComponent(getCachePath(), filename);
	}

	public boolean isTwoSided() {
		if (getImpl() != null) {
			return getImpl().getLayout().isTwoSided;
		}
		return false;		
	}
	
	public enum PageDirection {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT		
	}
		
	/**
	 * Uses the layout's integer page direction as an enum ordinal: 0 is left to right and 1 is
	 * right to left.
	 */
	public PageDirection getPageDirection() {
		if (getImpl() != null) {
			return PageDirection.values()[getImpl().getLayout().pageDirection];
		}
		return PageDirection.LEFT_TO_RIGHT;
	}
		
	public long getVolume() {
		if (getImpl() != null) {
			return getImpl().getVolume();
		}
		return 0;
	}

	/**
	 * Base point size before scaling; the font factory applies mFontScale on top of it.
	 */
	public float getFontSize() {
		return BaseKit.isTablet() ? 19.0f : 17.0f;
	}
	
	/**
	 * Side takes the margins in top, right, bottom, left order; all zero when nothing is compiled.
	 */
	public Side getPageMargin() {
		if (getImpl() != null) {
			return new Side(
					getImpl().getLayout().pageMarginTop,
					getImpl().getLayout().pageMarginRight,
					getImpl().getLayout().pageMarginBottom,
					getImpl().getLayout().pageMarginLeft
					);
		}
		return new Side(0, 0, 0, 0);
	}

	/**
	 * For example, a mask of 2 gives LANDSCAPE (ordinal 1) 2 & 2 != 0, so true, and PORTRAIT 2 & 1
	 * = 0, so false.
	 */
	public boolean supportsOrientation(Orientation orientation) {
		return (mOrientationMask & (1 << orientation.ordinal())) != 0;
	}
	
	public boolean isLandscape() {
		return mOrientation == Orientation.LANDSCAPE;
	}
	
	/**
	 * Needs at least two dot-separated parts, so "3.1" gives 3 while "3" gives the sentinel
	 * Integer.MAX_VALUE - 1; a version must be present.
	 */
	public int getMajorVersion() {
		String version = getVersion();
		String[] tokens = version.split("\\.");
		if (tokens.length > 1) {
			return NSString.integerValue(tokens[0]);
		}
		return Integer.MAX_VALUE - 1;
	}

	/**
	 * For example, "3.1.4" gives 1; a version without a dot gives the sentinel.
	 */
	public int getMinorVersion() {
		String version = getVersion();
		String[] tokens = version.split("\\.");
		if (tokens.length > 1) {
			return NSString.integerValue(tokens[1]);
		}
		return Integer.MAX_VALUE - 1;
	}

	/**
	 * An explicit "content-type" wins; otherwise the identifier's prefix before the first
	 * underscore decides, for example "CM_0001" gives "CM". The three checks below follow the same
	 * pattern with their own type and prefix.
	 */
	public boolean isComic() {
		String contentType = mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "content-type") : null;
		if (contentType != null && contentType.equals("comic")) {
			return true;
		}
		String[] tokens = mIdentifier.split("_");
		String prefix = tokens.length > 0 ? tokens[0] : null;
		return (prefix != null && prefix.equals("CM"));
	}

	public boolean isWebtoon() {
		String contentType = mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "content-type") : null;
		if (contentType != null && contentType.equals("webtoon")) {
			return true;
		}
		String[] tokens = mIdentifier.split("_");
		String prefix = tokens.length > 0 ? tokens[0] : null;
		return (prefix != null && prefix.equals("WT"));
	}

	public boolean isStory() {
		String contentType = mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "content-type") : null;
		if (contentType != null && contentType.equals("story")) {
			return true;
		}
		String[] tokens = mIdentifier.split("_");
		String prefix = tokens.length > 0 ? tokens[0] : null;
		return (prefix != null && prefix.equals("ST"));
	}

	public boolean isAudio() {
		String contentType = mInfoDict != null ? NSDictionary.getStringForKey(mInfoDict, "content-type") : null;
		if (contentType != null && contentType.equals("audio")) {
			return true;
		}
		String[] tokens = mIdentifier.split("_");
		String prefix = tokens.length > 0 ? tokens[0] : null;
		return (prefix != null && prefix.equals("AU"));
	}

	/**
	 * Only an explicit "no" disables the cover.
	 */
	public boolean hasCover() {
		String hasCover = NSDictionary.getStringForKey(mInfoDict, "has-cover");
		return (hasCover == null || !hasCover.equals("no"));
	}

	/**
	 * Only reports sections after a successful load for the current orientation.
	 */
	public boolean hasTocSections() {
		Section[] tocSections = mLoaded ? mTocSections[mOrientation.ordinal()] : null;
		if (tocSections != null && tocSections.length > 0) {
			return true;
		}
		// Reported as available only when sections exist
		return false;
	}
	
	public boolean hasEpisodeSections() {
		Section[] episodeSections = mLoaded ? mEpisodeSections[mOrientation.ordinal()] : null;
		return episodeSections != null && episodeSections.length > 0;
	}
	
	public boolean hasReadingTracks() {
		Section[] readingTracks = mLoaded ? mReadingTracks[mOrientation.ordinal()] : null;
		return readingTracks != null && readingTracks.length > 0;
	}

	public boolean hasAudioTracks() {
		Section[] audioTracks = mLoaded ? mAudioTracks[mOrientation.ordinal()] : null;
		return audioTracks != null && audioTracks.length > 0;
	}
	
	/**
	 * Answers false until loaded, even if a layout slot is present.
	 */
	public boolean isReverseDirection() {
		return mLoaded && getPageDirection() == PageDirection.RIGHT_TO_LEFT;
	}

	/**
	 * "yes" forces search on; otherwise every book except a comic is searchable.
	 */
	public boolean isSearchable() {
		String searchable = NSDictionary.getStringForKey(mInfoDict, "searchable");
		if (searchable != null && searchable.equals("yes")) {
			return true;
		}
		return !isComic();
	}
	
	public boolean isShareable() {
		String shareable = NSDictionary.getStringForKey(mInfoDict, "shareable");
		return (shareable == null || !shareable.equals("no"));
	}
	
	public boolean isCopyable() {
		String copyable = NSDictionary.getStringForKey(mInfoDict, "copyable");
		return (copyable == null || !copyable.equals("no"));
	}
	
	/**
	 * Rotation is possible only when the other orientation was compiled by load().
	 */
	public boolean isRotatable() {
		Orientation orthogonal = getOrthogonalOrientation(mOrientation);
		return (mImpl[orthogonal.ordinal()] != null);		
	}
	
	public String getTurnEffect() {
		String turnEffect = NSDictionary.getStringForKey(mInfoDict, "turn-effect");
		if (turnEffect != null) {
			return turnEffect;
		}
		return null;
	}
	
	public boolean isAutosync() {
		String autosync = NSDictionary.getStringForKey(mInfoDict, "autosync");
		if (autosync != null && autosync.equals("yes")) {
			return true;
		}
		return false;
	}
	
	public Size getPageSize() {
		if (getImpl() != null) {
			return new Size(
					getImpl().getLayout().pageWidth,
					getImpl().getLayout().pageHeight
					);
		}
		return new Size(0, 0);		
	}

	public int getNumberOfPages() {
		if (getImpl() != null) {
			return getImpl().getPageCount();
		}
		return 0;		
	}	

	public long getStorageSize() {
		return BKFileManager.getDirectorySizeAtPath(getResourcePath());
	}
	
	/**
	 * Offsets below 0, or no compiled book, become Integer.MAX_VALUE - 1, the value this class
	 * uses for "no location".
	 */
	public long getLocationOfPageAtIndex(int pageIndex) {
		long location = -1;
		if (getImpl() != null) {
			location = getImpl().convertPageIndexToOffset(pageIndex);
		}
		if (location < 0) {
			location = Integer.MAX_VALUE - 1;
		}
		return location;
	}

	/**
	 * The same sentinel marks an offset that maps to no page.
	 */
	public int getPageIndexForLocation(long location) {
		int index = -1;
		if (getImpl() != null) {
			index = getImpl().convertOffsetToPageIndex(location);
		}
		if (index < 0) {
			index = Integer.MAX_VALUE - 1;
		}
		return index;
	}

	
	/**
	 * Cached per orientation on first use; cleanupSbmlData clears it so a reload fetches a fresh
	 * map.
	 */
	public Map<String, long[]> getAnchorMap() {
		Map<String, long[]> anchorMap = mAnchorMap[mOrientation.ordinal()];
		if (anchorMap == null && getImpl() != null) {
			anchorMap = getImpl().getDocument().getAnchorMap();
			if (anchorMap != null) {
				mAnchorMap[mOrientation.ordinal()] = anchorMap;
			}
		}
		return anchorMap;
	}
	
	public long[] getLocationsForAnchor(String anchorName) {
		if (getAnchorMap() != null) {
			return getAnchorMap().get(anchorName);
		}
		return null;
	}
	
	/**
	 * An unknown anchor or an index past the end gives the sentinel; an anchor may resolve to
	 * several locations.
	 */
	public long getLocationForAnchorAtIndex(String anchorName, int anchorIndex) {
		long[] locations = getLocationsForAnchor(anchorName);
		if (locations != null && anchorIndex < locations.length) {
			return locations[anchorIndex];
		}
		return (Integer.MAX_VALUE - 1);
	}

	
	/**
	 * Needs a compiled book for the current orientation; the orientation is converted by constant
	 * name and the page shares this book's font factory and resource loader.
	 */
	public PapyrusPage getPageAtIndex(int pageIndex) {
		return new PapyrusPage(getImpl().getPageAt(pageIndex), 
				PapyrusPage.Orientation.valueOf(getOrientation().name()),
				getFontFactory(),
				getResourceLoader());
	}	

	public boolean pageAtIndexUsesVerticalWritingAtLocation(int pageIndex, long location) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		if (page != null) {
			return false;
		}
		return false;
	}

	/**
	 * Delegates to the page's own range test; a missing page counts as no intersection.
	 */
	public boolean pageAtIndexIntersectsWithRange(int pageIndex, NSRange range) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		if (page != null) {
			return page.intersectsWithRange(range.location, range.length);
		}
		return false;
	}

	public boolean pageAtIndexContainsLocation(int pageIndex, long location) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		if (page != null) {
			return page.containsLocation(location);
		}
		return false;
	}

	/**
	 * Takes the first "title" property found by PROPGET_ORDER_FIRST; returns an empty string
	 * rather than null when there is none.
	 */
	public String getTitleForPageAtIndex(int pageIndex) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		if (page != null) {
			String value = page.getProperty("title", Page.PROPGET_ORDER_FIRST);
			if (value != null) {
				return value;
			}
		}
		return "";
	}

	/**
	 * Uses the first text box, cut to 60 characters before newlines become spaces, then trimmed.
	 * An object box with "alt" text also ends the search, while one without it is skipped; with
	 * neither, the result is an empty string.
	 */
	public String getPreviewTextForPageAtIndex(int pageIndex) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		int boxCount = page != null ? page.getBoxCount() : 0;
		Box box = null;
		for (int i = 0; i < boxCount; i++) {
			box = page.getBoxAt(i);
			if (box instanceof TextBox) {
				String text = ((TextBox)box).getText();
				text = text.substring(0, Math.min(text.length(), 60));
				text = text.replace("\n", " ");
				return NSString.getStringByTrimmingWhitespaces(text);
			} else if (box instanceof ObjectBox) {
				String text = ((ObjectBox)box).getProperty("alt");
				if (text != null) {
					return text;
				}
			}
		}
		return "";
	}

	/**
	 * Wraps each page object with its page index and drops those whose display is None.
	 */
	public ArrayList<PapyrusObject> enumerateObjectsForPageAtIndex(int pageIndex) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();
		if (page != null) {
			PapyrusObject object;
			for (net.jalsavo.papyrus.sbml.Object sbmlObject : page.getObjects()) {
				object = new PapyrusObject(sbmlObject, pageIndex);
	            if (object.getDisplay() != PapyrusObject.Display.None) {
	            	objects.add(object);
	            }
			}
		}
        return objects;
    }
	
	/**
	 * In left-to-right books, even indexes are verso; reverse direction flips the parity. For
	 * example, index 0 is verso left to right but recto right to left; one-sided books give null.
	 */
	public String getSideModifierForPageAtIndex(int pageIndex) {
		if (isTwoSided()) {
			int modulo = isReverseDirection() ? 1 : 0;
			if (pageIndex % 2 == modulo) {
				return "verso";
			} else {
				return "recto";
			}
		}
		return null;
	}
	
	/**
	 * Scans every page in order and returns the first object whose "id" equals the identifier, so
	 * the cost grows with the page count.
	 */
	public PapyrusObject getObjectForIdentifier(String identifier) {		
		for (int i = 0; i < getNumberOfPages(); i++) {
			Page page = null;
			if (getImpl() != null) {
				page = getImpl().getPageAt(i);
			}
			if (page != null) {
				for (net.jalsavo.papyrus.sbml.Object sbmlObject : page.getObjects()) {
					if (identifier.equals(sbmlObject.getProps().get("id"))) {
						return new PapyrusObject(sbmlObject, i);
					}
				}
			}
		}
		return null;
	}

	public String getTextInRange(NSRange range) {
		if (getImpl() != null) {
			return getImpl().getText(range.location, range.length);
		}
		return null;
	}
	
	/**
	 * Caps the excerpt at 300 characters from the range start and trims surrounding whitespace.
	 */
	public String getPreviewTextForRange(NSRange range) {
		NSRange partialRange = new NSRange(range.location, Math.min(range.length, 300L));
		String text = null;
		if (getImpl() != null) {
			text = getImpl().getText(partialRange.location, partialRange.length);
		}
		return text != null ? text.trim() : null;
	}
	
	/**
	 * Only locations below the book's volume are looked up, and the first word rect gives the
	 * range; otherwise the sentinel location with length 0 is returned.
	 */
	public NSRange getWordRangeForLocation(long location, int pageIndex) {
		if (location < getVolume()) {
			Page page = null;
			if (getImpl() != null) {
				page = getImpl().getPageAt(pageIndex);
			}
			if (page != null) {
				TextRect[] textRects = page.getWordRects(location);
				if (textRects != null) {
					return new NSRange(textRects[0].location, textRects[0].length);
				}
			}
		}
		return new NSRange(Integer.MAX_VALUE - 1, 0);
	}
	

	/**
	 * The path and URL lookups below all delegate to the current resource loader, which is
	 * recreated when the seed key or the info changes.
	 */
	public String getResourcePathWithName(String name) {
		return getResourceLoader().getResourcePathWithName(name);
	}
	
	public String getResourcePathWithName(String name, String directory) {
		return getResourceLoader().getResourcePathWithName(name, directory);
	}
	
	public String getDataPathWithName(String name) {
		return getResourceLoader().getDataPathWithName(name);		
	}
	
	public String getDataPathWithName(String name, String directory) {
		return getResourceLoader().getDataPathWithName(name, directory);
	}

	public Uri getResourceURLWithName(String name) {
		return getResourceLoader().getResourceURLWithName(name);
	}

	public Uri getResourceURLWithName(String name, String directory) {
		return getResourceLoader().getResourceURLWithName(name, directory);
	}
	
	public UIImage getPageImageNamed(String name) {
		return getResourceLoader().loadImageNamed(name);
	}

	public UIImage getThumbnailImageNamed(String name, Size maxImageSize) {
		return getResourceLoader().loadThumbnailImageNamed(name, maxImageSize);
	}

	public UIImage getThumbnailImageForPageAtIndex(int pageIndex) {
		return null;		
	}

	/**
	 * Contents images are looked up under a "TOC" sub-path.
	 */
	public UIImage getTocImageNamed(String name) {
		String imageName = NSString.getStringByAppendingPathComponent("TOC", name);
		return getResourceLoader().loadImageNamed(imageName);
	}

	/**
	 * Writes a full-quality JPEG named "<identifier>_cover.jpg" into the data Images folder;
	 * nothing is written if encoding returns null.
	 */
	public void setCoverImage(UIImage image) {
		String key = String.format("%s_cover.jpg", mIdentifier);
		String coverPath = getDataPathWithName(key, "Images");
        byte[] data = UIImage.getImageJPEGRepresentation(image, 1.0f);
        if (data != null) {
        	NSData.writeToFile(data, coverPath, true);
        }
	}
	
	/**
	 * Loads by the same file name that setCoverImage writes.
	 */
	public UIImage getCoverImage() {
		String key = String.format("%s_cover.jpg", mIdentifier);
		return getResourceLoader().loadImageNamed(key);
	}
	
	public boolean hasCoverImage() {
		String coverPath = getDataPathWithName(String.format("%s_cover.jpg", mIdentifier), "Images");
		return BKFileManager.fileExistsAtPath(coverPath);
    }
	
	
	public PapyrusFontFactory getFontFactory() {
		return getFontFactoryForOrientation(mOrientation);
	}
	
	/**
	 * Built once per orientation and cached; tablets in landscape use 95% of the scale, for
	 * example 1.2 becomes 1.14.
	 */
	public PapyrusFontFactory getFontFactoryForOrientation(Orientation orientation) {
		PapyrusFontFactory fontFactory = mFontFactory[orientation.ordinal()];
		if (fontFactory == null) {
			float fontScale = mFontScale;
			if (BaseKit.isTablet() && orientation == Orientation.LANDSCAPE) {
				fontScale *= 0.95f;
			}
			fontFactory = PapyrusFontFactory.getFontFactoryWithFontLoader(getFontLoader(),
					getFontSize(),
					fontScale);
			mFontFactory[orientation.ordinal()] = fontFactory;
		}
        return fontFactory;
    }
	

	/**
	 * No background context gives transparent. An image that loads is returned as is for type
	 * "stretch" and tiled in both directions otherwise, and a missing image falls back to the
	 * solid colour.
	 */
	public Drawable getBackgroundColorForPageAtIndex(int pageIndex) {
		PageBackgroundContext bg = null;
		if (getImpl() != null) {
			bg = getImpl().getPageBackgroundContext(pageIndex);
		}
		if (bg == null) {
			return new ColorDrawable(Color.TRANSPARENT);
		}
		if (bg.imageName != null) {
			UIImage image = getPageImageNamed(bg.imageName);
			if (image != null) {
				BitmapDrawable drawable = (BitmapDrawable)image.getDrawable();
				if (bg.imageType.equals("stretch")) {
					return drawable;
				}
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				return drawable;
			}
		}	
		return new ColorDrawable(bg.color);
	}

	
	/**
	 * Returns the sentinel when nothing is found or no book is compiled.
	 */
	public long searchText(String text, long location) {
		long result = -1;
		if (getImpl() != null) {
			result = getImpl().searchText(text, location);
		}
		return (result >= 0 ? result : Integer.MAX_VALUE - 1);
	}

	
	/**
	 * Returns 0, not the sentinel, when no book is compiled.
	 */
	public long getLocationForStyle(String name) {
		if (getImpl() != null) {
			return getImpl().getDocument().getStyleLocation(name);
		}
		return 0;
    }
	
	/**
	 * Style lookups use the current orientation's style map; setters edit the live Style object
	 * without recompiling.
	 */
	public String getValueForProperty(String property, String styleName) {
		Style style = getStyleNamed(styleName);
        if (style != null) {
        	return style.getProperty(property);
        } else {
        	return null;
        }
    }
	
	public void setValueForProperty(String value, String property, String styleName) {
		Style style = getStyleNamed(styleName);
        if (style != null) {
        	style.setProperty(property, value);
        }
	}
	
	public void removeProperty(String property, String styleName) {
		Style style = getStyleNamed(styleName);
        if (style != null) {
        	style.removeProperty(property);
        }
    }
	
	protected Style getStyleNamed(String styleName) {
		Map<String, Style> styleMap = mStyleMap[mOrientation.ordinal()];
        if (styleMap != null) {
        	return styleMap.get(styleName);
        }
        return null;
    }
	
	
	/**
	 * Per-book reader defaults such as recent locations and highlight colour; synchronize() writes
	 * them on every call.
	 */
	protected HashMap<String, Object> mDefaults;
	/**
	 * Free-form key/value store for callers; it exists only between load() and unload() and is
	 * saved only when altered.
	 */
	protected HashMap<String, Object> mDataDict;
	protected boolean mDataAltered;

	/**
	 * Orders books by version string via NSString.compareVersion.
	 */
	public int compare(PapyrusBook book) {
		return NSString.compareVersion(getVersion(), book.getVersion());
	}

	/**
	 * Episode locations live in a nested "EpisodeLocations" dictionary keyed by episode; a null
	 * episode sets the book-wide "RecentLocation".
	 */
	public void setRecentLocationForEpisode(long recentLocation, String episode) {
		Number number = new Long(recentLocation);
		if (episode != null) {
			HashMap<String, Object> dict = NSDictionary.getDictionaryForKey(mDefaults, "EpisodeLocations");
			if (dict == null) {
				dict = new HashMap<String, Object>();
				mDefaults.put("EpisodeLocations", dict);
			}
			dict.put(episode, number);
		} else {
			mDefaults.put("RecentLocation", number);
		}
	}
		
	/**
	 * An episode without a stored location falls back to its section's start; the book-wide value
	 * defaults to 0.
	 */
	public long getRecentLocationForEpisode(String episode) {
		long recentLocation = 0;
		if (episode != null) {
			HashMap<String, Object> dict = NSDictionary.getDictionaryForKey(mDefaults, "EpisodeLocations");
			Number number = dict != null ? NSDictionary.getNumberForKey(dict, episode) : null;
			if (number != null) {
				recentLocation = number.longValue();
			} else {
				recentLocation = getDefaultLocationForEpisode(episode);
			}
		} else {
			recentLocation = NSDictionary.getNumberForKey(mDefaults, "RecentLocation", (long)0).longValue();
		}
		return recentLocation;
	}

	/**
	 * Returns 0 when the episode is null or has no matching section in the current orientation.
	 */
	public long getDefaultLocationForEpisode(String episode) {
		long defaultLocation = 0;
		if (episode != null) {
			PapyrusEpisodeSection episodeSection = getEpisodeSectionForIdentifier(episode);
            if (episodeSection != null) {
            	defaultLocation = episodeSection.getLocation();
            }
		}
		return defaultLocation;
	}
	
	public void setRecentHighlightColorIndex(int recentHighlightColorIndex) {
		Number number = new Integer(recentHighlightColorIndex);
		mDefaults.put("RecentHighlightColorIndex", number);
	}
	
	public int getRecentHighlightColorIndex() {
		return NSDictionary.getNumberForKey(mDefaults, "RecentHighlightColorIndex", new Integer(0)).intValue();
	}
	
	/**
	 * Copies the file's contents into a fresh map; the loop iterates the returned map directly, so
	 * that call must yield a map.
	 */
	protected void loadDefaults() {
		HashMap<String, Object> defaultsDict = NSDictionary.getDictionaryWithContentsOfFile(getFilePathForDefaults());
		mDefaults = new HashMap<String, Object>();
	    for (String key : defaultsDict.keySet()) {
	    	mDefaults.put(key, defaultsDict.get(key));
	    }
	}
	
	protected void saveDefaults() {
		NSDictionary.writeToFile(mDefaults, getFilePathForDefaults(), true);
	}
	
	protected String getFilePathForDefaults() {
		return NSString.getStringByAppendingPathComponent(getDataPath(), "defaults.xml");
	}

	/**
	 * Both mutators flag the data so synchronize() saves it.
	 */
	public void setObjectForKey(Object object, String key) {
		mDataDict.put(key, object);
		mDataAltered = true;
	}
	
	public void removeObjectForKey(String key) {
		mDataDict.remove(key);
		mDataAltered = true;
	}
	
	
	public ArrayList<?> getArrayForKey(String key) {
		return NSDictionary.getArrayForKey(mDataDict, key);
	}

	public HashMap<String, ?> getDictionaryForKey(String key) {
		return NSDictionary.getDictionaryForKey(mDataDict, key);
	}

	public String getStringForKey(String key) {
		return NSDictionary.getStringForKey(mDataDict, key);
	}
	
	public String getStringForKey(String key, String defaultValue) {
		return NSDictionary.getStringForKey(mDataDict, key, defaultValue);
	}

	public Number getNumberForKey(String key) {
		return NSDictionary.getNumberForKey(mDataDict, key);
	}

	public boolean getBoolForKey(String key) {
		return NSDictionary.getBoolForKey(mDataDict, key);
	}

	public boolean getBoolForKey(String key, boolean defaultValue) {
		return NSDictionary.getBoolForKey(mDataDict, key, defaultValue);
	}

	/**
	 * Resets the altered flag, since the memory copy now matches the file.
	 */
	protected void loadData() {
		HashMap<String, Object> loadedDict = NSDictionary.getDictionaryWithContentsOfFile(getFilePathForData());
		mDataDict = new HashMap<String, Object>();
	    for (String key : loadedDict.keySet()) {
	    	mDataDict.put(key, loadedDict.get(key));
	    }
		mDataAltered = false;
	}
	
	protected void saveData() {
		NSDictionary.writeToFile(mDataDict, getFilePathForData(), true);
		mDataAltered = false;
	}
	
	protected String getFilePathForData() {
		return NSString.getStringByAppendingPathComponent(getDataPath(), "data.xml");
	}
	

	/**
	 * deep chooses getDeepProperty over the section's own property; an unknown section gives null.
	 */
	public String getValueForPropertyAtSection(String property, String sectionId, boolean deep) {
		Section section = null;
		if (getImpl() != null) {
			section = getImpl().getDocument().findSectionById(sectionId);
		}
		if (section != null) {
			if (deep) {
				String result = section.getDeepProperty(property);
				if (result != null) {
					return result;
				}
			} else {
				String result = section.getProperty(property);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
	
	/**
	 * Hit-tests the page at the point within the default tolerance and returns the matching
	 * style's name; the next method returns that style's property value instead.
	 */
	public String getStyleForPropertyAtPage(String property, Point point, int pageIndex) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		Style style = null;
		if (page != null) {
			style = page.queryStyleForProperty(property, point.x, point.y, BaseKit.getDefaultTolerance());
		}
		return style != null ? style.getName() : null;
	}
	
	public String getValueForPropertyAtPage(String property, Point point, int pageIndex) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		Style style = null;
		if (page != null) {
			style = page.queryStyleForProperty(property, point.x, point.y, BaseKit.getDefaultTolerance());
		}
		return style != null ? style.getProperty(property) : null;
	}

	/**
	 * A point that hits no text gives the sentinel location.
	 */
	public long queryLocationWithPointAtPage(Point point, int pageIndex) {
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		long location = -1;
		if (page != null) {
			location = page.queryLocationForPoint(point.x, point.y, BaseKit.getDefaultTolerance());
		}
		if (location < 0) {
			location = Integer.MAX_VALUE - 1;
		}
		return location;
	}

	/**
	 * Returns the section's offset, or the sentinel when no section has that id.
	 */
	public long queryLocationAtSection(String sectionId) {
		Section section = null;
		if (getImpl() != null) {
			section = getImpl().getDocument().findSectionById(sectionId);
		}
		if (section != null) {
			return section.getOffset();
		}
		return Integer.MAX_VALUE - 1;
	}

	/**
	 * Converts each text rect into a Rect; an empty result gives null rather than an empty list.
	 */
	public ArrayList<Rect> queryRectsForRange(NSRange range, int pageIndex) {		
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		if (page != null) {
			TextRect[] textRects = page.getTextRects(range.location, range.length);
			if (textRects.length > 0) {
				ArrayList<Rect> rects = new ArrayList<Rect>(textRects.length);
				for (int i = 0; i < textRects.length; i++) {
					rects.add(new Rect(textRects[i].x, textRects[i].y, textRects[i].width, textRects[i].height));
				}
				return rects;
			}
		}
		return null;
	}

	/**
	 * Same lookup, but returns the page's TextRect objects themselves.
	 */
	public ArrayList<TextRect> queryTextRectsForRange(NSRange range, int pageIndex) {		
		Page page = null;
		if (getImpl() != null) {
			page = getImpl().getPageAt(pageIndex);
		}
		if (page != null) {
			TextRect[] textRects = page.getTextRects(range.location, range.length);
			if (textRects.length > 0) {
				ArrayList<TextRect> rects = new ArrayList<TextRect>(textRects.length);
				for (int i = 0; i < textRects.length; i++) {
					rects.add(textRects[i]);
				}
				return rects;
			}
		}
		return null;
	}

	/**
	 * Measures a one-character range; when nothing is found it returns an all-zero rect.
	 */
	public Rect queryRectForLocation(long location, int pageIndex) {
		ArrayList<Rect> list = queryRectsForRange(new NSRange(location, 1), pageIndex);
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return new Rect(0, 0, 0, 0);
	}
	
	
    public int getNumberOfTocSections() {
		Section[] tocSections = mTocSections[mOrientation.ordinal()];
        return tocSections != null ? tocSections.length : 0;
    }
    
	/**
	 * The index is not range-checked; the array is null only after cleanupSbmlData, which gives
	 * null here.
	 */
	public PapyrusTocSection getTocSectionAtIndex(final int index) {
        Section[] tocSections = mTocSections[mOrientation.ordinal()];
        return tocSections != null ? new PapyrusTocSection(tocSections[index]) : null;
    }
	
	/**
	 * Matches on the section's "toc" property; the episode, reading-track, audio-track and exam
	 * lookups below match on their own property names in the same way.
	 */
	public PapyrusTocSection getTocSectionForIdentifier(String identifier) {
		Section[] tocSections = mTocSections[mOrientation.ordinal()];
		if (tocSections != null) {
			for (Section item : tocSections) {
				if (item.getProperty("toc").equals(identifier)) {
					return new PapyrusTocSection(item);
				}
			}
		}
		return null;
	}

	
	public int getNumberOfEpisodeSections() {
		Section[] episodeSections = mEpisodeSections[mOrientation.ordinal()];
		return episodeSections != null ? episodeSections.length : 0;
    }
	
	public PapyrusEpisodeSection getEpisodeSectionAtIndex(final int index) {
		Section[] episodeSections = mEpisodeSections[mOrientation.ordinal()];
        return episodeSections != null ? new PapyrusEpisodeSection(episodeSections[index]) : null;
    }
	
	public PapyrusEpisodeSection getEpisodeSectionForIdentifier(String identifier) {
		Section[] episodeSections = mEpisodeSections[mOrientation.ordinal()];
		if (episodeSections != null) {
			for (Section item : episodeSections) {
				if (item.getProperty("episode").equals(identifier)) {
					return new PapyrusEpisodeSection(item);
				}
			}
		}
		return null;
	}
	
	public int getNumberOfReadingTracks() {
		Section[] readingTracks = mReadingTracks[mOrientation.ordinal()];
		return readingTracks != null ? readingTracks.length : 0;
    }
	
	public PapyrusReadingTrack getReadingTrackAtIndex(final int index) {
		Section[] readingTracks = mReadingTracks[mOrientation.ordinal()];
        return readingTracks != null ? new PapyrusReadingTrack(readingTracks[index]) : null;
    }
	
	public PapyrusReadingTrack getReadingTrackForIdentifier(String identifier) {
		Section[] readingTracks = mReadingTracks[mOrientation.ordinal()];
		if (readingTracks != null) {
			for (Section item : readingTracks) {
				if (item.getProperty("reading-track").equals(identifier)) {
					return new PapyrusReadingTrack(item);
				}
			}
		}
		return null;
	}
	
	public int getNumberOfAudioTracks() {
		Section[] audioTracks = mAudioTracks[mOrientation.ordinal()];
		return audioTracks != null ? audioTracks.length : 0;
    }
	
	public PapyrusAudioTrack getAudioTrackAtIndex(final int index) {
		Section[] audioTracks = mAudioTracks[mOrientation.ordinal()];
        return audioTracks != null ? new PapyrusAudioTrack(audioTracks[index]) : null;
    }
	
	public PapyrusAudioTrack getAudioTrackForIdentifier(String identifier) {
		Section[] audioTracks = mAudioTracks[mOrientation.ordinal()];
		if (audioTracks != null) {
			for (Section item : audioTracks) {
				if (item.getProperty("audio-track").equals(identifier)) {
					return new PapyrusAudioTrack(item);
				}
			}
		}
		return null;
	}
	
	
	public int getNumberOfExamSections() {
		Section[] examSections = mExamSections[mOrientation.ordinal()];
		return examSections != null ? examSections.length : 0;
    }

	public PapyrusExamSection getExamSectionAtIndex(final int index) {
		Section[] examSections = mExamSections[mOrientation.ordinal()];
        return examSections != null ? new PapyrusExamSection(examSections[index]) : null;
    }

	public PapyrusExamSection getExamSectionForIdentifier(String identifier) {
		Section[] examSections = mExamSections[mOrientation.ordinal()];
		if (examSections != null) {
			for (Section item : examSections) {
				if (item.getProperty("exam").equals(identifier)) {
					return new PapyrusExamSection(item);
				}
			}
		}
		return null;
	}

	/**
	 * Adds the points of every right answer among the input marks located inside the section.
	 */
	public int getTotalScoreForExamSection(PapyrusExamSection examSection) {
		ArrayList<PapyrusInputMark> inputMarks = getInputMarksForExamSection(examSection);
        int totalScore = 0;
		for (PapyrusInputMark input : inputMarks) {
			if (input.isRightAnswer()) {
				totalScore += input.getPoints();
			}
        }
		return totalScore;
    }
	

	/**
	 * A null episode returns every sync block for the orientation. Otherwise it keeps the blocks
	 * whose style location is found and lies inside the episode, and an unknown episode gives an
	 * empty list.
	 */
	public ArrayList<PapyrusMediaSyncBlock> getMediaSyncBlocksForEpisode(String episodeIdentifier) {
		if (episodeIdentifier != null) {
			PapyrusEpisodeSection episodeSection = getEpisodeSectionForIdentifier(episodeIdentifier);
			ArrayList<PapyrusMediaSyncBlock> syncBlocks = new ArrayList<PapyrusMediaSyncBlock>();
			if (episodeSection != null) {
				long location;
				for (PapyrusMediaSyncBlock item : mMediaSyncBlocks[mOrientation.ordinal()]) {
					location = getLocationForStyle(item.getIdentifier());
					if (location != Integer.MAX_VALUE - 1 &&
					    episodeSection.containsLocation(location)) {
						syncBlocks.add(item);
					}
				}
			}
			return syncBlocks;
		}
		return mMediaSyncBlocks[mOrientation.ordinal()];
	}

	
	/**
	 * Maps a stored type string to a new mark of that kind; an unknown type gives null.
	 */
	public static PapyrusMark createMarkForType(String markType) {
		if (markType.equals(PapyrusHighlight.getMarkType())) {
			return new PapyrusHighlight();
		} else if (markType.equals(PapyrusBookmark.getMarkType())) {
			return new PapyrusBookmark();
		} else if (markType.equals(PapyrusObjectMark.getMarkType())) {
			return new PapyrusObjectMark();
		} else if (markType.equals(PapyrusGroupMark.getMarkType())) {
			return new PapyrusGroupMark();
		} else if (markType.equals(PapyrusClipMark.getMarkType())) {
			return new PapyrusClipMark();
		} else if (markType.equals(PapyrusQuestionMark.getMarkType())) {
			return new PapyrusQuestionMark();
		} else if (markType.equals(PapyrusAudioMark.getMarkType())) {
			return new PapyrusAudioMark();
		}
		return null;
	}
	
	/**
	 * Kept sorted with PapyrusMark.getComparator() after each insertion; null until loadMarks
	 * runs.
	 */
	protected ArrayList<PapyrusMark> mMarks;
	protected boolean mMarksAltered;

	/**
	 * Stores a copy, so later changes to the caller's list do not reach the book.
	 */
	public void setMarks(ArrayList<PapyrusMark> marks) {
		mMarks = new ArrayList<PapyrusMark>(marks);
		mMarksAltered = true;
	}
	
	/**
	 * Returns a copy; changes to it must go through the mutators to be saved.
	 */
	public ArrayList<PapyrusMark> getMarks() {
		return new ArrayList<PapyrusMark>(mMarks);
	}
	
	public void setMarksAltered() {
		mMarksAltered = true;
	}

	public void ensureMarksValid() {
		if (mMarks == null) {
			loadMarks();
		}
	}

	/**
	 * Re-sorts after every add so the list stays in comparator order.
	 */
	public void addMark(PapyrusMark mark) {
		mMarks.add(mark);
		Collections.sort(mMarks, PapyrusMark.getComparator());
		mMarksAltered = true;
	}

	public void removeMark(PapyrusMark mark) {
		if (mMarks.contains(mark)) {
			mMarks.remove(mark);
			mMarksAltered = true;
		}
	}
	
	public void removeAllMarks() {
		mMarks.clear();
		mMarksAltered = true;
	}
	
	/**
	 * Reuses a bookmark at exactly this location and only refreshes its time. Otherwise it creates
	 * one with the preview text of the page containing the location. The marks are flagged as
	 * altered either way.
	 */
	public void setBookmarkAtLocation(long location) {
		PapyrusBookmark bookmark = getBookmarkAtLocation(location);
        if (bookmark == null) {
        	String previewText = getPreviewTextForPageAtIndex(getPageIndexForLocation(location));
        	bookmark = new PapyrusBookmark();
        	bookmark.setLocation(location);
        	bookmark.setLength(0);
        	bookmark.setVolume(getVolume());
        	bookmark.setPreviewText(previewText);
        	bookmark.setSource("local");
        	mMarks.add(bookmark);
        	Collections.sort(mMarks, PapyrusMark.getComparator());
        }
		bookmark.setMarkedTime(new Date());
        mMarksAltered = true;
	}
	
	/**
	 * Matches only an exact location, not a bookmark anywhere on the same page.
	 */
	public PapyrusBookmark getBookmarkAtLocation(long location) {
		PapyrusMark resultMark = null;
        for (PapyrusMark mark : mMarks) {
        	if ((mark instanceof PapyrusBookmark) && 
        		mark.getLocation() == location) {
        		resultMark = mark;
        		break;
        	}
        }
        return (PapyrusBookmark)resultMark;
	}

	/**
	 * A bookmark belongs to a page when the page contains its location; an index past the last
	 * page gives false.
	 */
	public boolean hasBookmarkInPageAtIndex(int pageIndex) {
		if (pageIndex < getNumberOfPages()) {
        	for (PapyrusMark mark : mMarks) {
        		if ((mark instanceof PapyrusBookmark) &&
        			pageAtIndexContainsLocation(pageIndex, mark.getLocation())) {
        			return true;
        		}
        	}
        }
		return false;		
	}

	/**
	 * Collects first and removes afterwards, so the list is not modified while it is iterated.
	 */
	public void removeBookmarksInPageAtIndex(int pageIndex) {
		if (pageIndex < getNumberOfPages()) {
        	ArrayList<PapyrusMark> marksToRemove = new ArrayList<PapyrusMark>();
        	for (PapyrusMark mark : mMarks) {
        		if ((mark instanceof PapyrusBookmark) &&
        			pageAtIndexContainsLocation(pageIndex, mark.getLocation())) {
        			marksToRemove.add(mark);
        		}
        	}
        	if (marksToRemove.size() > 0) {
        		mMarks.removeAll(marksToRemove);
        		mMarksAltered = true;
        	}
		}		
	}
	
	/**
	 * Uses the half-open range [location, location + length), for example a mark at 100 with
	 * length 5 covers 100 to 104.
	 */
	public ArrayList<PapyrusHighlight> getHighlightsThatContainLocation(long location) {
		ArrayList<PapyrusHighlight> arrayOfHighlights = new ArrayList<PapyrusHighlight>();
        for (PapyrusMark mark : mMarks) {
        	if ((mark instanceof PapyrusHighlight) &&
        		location >= mark.getLocation() &&
        		location < mark.getLocation() + mark.getLength()) {
        		arrayOfHighlights.add((PapyrusHighlight)mark);
        	}
        }
        return arrayOfHighlights;
	}

	public ArrayList<PapyrusHighlight> getHighlightsInPageAtIndex(int pageIndex) {
		ArrayList<PapyrusHighlight> arrayOfHighlights = new ArrayList<PapyrusHighlight>();
        for (PapyrusMark mark : mMarks) {
        	if ((mark instanceof PapyrusHighlight) &&
        		pageAtIndexIntersectsWithRange(pageIndex, ((PapyrusHighlight)mark).getRange())) {
        		arrayOfHighlights.add((PapyrusHighlight)mark);
        	}
        }
        return arrayOfHighlights;
	}

	public ArrayList<PapyrusHighlight> getHighlightsIntersectWithRange(NSRange range) {
		ArrayList<PapyrusHighlight> arrayOfHighlights = new ArrayList<PapyrusHighlight>();
        for (PapyrusMark mark : mMarks) {
        	if ((mark instanceof PapyrusHighlight) &&
        		((PapyrusHighlight)mark).intersectsWithRange(range)) {
        		arrayOfHighlights.add((PapyrusHighlight)mark);
        	}
        }
        return arrayOfHighlights;
	}

	/**
	 * Flags the marks as altered even when nothing intersected.
	 */
	public void removeHighlightsIntersectWithRange(NSRange range) {
		ArrayList<PapyrusHighlight> arrayOfHighlights = getHighlightsIntersectWithRange(range);
        mMarks.removeAll(arrayOfHighlights);
        mMarksAltered = true;
	}
	
	/**
	 * Joins the non-empty notes of intersecting highlights with a blank line between them.
	 */
	public String getNoteTextIntersectWithRange(NSRange range) {
		StringBuilder noteText = new StringBuilder();
        for (PapyrusHighlight highlight : getHighlightsIntersectWithRange(range)) {
        	if (highlight.getNoteText().length() > 0) {
        		if (noteText.toString().length() > 0) {
        			noteText.append("\n\n");
        		}
        		noteText.append(highlight.getNoteText());
        	}
        }
        return noteText.toString();		
	}
	
	/**
	 * Records the answer state for a question object or its group. A group of more than one object
	 * gets a group mark, replacing an existing single-object mark, while a lone object gets an
	 * object mark. Each view's state parameters are stored under its identifier, and the answer
	 * counts as right only if no view in the group reports a wrong answer.
	 */
	public void updateInputMarkForObject(PapyrusObject object, ArrayList<PapyrusObject> group) {
		PapyrusInputMark inputMark = getInputMarkForObject(object);
		if (group.size() > 1 && !(inputMark instanceof PapyrusGroupMark)) {
			if (inputMark != null) {
				mMarks.remove(inputMark);
			}
			inputMark = new PapyrusGroupMark();
			((PapyrusGroupMark)inputMark).setGroup(object.getGroup());
			inputMark.setLocation(object.getLocation());
			inputMark.setLength(0);
			inputMark.setVolume(getVolume());
			inputMark.setMarkedTime(new Date());
			inputMark.setPreviewText("");
			inputMark.setSource("local");
			mMarks.add(inputMark);
			Collections.sort(mMarks, PapyrusMark.getComparator());
		}
		if (inputMark == null) {
			inputMark = new PapyrusObjectMark();
			((PapyrusObjectMark)inputMark).setIdentifier(object.getIdentifier());
			inputMark.setLocation(object.getLocation());
			inputMark.setLength(0);
			inputMark.setVolume(getVolume());
			inputMark.setMarkedTime(new Date());
			inputMark.setPreviewText("");
			inputMark.setSource("local");
			mMarks.add(inputMark);
			Collections.sort(mMarks, PapyrusMark.getComparator());
		}
		boolean isRightAnswer = true;
		HashMap<String, Object> params;
		for (PapyrusObject objectInGroup : group) {
			params = ((PapyrusObjectView)objectInGroup.getView()).getStateParams();
			if (params != null) {
				inputMark.setStateParamsForIdentifier(params, objectInGroup.getIdentifier());
			}
			if (((PapyrusObjectView)objectInGroup.getView()).isWrongAnswer()) {
				isRightAnswer = false;
			}
		}
		inputMark.setQuestion(object.valueForProperty("question"));
		inputMark.setRightAnswer(isRightAnswer);
		String points = object.valueForProperty("points");
		// An empty "points" value leaves the mark's previous points unchanged.
		if (points.length() > 0) {
			inputMark.setPoints(NSString.integerValue(points));
		}
        mMarksAltered = true;
	}
	
	/**
	 * Returns the first object mark with the object's identifier or group mark with its group, in
	 * sorted order.
	 */
	public PapyrusInputMark getInputMarkForObject(PapyrusObject object) {
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusObjectMark &&
				((PapyrusObjectMark)mark).getIdentifier().equals(object.getIdentifier())) {
				return (PapyrusInputMark)mark;
			}
			if (mark instanceof PapyrusGroupMark &&
				((PapyrusGroupMark)mark).getGroup().equals(object.getGroup())) {
				return (PapyrusInputMark)mark;
			}
		}
		return null;
	}
	
	public PapyrusInputMark getInputMarkForIdentifier(String identifier) {
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusObjectMark &&
				((PapyrusObjectMark)mark).getIdentifier().equals(identifier)) {
				return (PapyrusInputMark)mark;
			}
			if (mark instanceof PapyrusGroupMark &&
				((PapyrusGroupMark)mark).getGroup().equals(identifier)) {
				return (PapyrusInputMark)mark;
			}
		}
		return null;
	}
	
	/**
	 * Collects input marks whose location falls inside the exam section;
	 * getTotalScoreForExamSection builds on this.
	 */
	public ArrayList<PapyrusInputMark> getInputMarksForExamSection(PapyrusExamSection examSection) {
		ArrayList<PapyrusInputMark> arrayOfObjects = new ArrayList<PapyrusInputMark>();
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusInputMark &&
				examSection.containsLocation(((PapyrusInputMark)mark).getLocation())) {
				arrayOfObjects.add((PapyrusInputMark)mark);
			}
		}
		return arrayOfObjects;
	}
	
	public void removeInputMarksForExamSection(PapyrusExamSection examSection) {
		ArrayList<PapyrusInputMark> arrayOfObjects = getInputMarksForExamSection(examSection);
        mMarks.removeAll(arrayOfObjects);
        mMarksAltered = true;
	}

	/**
	 * An existing clip only re-flags the marks. A new one needs the section in the current layout
	 * and spans from its offset with length volume - 1, for example volume 500 gives length 499.
	 */
	public void clipSectionForIdentifier(String sectionId) {
		PapyrusClipMark clipMark = getClipMarkForIdentifier(sectionId);
        if (clipMark == null) {
        	Section section = null;
        	if (getImpl() != null) {
        		section = getImpl().getDocument().findSectionById(sectionId);
        	}
        	if (section != null) {
        		String previewText = getPreviewTextForPageAtIndex(getPageIndexForLocation(section.getOffset()));
        		clipMark = new PapyrusClipMark();
        		clipMark.setIdentifier(sectionId);
        		clipMark.setLocation(section.getOffset());
        		clipMark.setLength(section.getVolume() - 1);
        		clipMark.setVolume(getVolume());
        		clipMark.setPreviewText(previewText);
        		clipMark.setSource("local");
            	mMarks.add(clipMark);
            	Collections.sort(mMarks, PapyrusMark.getComparator());
        	}
        }
        mMarksAltered = true;
	}
	
	public PapyrusClipMark getClipMarkForIdentifier(String identifier) {
		PapyrusClipMark resultMark = null;
        for (PapyrusMark mark : mMarks) {
        	if ((mark instanceof PapyrusClipMark) && 
        		((PapyrusClipMark)mark).getIdentifier().equals(identifier)) {
        		resultMark = (PapyrusClipMark)mark;
        		break;
        	}
        }
        return resultMark;
	}
		
	public void collectWrongQuestionsForExamSection(PapyrusExamSection examSection) {
        mMarksAltered = true;
	}

	public ArrayList<PapyrusQuestionMark> getQuestionMarksForExamSection(PapyrusExamSection examSection) {
		return new ArrayList<PapyrusQuestionMark>();
	}
	
	public void removeQuestionMarksForExamSection(PapyrusExamSection examSection) {
		ArrayList<PapyrusQuestionMark> arrayOfMarks = getQuestionMarksForExamSection(examSection);
        mMarks.removeAll(arrayOfMarks);
        mMarksAltered = true;
	}

	/**
	 * Returns the first question mark whose identifier matches, or null.
	 */
	public PapyrusQuestionMark getQuestionMarkForIdentifier(String identifier) {
		PapyrusQuestionMark resultMark = null;
        for (PapyrusMark mark : mMarks) {
        	if ((mark instanceof PapyrusQuestionMark) && 
        		((PapyrusQuestionMark)mark).getIdentifier().equals(identifier)) {
        		resultMark = (PapyrusQuestionMark)mark;
        		break;
        	}
        }
        return resultMark;
	}
	
    /**
     * Rebuilds every mark from marks.xml: shared fields first, then the fields for its subtype.
     * Each stored "type" must be one createMarkForType knows.
     */
    protected void loadMarks() {
		ArrayList<HashMap<String, Object>> loadedArray = NSArray.getArrayWithContentsOfFile(getFilePathForMarks());
		mMarks = new ArrayList<PapyrusMark>(loadedArray.size());
		PapyrusMark mark = null;
		for (final HashMap<String, Object> markDict : loadedArray) {
			mark = createMarkForType(NSDictionary.getStringForKey(markDict, "type"));
			mark.setLocation(NSDictionary.getNumberForKey(markDict, "location", 0).longValue());
			mark.setLength(NSDictionary.getNumberForKey(markDict, "length", 0).longValue());
			mark.setVolume(NSDictionary.getNumberForKey(markDict, "volume", 0).longValue());
			mark.setMarkedTime(NSDictionary.getDateForKey(markDict, "markedTime"));
			mark.setPreviewText(NSDictionary.getStringForKey(markDict, "previewText"));
			mark.setSource(NSDictionary.getStringForKey(markDict, "source"));
			// Colour and note text are restored only for marks that are both reading marks and
			// highlights, matching how saveMarks writes them.
			if ((mark instanceof PapyrusReadingMark) && (mark instanceof PapyrusHighlight)) {
				((PapyrusHighlight)mark).setColorIndex(NSDictionary.getNumberForKey(markDict, "color", 0).intValue());
				((PapyrusHighlight)mark).setNoteText(NSDictionary.getStringForKey(markDict, "noteText"));
			}
			if (mark instanceof PapyrusInputMark) {
				((PapyrusInputMark)mark).setStatesDict(NSDictionary.getDictionaryForKey(markDict, "statesDict"));
				((PapyrusInputMark)mark).setQuestion(NSDictionary.getStringForKey(markDict, "question"));
				((PapyrusInputMark)mark).setRightAnswer(NSDictionary.getBoolForKey(markDict, "rightAnswer"));
				if (mark instanceof PapyrusObjectMark) {
					((PapyrusObjectMark)mark).setIdentifier(NSDictionary.getStringForKey(markDict, "id"));
				}
				if (mark instanceof PapyrusGroupMark) {
					((PapyrusGroupMark)mark).setGroup(NSDictionary.getStringForKey(markDict, "group")); 
				}
			}
			if (mark instanceof PapyrusSectionMark) {
				((PapyrusSectionMark)mark).setIdentifier(NSDictionary.getStringForKey(markDict, "id"));
			}
			mMarks.add(mark);
		}
		mMarksAltered = false;
    }
	
	/**
	 * Writes the same keys loadMarks reads, so the two methods must change together.
	 */
	protected void saveMarks() {
        ArrayList<HashMap<String, Object>> arrayOfMarks = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> markDict;
        for (PapyrusMark mark : mMarks) {
        	markDict = new HashMap<String, Object>();
            markDict.put("type", mark.getType());
            markDict.put("location", mark.getLocation());
            markDict.put("length", mark.getLength());
            markDict.put("volume", mark.getVolume());
            markDict.put("markedTime", mark.getMarkedTime());
            markDict.put("previewText", mark.getPreviewText());
            markDict.put("source", mark.getSource());
            if ((mark instanceof PapyrusReadingMark) && (mark instanceof PapyrusHighlight)) {
                markDict.put("color", ((PapyrusHighlight)mark).getColorIndex());
                markDict.put("noteText", ((PapyrusHighlight)mark).getNoteText());
            }
            if (mark instanceof PapyrusInputMark) {
                markDict.put("statesDict", ((PapyrusInputMark)mark).getStatesDict());
                markDict.put("question", ((PapyrusInputMark)mark).getQuestion());
                markDict.put("rightAnswer", ((PapyrusInputMark)mark).isRightAnswer());
                if (mark instanceof PapyrusObjectMark) {
                    markDict.put("id", ((PapyrusObjectMark)mark).getIdentifier());
                }
                if (mark instanceof PapyrusGroupMark) {
                    markDict.put("group", ((PapyrusGroupMark)mark).getGroup());
                }
            }
            if (mark instanceof PapyrusSectionMark) {
                markDict.put("id", ((PapyrusSectionMark)mark).getIdentifier());
            }
            arrayOfMarks.add(markDict);
        }
        NSArray.writeToFile(arrayOfMarks, getFilePathForMarks(), true);
        mMarksAltered = false;
    }
	
	protected String getFilePathForMarks() {
        return NSString.getStringByAppendingPathComponent(getDataPath(), "marks.xml");
    }
	
	
	/**
	 * Loaded only on demand through ensureReviewValid, not by load().
	 */
	protected PapyrusReview mReview;
	protected boolean mReviewAltered;

	public void setReview(PapyrusReview review) {
		mReview = review;
		mReviewAltered = true;
	}

	public PapyrusReview getReview() {
		return mReview;
	}

	public void ensureReviewValid() {
		if (mReview == null) {
			loadReview();
		}
	}
	
    /**
     * An empty or missing review file leaves mReview null.
     */
    protected void loadReview() {
		HashMap<String, Object> reviewDict = NSDictionary.getDictionaryWithContentsOfFile(getFilePathForReview());
		mReview = null;
		if (reviewDict.size() > 0) {
			PapyrusReview review = new PapyrusReview();
			review.setText(NSDictionary.getStringForKey(reviewDict, "text"));
			review.setUpdatedDate(NSDictionary.getDateForKey(reviewDict, "updatedDate"));
			review.setSource(NSDictionary.getStringForKey(reviewDict, "source"));
			mReview = review;
		}		
		mReviewAltered = false;		
	}
    
    /**
     * With no review nothing is written, but the flag is still cleared.
     */
    protected void saveReview() {
		if (mReview != null) {
			HashMap<String, Object> reviewDict = new HashMap<String, Object>();
			reviewDict.put("text", mReview.getText());
			reviewDict.put("updatedDate", mReview.getUpdatedDate());
			reviewDict.put("source", mReview.getSource());
			NSDictionary.writeToFile(reviewDict, getFilePathForReview(), true);
		}		
		mReviewAltered = false;
	}
    
    protected String getFilePathForReview() {
        return NSString.getStringByAppendingPathComponent(getDataPath(), "review.xml");
    }
	
	/**
	 * Reading progress keyed by reading-track identifier.
	 */
	protected HashMap<String, PapyrusReadingStep> mReadingSteps;
	protected boolean mReadingStepsAltered;

	public void setReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps) {
		mReadingSteps = new HashMap<String, PapyrusReadingStep>(readingSteps);
		mReadingStepsAltered = true;
	}

	public HashMap<String, PapyrusReadingStep> getReadingSteps() {
		return new HashMap<String, PapyrusReadingStep>(mReadingSteps);
	}

	public void setReadingStepsAltered() {
		mReadingStepsAltered = true;
	}

	public void ensureReadingStepsValid() {
		if (mReadingSteps == null) {
			loadReadingSteps();
		}
	}
	
	public int getNumberOfReadingSteps() {
        return mReadingSteps.size();
    }
	
	public PapyrusReadingStep getReadingStepForIdentifier(String identifier) {
        return mReadingSteps.get(identifier);
    }
    
    /**
     * Returns the first step whose range holds the location; HashMap order is unspecified, so
     * overlapping steps may match in any order.
     */
    public PapyrusReadingStep getReadingStepContainsLocation(long location) {
        PapyrusReadingStep result = null;
        for (PapyrusReadingStep step : mReadingSteps.values()) {
            if (step.containsLocation(location)) {
                result = step;
                break;
            }
        }
        return result;
    }
    
    /**
     * Keeps the steps whose track still exists, with their saved position and source, and creates
     * new ones positioned at the track start. Locations and lengths are refreshed from the current
     * orientation; steps for tracks no longer present are dropped.
     */
    protected void updateReadingSteps() {
		Map<String, PapyrusReadingStep> oldSteps = new HashMap<String, PapyrusReadingStep>(mReadingSteps);
		mReadingSteps = new HashMap<String, PapyrusReadingStep>();
		PapyrusReadingStep readingStep;
		Section[] readingTracks = ArrayUtils.safeArray(mReadingTracks[mOrientation.ordinal()], new Section[]{});
		for (Section track : readingTracks) {
			PapyrusReadingTrack readingTrack = new PapyrusReadingTrack(track);
			readingStep = oldSteps.get(readingTrack.getIdentifier());
			if (readingStep == null) {
				readingStep = new PapyrusReadingStep(readingTrack.getIdentifier());
	            readingStep.setPosition(readingTrack.getLocation());
	            readingStep.setSource("local");
			}
            readingStep.setLocation(readingTrack.getLocation());
            readingStep.setLength(readingTrack.getLength());
            mReadingSteps.put(readingTrack.getIdentifier(), readingStep);
		}
	}
	
	/**
	 * Each entry is a nested dictionary with location, length and position; a missing source
	 * defaults to "local".
	 */
	protected void loadReadingSteps() {
		HashMap<String, Object> readingStepsDict = NSDictionary.getDictionaryWithContentsOfFile(getFilePathForReadingSteps());
		mReadingSteps = new HashMap<String, PapyrusReadingStep>(readingStepsDict.size());
		PapyrusReadingStep readingStep;
		HashMap<String, Object> readingStepDict;
        for (String identifier : readingStepsDict.keySet()) {
            readingStepDict = (HashMap<String, Object>)readingStepsDict.get(identifier);
            readingStep = new PapyrusReadingStep(identifier);
            readingStep.setLocation(NSDictionary.getNumberForKey(readingStepDict, "location").longValue());
            readingStep.setLength(NSDictionary.getNumberForKey(readingStepDict, "length").longValue());
            readingStep.setPosition(NSDictionary.getNumberForKey(readingStepDict, "position").longValue());
            readingStep.setSource(NSDictionary.getStringForKey(readingStepDict, "source", "local"));
            mReadingSteps.put(identifier, readingStep);
        }
        mReadingStepsAltered = false;
	}
	
	/**
	 * Writes every step under its identifier using the keys loadReadingSteps reads.
	 */
	protected void saveReadingSteps() {
        HashMap<String, Object> readingStepsDict =  new HashMap<String, Object>();
        HashMap<String, Object> readingStepDict;
        for (PapyrusReadingStep step : mReadingSteps.values()) {
            readingStepDict = new HashMap<String, Object>();
            readingStepDict.put("location", step.getLocation());
            readingStepDict.put("length", step.getLength());
            readingStepDict.put("position", step.getPosition());
            readingStepDict.put("source", step.getSource());
            readingStepsDict.put(step.getIdentifier(), readingStepDict);
        }
        NSDictionary.writeToFile(readingStepsDict, getFilePathForReadingSteps(), true);
		mReadingStepsAltered = false;
	}
	
	protected String getFilePathForReadingSteps() {
        return NSString.getStringByAppendingPathComponent(getDataPath(), "reading-steps.xml");
    }
	
	
	/**
	 * Exam results keyed by exam-section identifier.
	 */
	protected HashMap<String, PapyrusExamScore> mExamScores;
	protected boolean mExamScoresAltered;

	public void setExamScores(HashMap<String, PapyrusExamScore> examScores) {
		mExamScores = new HashMap<String, PapyrusExamScore>(examScores);
		mExamScoresAltered = true;
	}

	/**
	 * Returns the live map, unlike getReadingSteps, so changes through it are shared.
	 */
	public HashMap<String, PapyrusExamScore> getExamScores() {
		return mExamScores;
	}

	public void setExamScoresAltered() {
		mExamScoresAltered = true;
	}

	public void ensureExamScoresValid() {
		if (mExamScores == null) {
			loadExamScores();
		}
	}
	
	public int getNumberOfExamScores() {
        return mExamScores.size();
    }
	
	public PapyrusExamScore getExamScoreForIdentifier(String identifier) {
        return mExamScores.get(identifier);
    }

	public PapyrusExamScore getExamScoreContainsLocation(long location) {
        PapyrusExamScore result = null;
        for (PapyrusExamScore score : mExamScores.values()) {
            if (score.containsLocation(location)) {
                result = score;
                break;
            }
        }
        return result;
    }
	
	/**
	 * Recomputes the score from the current input marks; it only acts when both a score and an
	 * exam section exist for the identifier.
	 */
	public void updateExamScoreForIdentifier(String identifier) {
		PapyrusExamScore examScore = getExamScoreForIdentifier(identifier);
        if (examScore != null) {
			PapyrusExamSection examSection = getExamSectionForIdentifier(identifier);
			int totalScore = getTotalScoreForExamSection(examSection);
            examScore.setScored(true);
            examScore.setTotalPoints(examSection.getTotalPoints());
            examScore.setTotalScore(totalScore);
	        mExamScoresAltered = true;
        }
	}
	
	/**
	 * Resets the score to unscored with zero points.
	 */
	public void clearExamScoreForIdentifier(String identifier) {
        PapyrusExamScore examScore = getExamScoreForIdentifier(identifier);
        if (examScore != null) {
            examScore.setScored(false);
            examScore.setTotalPoints(0);
            examScore.setTotalScore(0);
            mExamScoresAltered = true;
        }
	}

    /**
     * Follows the same rebuild as updateReadingSteps, keeping score objects by identifier and
     * refreshing their location and length.
     */
    protected void updateExamScores() {
		Map<String, PapyrusExamScore> oldScores = new HashMap<String, PapyrusExamScore>(mExamScores);
		mExamScores = new HashMap<String, PapyrusExamScore>();
		PapyrusExamScore examScore;
		Section[] examSections = ArrayUtils.safeArray(mExamSections[mOrientation.ordinal()], new Section[]{});
		for (Section section : examSections) {
			PapyrusExamSection examSection = new PapyrusExamSection(section);
			examScore = oldScores.get(examSection.getIdentifier());
			if (examScore == null) {
				examScore = new PapyrusExamScore(examSection.getIdentifier());
			}
			examScore.setLocation(examSection.getLocation());
			examScore.setLength(examSection.getLength());
			mExamScores.put(examSection.getIdentifier(), examScore);
		}
	}
	
	/**
	 * Each entry is a nested dictionary with scored, totalPoints and totalScore.
	 */
	protected void loadExamScores() {
        HashMap<String, Object> examScoresDict = NSDictionary.getDictionaryWithContentsOfFile(getFilePathForExamScores());
        mExamScores = new HashMap<String, PapyrusExamScore>();
        for (String identifier : examScoresDict.keySet()) {
        	HashMap<String, Object> examScoreDict = NSDictionary.getDictionaryForKey(examScoresDict, identifier);
            PapyrusExamScore examScore = new PapyrusExamScore(identifier);
            examScore.setScored(NSDictionary.getBoolForKey(examScoreDict, "scored"));
            examScore.setTotalPoints(NSDictionary.getNumberForKey(examScoreDict, "totalPoints").intValue());
            examScore.setTotalScore(NSDictionary.getNumberForKey(examScoreDict, "totalScore").intValue());
            mExamScores.put(identifier, examScore);
        }
        mExamScoresAltered = false;
    }
	
	protected void saveExamScores() {
        HashMap<String, Object> examScoresDict = new HashMap<String, Object>(mExamScores.size());
        HashMap<String, Object> examScoreDict;
        for (PapyrusExamScore examScore : mExamScores.values()) {
            examScoreDict = new HashMap<String, Object>();
            examScoreDict.put("scored", examScore.isScored());
            examScoreDict.put("totalPoints", examScore.getTotalPoints());
            examScoreDict.put("totalScore", examScore.getTotalScore());
            examScoresDict.put(examScore.getIdentifier(), examScoreDict);
        }
        NSDictionary.writeToFile(examScoresDict, getFilePathForExamScores(), true);
        mExamScoresAltered = false;
    }

	protected String getFilePathForExamScores() {
        return NSString.getStringByAppendingPathComponent(getDataPath(), "exam-scores.xml");
    }
    	

	/**
	 * Empties both orientation slots so getImpl returns null and the has-sections checks report
	 * nothing until load() runs again.
	 */
	protected void cleanupSbmlData() {
		for (int i = 0; i < 2; i++) {
			mImpl[i] = null;
			mDocumentMap[i] = null;
			mAnchorMap[i] = null;
			mOrderedStyleNames[i] = null;
			mStyleMap[i] = null;
			mTocSections[i] = null;
			mEpisodeSections[i] = null;
			mExamSections[i] = null;
			mReadingTracks[i] = null;
			mAudioTracks[i] = null;
		}
	}
	
	/**
	 * Forces font factories to be rebuilt with the current font scale on next use.
	 */
	protected void cleanupFontFactory() {
		for (int i = 0; i < 2; i++) {
			mFontFactory[i] = null;
		}
	}
	
	
	/**
	 * Font files are resolved by name inside the book's Fonts directory.
	 */
	@Override
	public String fontLoaderGetResourcePathWithName(PapyrusFontLoader fontLoader, String name) {
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		return resourceLoader.getResourcePathWithName(name, "Fonts");
	}
	

	/**
	 * Ordinals index the two-slot arrays and the orientation mask bits, so a new constant would
	 * need those sizes and masks widened.
	 */
	public enum Orientation {
		PORTRAIT,
		LANDSCAPE;
		
		/**
		 * Converts by constant name, so PapyrusPage.Orientation must declare the same names.
		 */
		public PapyrusPage.Orientation toPageOrientation() {
			return PapyrusPage.Orientation.valueOf(this.toString());
		}
	}

}
