/*
 * Represents one catalog, named by a dotted identifier whose last segment is the name and whose
 * prefix is the app ID, and loads its settings from a catalog.bon file kept either in a writable
 * resource directory or in the packaged assets. Construction splits the identifier and then runs
 * loadCatalogData, which picks one of the two copies and records whether the asset copy won. That
 * embedded flag then steers font loading and every lookup of the resource loader. Paths are
 * computed lazily, and the resource and data directories are created on first access. The resource
 * and font loaders are built on demand and cached, and reloadData, updateWithZippedFile and
 * discard refresh or drop that state.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.ZipArchive;

public class PapyrusCatalog implements PapyrusFontLoader.Delegate {
    /**
     * Full dotted identifier as passed in; the app ID and the name are both derived from it.
     */
    private String mIdentifier;
    private String mAppID;
    private String mName;
    /**
     * Parsed catalog.bon contents chosen by loadCatalogData, or an empty map when neither copy
     * exists; discard sets it to null.
     */
    protected HashMap<String, Object> mDataDict;
    /**
     * True only when the asset copy of catalog.bon was chosen; read by getFontsData and on every
     * lookup of the resource loader.
     */
    private boolean mEmbedded;

    /**
     * Built lazily by getResourceLoader and dropped by resetResourceLoader and discard, so the
     * next access rebuilds it with the current paths.
     */
    protected PapyrusResourceLoader mResourceLoader;
    protected PapyrusCatalogFontLoader mFontLoader;
    /**
     * Cached directory paths; null means the matching getter computes the default on its next
     * call, and the resource and data getters also create that directory.
     */
    protected String mResourcePath;
    protected String mDataPath;
    protected String mAssetPath;
    
    //--------------------------------------------------------------------------
    public PapyrusCatalog(String identifier)
    {
        // Paths are left null, so loadCatalogData computes the default locations and creates the
        // resource directory on disk if it is missing.
        super();
        
        mIdentifier = identifier;
        mAppID = PapyrusCatalog.getAppIDForIdentifier(mIdentifier);
        mName = PapyrusCatalog.getNameForIdentifier(mIdentifier);
        this.loadCatalogData();
    }

    public PapyrusCatalog(String identifier, String resourcePath, String dataPath, String assetPath)
    {
        // The given paths are stored before loadCatalogData runs, so catalog.bon is read from them
        // instead of the defaults; a null argument still falls back to the computed default.
        super();

        mIdentifier = identifier;
        mResourcePath = resourcePath;
        mDataPath = dataPath;
        mAssetPath = assetPath;
        mAppID = PapyrusCatalog.getAppIDForIdentifier(mIdentifier);
        mName = PapyrusCatalog.getNameForIdentifier(mIdentifier);
        this.loadCatalogData();
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public String getAppID()
    {
        return mAppID;
    }

    public String getName()
    {
        return mName;
    }

    public String getTitle()
    {
        // Reads from whichever copy loadCatalogData chose, so after an update the title may come
        // from the assets or from the resource directory.
        return NSDictionary.getStringForKey(mDataDict, "title");
    }

    public String getVersion()
    {
        return NSDictionary.getStringForKey(mDataDict, "version");
    }

    public String getType()
    {
        return NSDictionary.getStringForKey(mDataDict, "type");
    }

    public boolean isEmbedded()
    {
        return mEmbedded;
    }

    public HashMap<String, Object> getProducts()
    {
        return NSDictionary.getDictionaryForKey(mDataDict, "products");
    }

    public HashMap<String, Object> getItems()
    {
        return NSDictionary.getDictionaryForKey(mDataDict, "items");
    }

    public HashMap<String, Object> getEvents()
    {
        return NSDictionary.getDictionaryForKey(mDataDict, "events");
    }
    
    public HashMap<String, Object> getDataDict()
    {
        return mDataDict;
    }
    
    //--------------------------------------------------------------------------
    public PapyrusResourceLoader getResourceLoader()
    {
        // The loader is created with no module, so it searches the catalog roots directly; it
        // reads the catalog paths when built, so a path change needs resetResourceLoader first.
        if (mResourceLoader == null) {
            mResourceLoader = new PapyrusCatalogResourceLoader(this, null);
        }
        return mResourceLoader;
    }

    public PapyrusFontLoader getFontLoader()
    {
        // Font data is read once, through getFontsData, when this loader is first created.
        if (mFontLoader == null) {
            mFontLoader = new PapyrusCatalogFontLoader(this);
        }
        return mFontLoader;
    }

    public ArrayList<Object> getFontsData()
    {
        ArrayList<Object> array;

        // fonts.bon is taken from the same place as the chosen catalog copy: the assets when
        // embedded, the resource directory otherwise.
        if (mEmbedded) {
            array = this.getAssetFontsData();
        } else {
            array = this.getResourceFontsData();
        }
        // When that file is missing or does not parse to a list, the fonts array inside the
        // catalog data is used instead, which may itself be null.
        return (array != null) ? array : NSDictionary.getArrayForKey(mDataDict, "fonts");
    }
    
    //--------------------------------------------------------------------------
    public void reloadData()
    {
        // The dictionary is rebuilt from the resource directory and the assets, and the loader
        // reset drops cached text that may come from the old files.
        mDataDict = null;
        this.loadCatalogData();
        this.resetResourceLoader();
    }

    public void updateWithZippedFile(String path)
    {
        // Unpacks over the resource directory, which getResourcePath creates if needed; the
        // unpacked catalog.bon is then weighed against the asset copy by the usual version rule in
        // loadCatalogData.
        ZipArchive.unzipFileAtPath(path, this.getResourcePath());
        this.loadCatalogData();
        this.resetResourceLoader();
    }

    public void resetResourceLoader()
    {
        // Cached data is cleared before the reference is dropped; the next getResourceLoader call
        // then builds a fresh loader.
        if (mResourceLoader != null) {
            mResourceLoader.clearCache();
        }
        mResourceLoader = null;
    }

    public void discard()
    {
        // Each directory is removed only if it exists, and its path is then set to null, so a
        // later getter recomputes the default and recreates an empty directory.
        if (BKFileManager.directoryExistsAtPath(this.getResourcePath())) {
            BKFileManager.removeItemAtPath(this.getResourcePath());
            mResourcePath = null;
        }
        if (BKFileManager.directoryExistsAtPath(this.getDataPath())) {
            BKFileManager.removeItemAtPath(this.getDataPath());
            mDataPath = null;
        }
        mDataDict = null;
        mResourceLoader = null;
    }

    public void discardData()
    {
        // Only the writable data directory is removed; resource files and the loaded catalog data
        // stay.
        if (BKFileManager.directoryExistsAtPath(this.getDataPath())) {
            BKFileManager.removeItemAtPath(this.getDataPath());
            mDataPath = null;
        }
    }
    
    public int getMajorVersion()
    {
        // Example: version "2.5.1" splits into three parts and gives 2, while "2" has one part and
        // gives Integer.MAX_VALUE-1.
        String[] array = this.getVersion().split("\\.");
        return (array.length > 1) ? NSString.integerValue(array[0]) : Integer.MAX_VALUE-1;
    }

    public int getMinorVersion()
    {
        String[] array = this.getVersion().split("\\.");
        // The minor number needs at least three parts: "2.5.1" gives 5, while "2.5" gives
        // Integer.MAX_VALUE-1.
        return (array.length > 2) ? NSString.integerValue(array[1]) : Integer.MAX_VALUE-1;
    }

    //--------------------------------------------------------------------------
    public String getResourcePath()
    {
        if (mResourcePath == null) {
            // Both layouts sit under the library directory and differ only in the case of the
            // catalogs folder; the app ID level is skipped when the identifier had no dot.
            // Example: app ID "a.b" and name "c" give Catalogs/a.b/c.
            if (! BaseKit.usesLegacyStorage()) {
                mResourcePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Catalogs");
                if (mAppID != null) {
                    mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mAppID);
                }
                mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mName);
            } else {
                mResourcePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "catalogs");
                if (mAppID != null) {
                    mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mAppID);
                }
                mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, mName);
            }
            // The directory is created here, so the first call of this getter changes the disk.
            if (! BKFileManager.directoryExistsAtPath(mResourcePath)) {
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
            }
        }
        return mResourcePath;
    }

    public String getDataPath()
    {
        if (mDataPath == null) {
            // The current layout keeps data under Data/Catalogs in the library directory, apart
            // from the resources; the legacy layout uses the documents directory instead.
            if (! BaseKit.usesLegacyStorage()) {
                mDataPath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Data");
                mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Catalogs");
                if (mAppID != null) {
                    mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mAppID);
                }
                mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mName);
            } else {
                mDataPath = BaseKit.getPathForDocumentDirectory();
                mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "catalogs");
                if (mAppID != null) {
                    mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mAppID);
                }
                mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, mName);
            }
            if (! BKFileManager.directoryExistsAtPath(mDataPath)) {
                BKFileManager.createDirectoryAtPath(mDataPath, true);
            }
        }
        return mDataPath;
    }

    public String getAssetPath()
    {
        // Relative to the packaged assets and never created on disk; example: catalogs/a.b/c.
        if (mAssetPath == null) {
            mAssetPath = "catalogs";
            if (mAppID != null) {
                mAssetPath = NSString.getStringByAppendingPathComponent(mAssetPath, mAppID);
            }
            mAssetPath = NSString.getStringByAppendingPathComponent(mAssetPath, mName);
        }
        return mAssetPath;
    }
    
    //--------------------------------------------------------------------------
    public String getResourcePathWithName(String name)
    {
        // These forward to the cached resource loader, which searches the data, resource and asset
        // roots in turn.
        return this.getResourceLoader().getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String directory)
    {
        return this.getResourceLoader().getResourcePathWithName(name, directory);
    }
    
    /**
     * Data paths are built under the catalog data directory and name where a file should be
     * written, whether or not it exists yet.
     */
    public String getDataPathWithName(String name)
    {
        return this.getResourceLoader().getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String directory)
    {
        return this.getResourceLoader().getDataPathWithName(name, directory);
    }

    public Uri getResourceURLWithName(String name)
    {
        return this.getResourceLoader().getResourceURLWithName(name);
    }

    public Uri getResourceURLWithName(String name, String directory)
    {
        return this.getResourceLoader().getResourceURLWithName(name, directory);
    }

    public UIImage getResourceImageNamed(String name)
    {
        return this.getResourceLoader().loadImageNamed(name);
    }

    public UIImage getResourceImageNamed(String name, boolean landscaped)
    {
        return this.getResourceLoader().loadImageNamed(name, landscaped);
    }
    
    //--------------------------------------------------------------------------
    protected void loadCatalogData()
    {
        // Both copies are parsed on every call; either is null when its file is missing or does
        // not parse to a dictionary.
        HashMap<String, Object> d1 = this.getResourceCatalogData();
        HashMap<String, Object> d2 = this.getAssetCatalogData();
        HashMap<String, Object> dataDict;
        
        // The asset copy replaces the resource copy only when the resource version is missing or
        // the asset version compares strictly greater. Example: resource "1.2" and asset "1.3"
        // choose the asset, while equal versions keep the resource.
        if (d1 != null) {
            String v1 = NSDictionary.getStringForKey(d1, "version");
            String v2 = (d2 != null) ? NSDictionary.getStringForKey(d2, "version") : null;
            // If the resource copy has no version and there is no asset copy, the resource copy
            // is kept.
            dataDict = (d2 != null && (v1 == null || (v2 != null && NSString.compareVersion(v2, v1) > 0))) ? d2 : d1;
        } else if (d2 != null) {
            dataDict = d2;
        } else {
            // With no catalog file at all, an empty map lets the getters work on a dictionary
            // instead of null.
            dataDict = new HashMap<String, Object>();
        }
        mDataDict = dataDict;
        // Reference comparison: true only when the asset map itself was picked, so the empty
        // fallback map counts as not embedded.
        mEmbedded = (mDataDict == d2);
    }
    
    //--------------------------------------------------------------------------
    protected HashMap<String, Object> getResourceCatalogData()
    {
        // A missing file gives null text, and the parse is then skipped.
        String plainText = BKFileManager.getStringWithContentsOfFile(NSString.getStringByAppendingPathComponent(this.getResourcePath(), "catalog.bon"));
        Object object = (plainText != null) ? BKBonParser.parseText(plainText) : null;
        // Parsed content that is not a dictionary, such as a list, is treated as absent.
        return (object instanceof HashMap<?, ?>) ? (HashMap<String, Object>)object : null;
    }

    protected HashMap<String, Object> getAssetCatalogData()
    {
        String plainText = BKAssetManager.getStringWithContentsOfFile(NSString.getStringByAppendingPathComponent(this.getAssetPath(), "catalog.bon"));
        Object object = (plainText != null) ? BKBonParser.parseText(plainText) : null;
        return (object instanceof HashMap<?, ?>) ? (HashMap<String, Object>)object : null;
    }

    protected ArrayList<Object> getResourceFontsData()
    {
        String plainText = BKFileManager.getStringWithContentsOfFile(NSString.getStringByAppendingPathComponent(this.getResourcePath(), "fonts.bon"));
        Object object = (plainText != null) ? BKBonParser.parseText(plainText) : null;
        // Parsed content that is not a list is treated as absent, which sends getFontsData to its
        // fallback.
        return (object instanceof ArrayList<?>) ? (ArrayList<Object>)object : null;
    }

    protected ArrayList<Object> getAssetFontsData()
    {
        String plainText = BKAssetManager.getStringWithContentsOfFile(NSString.getStringByAppendingPathComponent(this.getAssetPath(), "fonts.bon"));
        Object object = (plainText != null) ? BKBonParser.parseText(plainText) : null;
        return (object instanceof ArrayList<?>) ? (ArrayList<Object>)object : null;
    }
    
    //--------------------------------------------------------------------------
    protected String getPathForDataStorage()
    {
        // Only when the resource path equals the asset path does it look for a removable storage
        // directory starting with that path; the first match wins, otherwise the library directory
        // is returned.
        if (mResourcePath != null && mResourcePath.equals(mAssetPath)) {
            for (String path: NSArray.safeArray(BaseKit.getRemovableStorageDirectories())) {
                if (path.startsWith(mResourcePath)) {
                    return path;
                }
            }
        }
        return BaseKit.getPathForLibraryDirectory();
    }
    
    //--------------------------------------------------------------------------
    public static String getAppIDForIdentifier(String identifier)
    {
        // Example: "a.b.c" splits into three parts, and the app ID is everything before the last
        // dot, "a.b"; with no dot the result is null.
        String[] array = identifier.split("\\.");
        if (array.length > 1) {
            String name = array[array.length - 1];
            return identifier.substring(0, identifier.length() - name.length() - 1);
        } else {
            return null;
        }
    }

    public static String getNameForIdentifier(String identifier)
    {
        String[] array = identifier.split("\\.");
        // The last dotted segment, or the whole identifier when it has no dot; "a.b.c" gives "c".
        return (array.length > 1) ? array[array.length - 1] : identifier;
    }
    
    public static String getIdentifierForAppID(String appID, String name)
    {
        // Inverse of the two splits above: ("a.b", "c") gives "a.b.c", and a null app ID gives the
        // name alone.
        return (appID != null) ? String.format("%s.%s", appID, name) : name;
    }

    //--------------------------------------------------------------------------
    // PapyrusFontLoader.Delegate
    //--------------------------------------------------------------------------
    @Override
    public String fontLoaderGetResourcePathWithName(PapyrusFontLoader loader, String name)
    {
        // Fonts are looked up in a Fonts directory under each root of the resource loader, so data
        // and resource copies take precedence over packaged fonts.
        return this.getResourceLoader().getResourcePathWithName(name, "Fonts");
    }
    
}
