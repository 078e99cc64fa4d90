/*
 * Keeps the registry of installed content packages: one shared PackageStorage per identifier wraps
 * a DAO over packages.sqlite, together with the MainStore and MyBooksStorage for the same
 * identifier. Installing moves a package's catalogs into <Library>/Catalogs/<id>, loads them into
 * the store and records the package and its channel. Uninstalling unloads those catalogs, deletes
 * their files, the per-package data folders and preferences, and drops the record. Packages are
 * read from zip archives or unpacked folders holding package.bon, and can be written back to that
 * layout. Package queries and updates lock the DAO object, and instances are reference counted
 * through getMainStorageForIdentifier, releaseMainStorage and didRelease.
 */
package net.jalsavo.papyrus.app;

import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKBonWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PackageStorage extends BKSingleInstance implements PackageStorageExport {
    /**
     * Both callbacks are made directly from installPackage and uninstallPackage, after the record
     * has been added or removed, on the thread that called them.
     */
    public interface Delegate {
        void packageStorageDidInstallPackage(PackageStorage storage, PapyrusPackage pkg);
        void packageStorageDidUninstallPackage(PackageStorage storage, PapyrusPackage pkg);
    }

    /**
     * Shared instances keyed by identifier, with "__MAIN__" standing for a null identifier; the
     * map is also the lock for lookup, release and removal of entries.
     */
    private static HashMap<String, PackageStorage> sMainStorages;
    /**
     * Creates the map exactly once, so it exists before anything synchronizes on it.
     */
    private static DispatchOnce sMainStoragesOnce = new DispatchOnce();
    /**
     * Folder holding packages.sqlite and the .pkg staging folder used for unzipping and zipping.
     */
    private String mBasePath;
    private String mIdentifier;
    private Delegate mDelegate;
    protected MainStore mMainStore;
    protected PackageDAO mPackageDAO;
    protected MyBooksStorage mBooksStorage;

    /**
     * Returns the shared instance for the identifier, building it on first use, and takes a
     * reference that the caller must hand back through releaseMainStorage. A later call with a
     * different libraryPath still gets the cached instance, because the key is only the
     * identifier.
     */
    public static PackageStorage getMainStorageForIdentifier(String identifier, String libraryPath) {
        PackageStorage storage = null;
        sMainStoragesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
               sMainStorages = new HashMap<String, PackageStorage>();
            }
        });
        synchronized (sMainStorages) {
            String key = identifier != null ? identifier : "__MAIN__";
            storage = sMainStorages.get(key);
            if (storage == null) {
                // With identifier "kids" and no libraryPath the base path becomes
                // <Library>/Packages/kids; with an explicit libraryPath it stays
                // <libraryPath>/Packages without the identifier.
                String libraryPath2 = libraryPath != null ? libraryPath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(libraryPath2, "Packages");
                if (identifier != null && libraryPath == null)
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                storage = new PackageStorage(basePath, libraryPath, identifier);
                sMainStorages.put(key, storage);
            }
            // Taken while the map is still locked, so the instance cannot be released and removed
            // between the lookup and the lock.
            storage.lockRef();
        }
        return storage;
    }

    public static PackageStorage getMainStorage() {
        return PackageStorage.getMainStorageForIdentifier(null, null);
    }

    public static void releaseMainStorage(PackageStorage storage) {
        // Released under the map lock, so a lookup cannot take an instance that is being torn down.
        synchronized (sMainStorages) {
            storage.unlockRef();
        }
    }

    /**
     * Creates the base folder if needed and takes the store and books storage for the same
     * identifier and library path, which didRelease gives back. loadDatabase must run here,
     * because every DAO method locks on mPackageDAO and synchronizing on null would throw.
     */
    public PackageStorage(String basePath, String libraryPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mMainStore = MainStore.getMainStoreForIdentifier(identifier, libraryPath);
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier, libraryPath);
        loadDatabase();
    }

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

    public void installPackage(PapyrusPackage pkg, boolean disconnected) {
        // Only a package that still has its unpacked root folder is moved in; the move also
        // deletes that folder, so the root path no longer points at files afterwards.
        if (disconnected && pkg.getRootPath() != null) {
            installCatalogsForPackage(pkg);
        }
        // A null catalog path makes loading read <Library>/Catalogs/<id>, where
        // installCatalogsForPackage has just placed the catalogs.
        loadCatalogsForIdentifier(pkg.getIdentifier(), null);

        // Packages that ignore adding still get their catalogs loaded and the delegate call, but
        // no DAO record.
        if (!pkg.ignoresAddingPackage()) {
            synchronized (mPackageDAO) {
                PapyrusPackage channel = pkg.getChannel();
                // The channel is recorded before the package and only when it is not yet present,
                // so a second package of the same channel does not add the channel again.
                if (channel != null && !mPackageDAO.containsPackageForIdentifier(channel.getIdentifier())) {
                    mPackageDAO.addPackage(channel);
                }
                mPackageDAO.addPackage(pkg);
            }
        }
        if (mDelegate != null) mDelegate.packageStorageDidInstallPackage(this, pkg);
    }

    /**
     * Unloading has to come first: it finds the catalogs by listing <Library>/Catalogs/<id>, and
     * once discardCatalogsForPackage has removed that folder nothing would be listed and the
     * catalogs would stay loaded in the store.
     */
    public void uninstallPackage(PapyrusPackage pkg) {
        unloadCatalogsForIdentifier(pkg.getIdentifier(), null);
        discardCatalogsForPackage(pkg);
        discardDataForPackage(pkg);
        discardUserDefaultsForPackage(pkg);
        synchronized (mPackageDAO) {
            mPackageDAO.removePackage(pkg);
        }
        if (mDelegate != null) mDelegate.packageStorageDidUninstallPackage(this, pkg);
    }

    public void loadCatalogsForPackage(PapyrusPackage pkg) {
        loadCatalogsForIdentifier(pkg.getIdentifier(), pkg.getRootPath());
    }

    public int getNumberOfPackages(boolean open) {
        synchronized (mPackageDAO) {
            int count = mPackageDAO.getNumberOfPackages(open);
            // A DAO count equal to Integer.MAX_VALUE - 1 is reported as 0; any other count passes
            // through unchanged.
            return (count != Integer.MAX_VALUE - 1) ? count : 0;
        }
    }

    /**
     * Index and open flag go straight to the DAO, and a missing package comes back as null; the
     * other index lookups below work the same way with their extra filters.
     */
    public PapyrusPackage getPackageAtIndex(int index, boolean open) {
        synchronized (mPackageDAO) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndex(index, open);
            return (pkg != null) ? pkg : null;
        }
    }

    public PapyrusPackage getPackageAtIndexWithSortRule(int index, PackageSortRule sortRule, boolean open) {
        synchronized (mPackageDAO) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexWithSortRule(index, sortRule, open);
            return (pkg != null) ? pkg : null;
        }
    }

    public PapyrusPackage getPackageForIdentifier(String identifier) {
        synchronized (mPackageDAO) {
            PapyrusPackage pkg = mPackageDAO.getPackageForIdentifier(identifier);
            return (pkg != null) ? pkg : null;
        }
    }

    /**
     * Unpacks the archive into its own staging folder under <base>/.pkg, replacing any earlier
     * unpack of the same path, and builds the package from package.bon at the top of that folder.
     */
    public PapyrusPackage getPackageWithZippedFile(String zippedFilePath) {
        String unzipPath = getUnzipPathForZippedFile(zippedFilePath);
        String dataFilePath = NSString.getStringByAppendingPathComponent(unzipPath, "package.bon");
        if (BKFileManager.fileExistsAtPath(unzipPath))
            BKFileManager.removeItemAtPath(unzipPath);
        ZipArchive.unzipFileAtPath(zippedFilePath, unzipPath);

        // Archives that wrap everything in one top folder are flattened. Example: an archive
        // holding Pack/package.bon has one top entry, so Pack's contents move up and
        // <unzip>/package.bon exists. With two or more top entries nothing moves and no
        // package.bon is found.
        if (BKFileManager.fileExistsAtPath(dataFilePath) == false) {
            String[] folders = BKFileManager.getContentsOfDirectoryAtPath(unzipPath);
            if (folders != null && folders.length == 1) {
                String folderPath = NSString.getStringByAppendingPathComponent(unzipPath, folders[0]);
                BKFileManager.moveItemsAtPath(folderPath, unzipPath);
                BKFileManager.removeItemAtPath(folderPath);
            }
        }
        @SuppressWarnings("unchecked")
        HashMap<String, Object> dataDict = (HashMap<String, Object>)BKBonParser.parseContentsOfFile(dataFilePath);
        // When parsing yields null or the id is rejected, null is returned and the unpacked folder
        // stays on disk.
        PapyrusPackage pkg = (dataDict != null) ? createPackageWithDataDict(dataDict) : null;
        if (pkg != null) {
            // This root path is the folder that installPackage later moves catalogs out of and
            // deletes when installing disconnected.
            pkg.setRootPath(unzipPath);
        }
        return pkg;
    }

    /**
     * Works like the zipped variant for a folder that is already unpacked; the folder is neither
     * flattened nor copied.
     */
    public PapyrusPackage getPackageWithRootPath(String rootPath) {
        // <rootPath>/package.bon
        String dataFilePath = NSString.getStringByAppendingPathComponent(rootPath, "package.bon");
        @SuppressWarnings("unchecked")
        HashMap<String, Object> dataDict = (HashMap<String, Object>)BKBonParser.parseContentsOfFile(dataFilePath);
        PapyrusPackage pkg = (dataDict != null) ? createPackageWithDataDict(dataDict) : null;
        if (pkg != null) {
            pkg.setRootPath(rootPath);
        }
        return pkg;
    }

    /**
     * Builds the layout that getPackageWithZippedFile reads back: catalogs copied from
     * <Library>/Catalogs/<id> into catalogs/, the package's data dictionary written as
     * package.bon, then everything zipped. Staging uses the same .pkg folder as unpacking that
     * archive path, and it is cleared first and removed last.
     */
    public void writePackageToZippedFile(PapyrusPackage pkg, String zippedFilePath) {
        String unzipPath = getUnzipPathForZippedFile(zippedFilePath);
        if (BKFileManager.fileExistsAtPath(unzipPath))
            BKFileManager.removeItemAtPath(unzipPath);
        BKFileManager.createDirectoryAtPath(unzipPath, true);

        // Copy the resources
        String sourceFilePath = BaseKit.getPathForLibraryDirectory();
        sourceFilePath = NSString.getStringByAppendingPathComponent(sourceFilePath, "Catalogs");
        sourceFilePath = NSString.getStringByAppendingPathComponent(sourceFilePath, pkg.getIdentifier());
        String destinationFilePath = NSString.getStringByAppendingPathComponent(unzipPath, "catalogs");
        String dataFilePath = NSString.getStringByAppendingPathComponent(unzipPath, "package.bon");
        BKFileManager.copyItemAtPath(sourceFilePath, destinationFilePath);

        // Write the package.bon
        BKBonWriter.writeValueToFile(pkg.getDataDict(), dataFilePath, true);

        // Make a zip
        ZipArchive.createZipFileAtPath(zippedFilePath, unzipPath);

        // Remove the unzip file
        BKFileManager.removeItemAtPath(unzipPath);
    }

    public int getNumberOfPackagesForCategory(String category, boolean open) {
        synchronized (mPackageDAO) {
            int count = mPackageDAO.getNumberOfPackagesForCategory(category, open);
            // Same mapping of Integer.MAX_VALUE - 1 to 0 as getNumberOfPackages.
            return (count != Integer.MAX_VALUE - 1) ? count : 0;
        }
    }

    public PapyrusPackage getPackageAtIndexForCategory(int index, String category, boolean open) {
        synchronized (mPackageDAO) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexForCategory(index, category, open);
            return (pkg != null) ? pkg : null;
        }
    }

    public PapyrusPackage getPackageAtIndexForCategoryWithSortRule(int index, String category, PackageSortRule sortRule, boolean open) {
        synchronized (mPackageDAO) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexForCategoryWithSortRule(index, category, sortRule, open);
            return (pkg != null) ? pkg : null;
        }
    }

    public int getNumberOfPackagesForChannel(String channel) {
        synchronized (mPackageDAO) {
            int count = mPackageDAO.getNumberOfPackagesForChannel(channel);
            // Same mapping of Integer.MAX_VALUE - 1 to 0 as getNumberOfPackages.
            return (count != Integer.MAX_VALUE - 1) ? count : 0;
        }
    }

    public PapyrusPackage getPackageAtIndexForChannel(int index, String channel) {
        synchronized (mPackageDAO) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexForChannel(index, channel);
            return (pkg != null) ? pkg : null;
        }
    }

    public PapyrusPackage getPackageAtIndexForChannelWithSortRule(int index, String channel, PackageSortRule sortRule) {
        synchronized (mPackageDAO) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexForChannelWithSortRule(index, channel, sortRule);
            return (pkg != null) ? pkg : null;
        }
    }

    public void setPasswordForPackage(PapyrusPackage pkg, String newPassword) {
        synchronized (mPackageDAO) {
            mPackageDAO.setPasswordForPackage(pkg, newPassword);
        }
    }

    public void resetPasswordForPackage(PapyrusPackage pkg) {
        synchronized (mPackageDAO) {
            mPackageDAO.resetPasswordForPackage(pkg);
        }
    }

    public void setPinningForPackage(PapyrusPackage pkg, boolean pinning) {
        synchronized (mPackageDAO) {
            mPackageDAO.setPinningForPackage(pkg, pinning);
        }
    }

    /**
     * Updates both the stored record and the passed package object, so a caller holding the object
     * sees the new date without querying again.
     */
    public void updateOpenedDateForPackage(PapyrusPackage pkg, Date openedDate) {
        synchronized (mPackageDAO) {
            mPackageDAO.updateOpenedDateForPackage(pkg, openedDate);
        }
        pkg.setOpenedDate(openedDate);
    }

    /**
     * Like updateOpenedDateForPackage: the stored size and the object's size are both set to the
     * same value.
     */
    public void updateSizeForPackage(PapyrusPackage pkg, int size) {
        synchronized (mPackageDAO) {
            mPackageDAO.updateSizeForPackage(pkg, size);
        }
        pkg.setSize(size);
    }

    public long getStorageSizeForPackage(PapyrusPackage pkg) {
        return 0;
    }

    /**
     * Looks inside the catalog "<packageIdentifier>.MainApp". The first file name is the catalog
     * data dictionary's value for key, or "<key>.png" when it has none; the cache is tried with
     * that name and then "<key>.jpg", and only if both miss and cached is false are the same two
     * names loaded. Example: key "icon" with no entry tries icon.png, then icon.jpg in the cache,
     * then loads them in that order.
     */
    public UIImage getImageForIdentifier(String packageIdentifier, String key, boolean cached) {
        UIImage image = null;
        // <packageIdentifier>.MainApp
        String identifier = String.format("%s.MainApp", packageIdentifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(identifier);
        PapyrusResourceLoader loader = catalog.getResourceLoader();

        // <key>.png
        String filePath = NSDictionary.getStringForKey(catalog.getDataDict(), key, String.format("%s.png", key));
        image = loader.cachedImageNamed(filePath);

        // <key>.jpg
        if (image == null) {
            filePath = String.format("%s.jpg", key);
            image = loader.cachedImageNamed(filePath);
        }
        if (image == null && !cached) {
            // PNG
            filePath = NSDictionary.getStringForKey(catalog.getDataDict(), key, String.format("%s.png", key));
            image = loader.loadImageNamed(filePath);
            if (image == null) {
                // JPEG
                filePath = String.format("%s.jpg", key);
                image = loader.loadImageNamed(filePath);
            }
        }
        return image;
    }

    /**
     * Checks the shared cache under "Screenshot:<id>" or "ScreenshotThumbnail:<id>". When cached
     * is false and the cache misses, it reads Screenshot.jpg or ScreenshotThumbnail.jpg from
     * <Library>/Data/Catalogs/<id> and stores a loaded image under the same key.
     */
    public UIImage getScreenshotForIdentifier(String identifier, boolean original, boolean cached) {
        UIImage image = null;
        PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        String key = original ? "Screenshot" : "ScreenshotThumbnail";

        image = imageCache.getImageForKey(String.format("%s:%s", key, identifier));
        if (image == null && !cached) {
            String dataPath = getDataPathForIdentifier(identifier);
            String imageFilePath = NSString.getStringByAppendingPathComponent(dataPath, String.format("%s.jpg", key));
            image = UIImage.getImageWithContentsOfFile(imageFilePath);
            if (image != null) {
                imageCache.setImageForKey(String.format("%s:%s", key, identifier), image);
            }
        }
        return image;
    }

    /**
     * Writes the same file and cache key that getScreenshotForIdentifier reads, so a later
     * cache-only lookup finds the image without touching the disk.
     */
    public void saveScreenshotForIdentifier(String identifier, boolean original, UIImage image) {
        PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        String dataPath = getDataPathForIdentifier(identifier);
        String key = original ? "Screenshot" : "ScreenshotThumbnail";

        String imageFilePath = NSString.getStringByAppendingPathComponent(dataPath, String.format("%s.jpg", key));
        UIImage.writeToFile(image, imageFilePath);
        imageCache.setImageForKey(String.format("%s:%s", key, identifier), image);
    }

    /**
     * The bundled database asset is copied only when no copy exists yet, so a database that
     * already holds installed records is kept.
     */
    protected void loadDatabase() {
        String sourceFilePath = "Papyrus/packages.sqlite";
        String destinationFilePath = NSString.getStringByAppendingPathComponent(mBasePath, "packages.sqlite");
        if (!BKFileManager.fileExistsAtPath(destinationFilePath)) {
            BKAssetManager.copyItemAtPath(sourceFilePath, destinationFilePath);
        }
        mPackageDAO = PackageDAO.initWithResourcePath(destinationFilePath);
    }

    /**
     * Removes only the file; mPackageDAO is not reopened or cleared.
     */
    protected void discardDatabase() {
        String destinationFilePath = NSString.getStringByAppendingPathComponent(mBasePath, "packages.sqlite");
        if (BKFileManager.fileExistsAtPath(destinationFilePath)) {
            BKFileManager.removeItemAtPath(destinationFilePath);
        }
    }

    /**
     * An identifier that is missing or is not a single path component yields null, because it is
     * later joined into paths such as <Library>/Catalogs/<id> and <Library>/<dir>/<id> that
     * install and uninstall overwrite or delete.
     */
    protected PapyrusPackage createPackageWithDataDict(HashMap<String, Object> dataDict) {
        String identifier = NSDictionary.getStringForKey(dataDict, "id");
        return (identifier != null && isSinglePathComponent(identifier)) ? new PapyrusPackage(identifier, dataDict) : null;
    }

    /**
     * A name passes only if it is non-empty, not "." or "..", and File.getName returns it
     * unchanged, so it has no separator: "books" passes, while "a/b" (whose name is "b") and ".."
     * fail.
     */
    private static boolean isSinglePathComponent(String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..") && new File(name).getName().equals(name);
    }

    /**
     * Each archive path maps to <base>/.pkg/<md5 of the path>, so the same archive always unpacks
     * to the same folder and archives at different paths get different folders.
     */
    protected String getUnzipPathForZippedFile(String zippedFilePath) {
        String path = mBasePath;
        path = NSString.getStringByAppendingPathComponent(path, ".pkg");

        if (BKFileManager.directoryExistsAtPath(path) == false) {
            BKFileManager.createDirectoryAtPath(path, true);
        }
        path = NSString.getStringByAppendingPathComponent(path, NSString.md5String(zippedFilePath));
        return path;
    }

    /**
     * Replaces any catalogs already installed for the identifier with the package's catalogs
     * folder, then deletes the package's root folder and whatever was left in it.
     */
    protected void installCatalogsForPackage(PapyrusPackage pkg) {
        String destinationPath = getResourcePathForIdentifier(pkg.getIdentifier());
        String sourcePath = NSString.getStringByAppendingPathComponent(pkg.getRootPath(), "catalogs");
        if (BKFileManager.fileExistsAtPath(destinationPath))
            BKFileManager.removeItemAtPath(destinationPath);
        BKFileManager.moveItemAtPath(sourcePath, destinationPath);
        BKFileManager.removeItemAtPath(pkg.getRootPath());
    }

    /**
     * Removes both the installed catalogs and the catalogs' data folder under
     * <Library>/Data/Catalogs.
     */
    protected void discardCatalogsForPackage(PapyrusPackage pkg) {
        String resourcePath = getResourcePathForIdentifier(pkg.getIdentifier());
        String dataPath = getDataPathForIdentifier(pkg.getIdentifier());

        BKFileManager.removeItemAtPath(resourcePath);
        BKFileManager.removeItemAtPath(dataPath);
    }

    protected void discardDataForPackage(PapyrusPackage pkg) {
        // Removes the package's folder, named by its identifier, from each of these 14 library
        // subfolders and the 3 cache subfolders below; folders that do not exist are skipped.
        for (String dir1 : NSArray.getArrayWithObjects(new String[] {"Store", "Cloud", "Packages", "Books", "Runtime", "ProcessPool", "Files", "WishList", "History", "Playlist", "Rights", "Analytics", "Settings", "AppSettings"})) {
            String basePath = BaseKit.getPathForLibraryDirectory();
            discardDataForPackage(pkg, basePath, dir1);
        }
        for (String dir2 : NSArray.getArrayWithObjects(new String[] {"Articles", "YouTube", "Facebook"})) {
            String basePath = BaseKit.getPathForCacheDirectory();
            discardDataForPackage(pkg, basePath, dir2);
        }
    }

    /**
     * Only a directory at <base>/<dir>/<id> is removed; a plain file with that name is left alone.
     */
    protected void discardDataForPackage(PapyrusPackage pkg, String basePath, String dir) {
        String path = basePath;
        path = NSString.getStringByAppendingPathComponent(path, dir);
        path = NSString.getStringByAppendingPathComponent(path, pkg.getIdentifier());
        if (BKFileManager.directoryExistsAtPath(path)) {
            BKFileManager.removeItemAtPath(path);
        }
    }

    protected void discardUserDefaultsForPackage(PapyrusPackage pkg) {
        // Clears every entry in the preferences file named after the package; commit writes
        // synchronously, so the entries are gone before uninstall notifies the delegate.
        SharedPreferences preferences = BaseKit.getSharedPreferences(pkg.getIdentifier());
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    protected void loadCatalogsForIdentifier(final String identifier, final String catalogPath) {
        // With a null catalogPath, catalogs come from <Library>/Catalogs/<id>, each catalog's
        // folder is its own asset root, and no data or storage root is passed. With a root path,
        // catalogs come from the removable storage's Catalogs folder if it holds a valid catalog,
        // else <root>/catalogs; assets come from <root>/catalogs/<name> and data from
        // <storage>/Data/Catalogs/<name>.
        String catalogsPath = catalogPath != null ? getCatalogsPathForRootPath(catalogPath) : getResourcePathForIdentifier(identifier);
        final String assetRootPath = (catalogPath != null) ? getAssetPathForRootPath(catalogPath) : null;
        final String storageRootPath = (catalogPath != null) ? getStoragePathContainsRootPath(catalogPath) : null;
        final String dataRootPath = (catalogPath != null) ? getDataPathForRootPath(catalogPath) : null;

        // Store Catalogs
        enumerateCatalogsAtPath(catalogsPath, new RunBlock() {
            public void run(Object object) {
                String catalogName = (String)object;
                String catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(identifier, catalogName);

                // This catalogPath is the folder of one catalog and shadows the method parameter
                // of the same name.
                String catalogPath = NSString.getStringByAppendingPathComponent(catalogsPath, catalogName);
                String assetRootPath2 = assetRootPath != null ? NSString.getStringByAppendingPathComponent(assetRootPath, catalogName) : catalogPath;
                String dataRootPath2 = dataRootPath != null ? NSString.getStringByAppendingPathComponent(dataRootPath, catalogName) : null;

                // The catalog identifier combines the package identifier with the folder name, the
                // same way unloadCatalogsForIdentifier derives it for removal.
                StoreCatalog catalog = mMainStore.loadCatalogForIdentifier(catalogIdentifier, catalogPath, dataRootPath2, assetRootPath2, storageRootPath);
                catalog.reloadData();
            }
        });
    }

    protected void unloadCatalogsForIdentifier(final String identifier, String catalogPath) {
        // Chooses the folder the same way loadCatalogsForIdentifier does, so the derived
        // identifiers match the registered ones; the folder must still exist when this runs.
        String resourcePath = catalogPath != null ? getCatalogsPathForRootPath(catalogPath) : getResourcePathForIdentifier(identifier);
        enumerateCatalogsAtPath(resourcePath, new RunBlock() {
            public void run(Object object) {
                String catalogName = (String)object;
                String catalogIdentifier = PapyrusCatalog.getIdentifierForAppID(identifier, catalogName);
                mMainStore.unloadCatalogForIdentifier(catalogIdentifier);
            }
        });
    }

    protected String getResourcePathForIdentifier(String identifier) {
        String resourcePath = BaseKit.getPathForLibraryDirectory();
        resourcePath = NSString.getStringByAppendingPathComponent(resourcePath, "Catalogs");
        resourcePath = NSString.getStringByAppendingPathComponent(resourcePath, identifier);
        return resourcePath;
    }

    protected String getDataPathForIdentifier(String identifier) {
        String dataPath = BaseKit.getPathForLibraryDirectory();
        dataPath = NSString.getStringByAppendingPathComponent(dataPath, "Data");
        dataPath = NSString.getStringByAppendingPathComponent(dataPath, "Catalogs");
        dataPath = NSString.getStringByAppendingPathComponent(dataPath, identifier);
        return dataPath;
    }

    /**
     * Prefers catalogs on removable storage, and falls back to the package's own catalogs folder
     * when that location has no valid catalog.
     */
    protected String getCatalogsPathForRootPath(String rootPath) {
        String resourceRootPath = getResourcePathForRootPath(rootPath);
        return existsCatalogsAtPath(resourceRootPath) ? resourceRootPath : getAssetPathForRootPath(rootPath);
    }

    /**
     * Returns <storage>/Catalogs for the storage directory containing rootPath, creating it if
     * needed, or null when no such storage directory is found; even a lookup can therefore create
     * the folder.
     */
    protected String getResourcePathForRootPath(String rootPath) {
        String storageRootPath = getStoragePathContainsRootPath(rootPath);
        String resourceRootPath = null;

        if (storageRootPath != null) {
            resourceRootPath = storageRootPath;
            resourceRootPath = NSString.getStringByAppendingPathComponent(resourceRootPath, "Catalogs");
            if (BKFileManager.directoryExistsAtPath(resourceRootPath) == false)
                BKFileManager.createDirectoryAtPath(resourceRootPath, true);
        }
        return resourceRootPath;
    }

    /**
     * Same pattern as getResourcePathForRootPath, for <storage>/Data/Catalogs.
     */
    protected String getDataPathForRootPath(String rootPath) {
        String storageRootPath = getStoragePathContainsRootPath(rootPath);
        String dataRootPath = null;

        if (storageRootPath != null) {
            dataRootPath = storageRootPath;
            dataRootPath = NSString.getStringByAppendingPathComponent(dataRootPath, "Data");
            dataRootPath = NSString.getStringByAppendingPathComponent(dataRootPath, "Catalogs");
            if (BKFileManager.directoryExistsAtPath(dataRootPath) == false)
                BKFileManager.createDirectoryAtPath(dataRootPath, true);
        }
        return dataRootPath;
    }

    protected String getAssetPathForRootPath(String rootPath) {
        return NSString.getStringByAppendingPathComponent(rootPath, "catalogs");
    }

    protected String getStoragePathContainsRootPath(String rootPath) {
        return BaseKit.getRemovableStorageDirectoryContainsPath(rootPath);
    }

    protected void enumerateCatalogsAtPath(String catalogsPath, RunBlock block) {
        // A folder that cannot be listed counts as empty. An entry is used only if it is a
        // directory containing catalog.bon, and the block receives the entry name rather than the
        // full path.
        String[] values = ArrayUtils.safeArray(BKFileManager.getContentsOfDirectoryAtPath(catalogsPath), new String[0]);
        for (String value : values) {
            String catalogPath = NSString.getStringByAppendingPathComponent(catalogsPath, value);
            String dataFilePath = NSString.getStringByAppendingPathComponent(catalogPath, "catalog.bon");
            if (BKFileManager.directoryExistsAtPath(catalogPath) && BKFileManager.fileExistsAtPath(dataFilePath)) {
                block.run(value);
            }
        }
    }

    protected boolean existsCatalogsAtPath(String catalogsPath) {
        // Applies the same test as enumerateCatalogsAtPath and stops at the first match.
        String[] values = ArrayUtils.safeArray(BKFileManager.getContentsOfDirectoryAtPath(catalogsPath), new String[0]);
        for (String value : values) {
            String catalogPath = NSString.getStringByAppendingPathComponent(catalogsPath, value);
            String dataFilePath = NSString.getStringByAppendingPathComponent(catalogPath, "catalog.bon");
            if (BKFileManager.directoryExistsAtPath(catalogPath) && BKFileManager.fileExistsAtPath(dataFilePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a two-element list of type and order is read; any other length keeps the defaults of a
     * new PackageSortRule. Example: ["install", "descending"] gives INSTALL with DESCENDING.
     */
    private PackageSortRule getSortRuleFromValues(ArrayList<Object> values) {
        PackageSortRule sortRule = new PackageSortRule();
        if (values.size() == 2) {
            sortRule.sortType = getSortTypeForValue(NSArray.getStringAtIndex(values, 0));
            sortRule.sortOrder = getSortOrderForValue(NSArray.getStringAtIndex(values, 1));
        }
        return sortRule;
    }

    private PackageSortRule.PackageSortType getSortTypeForValue(String sortType) {
        // Any type other than "install" or "running" falls back to TITLE.
        PackageSortRule.PackageSortType type = PackageSortRule.PackageSortType.TITLE;
        if (sortType.equals("install")) {
            type = PackageSortRule.PackageSortType.INSTALL;
        } else if (sortType.equals("running")) {
            type = PackageSortRule.PackageSortType.RUNNING;
        }
        return type;
    }

    private PackageSortRule.PackageSortOrder getSortOrderForValue(String sortOrder) {
        // Any order other than "ascending", "descending" or "random" falls back to NOORDER.
        PackageSortRule.PackageSortOrder order = PackageSortRule.PackageSortOrder.NOORDER;
        if (sortOrder.equals("ascending")) {
            order = PackageSortRule.PackageSortOrder.ASCENDING;
        } else if (sortOrder.equals("descending")) {
            order = PackageSortRule.PackageSortOrder.DESCENDING;
        } else if (sortOrder.equals("random")) {
            order = PackageSortRule.PackageSortOrder.RANDOM;
        }
        return order;
    }

    // PackageStorageExport
    @Override
    public int scriptNumberOfPackages(BKScriptContext context, boolean open) {
        return getNumberOfPackages(open);
    }

    @Override
    public Object scriptPackageAtIndex(BKScriptContext context, int index, ArrayList<Object> paramsSortRule, boolean open) {
        PackageSortRule sortRule = getSortRuleFromValues(paramsSortRule);
        return getPackageAtIndexWithSortRule(index, sortRule, open);
    }

    // BKSingleInstance
    @Override
    public void didRelease() {
        super.didRelease();
        mPackageDAO.release();
        MainStore.releaseMainStore(mMainStore);
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        synchronized (sMainStorages) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }

    /**
     * Methods exposed to scripts through Bridge.
     */
    public interface Export {
        int count(boolean open);
        Object object(int index, Object paramsSortRule, boolean open);
    }

    /**
     * Script-facing wrapper that forwards each call to one PackageStorage, converting the sort
     * parameter with toArray and the returned package with toValue.
     */
    public static class Bridge extends JSObject implements Export {
        private PackageStorage mPackageStorage;

        public Bridge(BKScriptContext context, PackageStorage packageStorage) {
            super(context, Export.class);
            mPackageStorage = packageStorage;
        }

        @Override
        public int count(boolean open) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mPackageStorage.scriptNumberOfPackages(context, open);
        }

        @Override
        public Object object(int index, Object paramsSortRule, boolean open) {
            BKScriptContext context = (BKScriptContext)getContext();
            ArrayList<Object> params = toArray(paramsSortRule);
            return toValue(mPackageStorage.scriptPackageAtIndex(context, index, params, open));
        }
    }
}
