/*
 * Combines three file loaders, one each for the catalog's data, resource and asset locations,
 * behind the single resource loader interface. Each loader is built once in the constructor from
 * the catalog paths at that moment, optionally narrowed to a module subdirectory. Lookups return
 * the first non-null result and read the catalog's embedded flag on every call, so the order
 * follows the catalog data currently loaded. Paths for writing are computed straight from the
 * catalog instead of through the chain.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Looks up names in the data directory first, then the resource directory, then the assets. The
 * resource directory is skipped when the catalog is embedded. A directory argument is appended to
 * each root.
 */
public class PapyrusCatalogResourceLoader extends PapyrusResourceLoader {
    private PapyrusCatalog mCatalog;
    /**
     * Optional subdirectory under each root; null means the roots themselves. It is also part of
     * the unique key.
     */
    private String mModule;
    private PapyrusResourceLoader mResourceLoader;
    /**
     * Loader for the writable data directory; it is asked first, so files saved there take
     * precedence over resource and asset copies.
     */
    private PapyrusResourceLoader mDataLoader;
    private PapyrusResourceLoader mAssetLoader;
    
    //--------------------------------------------------------------------------
    public PapyrusCatalogResourceLoader(PapyrusCatalog catalog, String module)
    {
        super();
        mCatalog = catalog;
        mModule = module;
        // Calling the catalog path getters here creates the resource and data directories if they
        // do not exist yet.
        mResourceLoader = getResourceLoaderForCatalog(catalog, module);
        mDataLoader = getDataLoaderForCatalog(catalog, module);
        mAssetLoader = getAssetLoaderForCatalog(catalog, module);
    }
    
    //--------------------------------------------------------------------------
    @Override
    public void discardCaches()
    {
        // Only the data loader's caches are discarded.
        mDataLoader.discardCaches();
    }

    //--------------------------------------------------------------------------
    @Override
    public String getResourcePathWithName(String name)
    {
        String result = mDataLoader.getResourcePathWithName(name);
        if (result == null && !mCatalog.isEmbedded()) {
            result = mResourceLoader.getResourcePathWithName(name);
        }
        // Assets are the last source; null is returned when none of them has the name.
        return (result != null) ? result : mAssetLoader.getResourcePathWithName(name);
    }
    
    public String getAssetPathWithName(String name)
    {
        // Skips the chain and returns the packaged asset location directly.
        return mAssetLoader.getResourcePathWithName(name);
    }

    @Override
    public String getResourcePathWithName(String name, String directory)
    {
        String result = mDataLoader.getResourcePathWithName(name, directory);
        if (result == null && !mCatalog.isEmbedded()) {
            result = mResourceLoader.getResourcePathWithName(name, directory);
        }
        return (result != null) ? result : mAssetLoader.getResourcePathWithName(name, directory);
    }

    @Override
    public String getDataPathWithName(String name)
    {
        // Uses the catalog data directory, not the module subdirectory, and does not check that
        // the file exists.
        return NSString.getStringByAppendingPathComponent(mCatalog.getDataPath(), name);
    }

    @Override
    public String getDataPathWithName(String name, String subdir)
    {
        String dataPath = NSString.getStringByAppendingPathComponent(mCatalog.getDataPath(), subdir);
        String resultPath = NSString.getStringByAppendingPathComponent(dataPath, name);
        // The subdirectory is created if missing, so the caller can write the returned file at
        // once; the file itself is not created.
        if (! BKFileManager.directoryExistsAtPath(dataPath)) {
            BKFileManager.createDirectoryAtPath(dataPath, true);
        }
        return resultPath;
    }

    @Override
    public Uri getResourceURLWithName(String name)
    {
        Uri result = mDataLoader.getResourceURLWithName(name);
        if (result == null && !mCatalog.isEmbedded()) {
            result = mResourceLoader.getResourceURLWithName(name);
        }
        return (result != null) ? result : mAssetLoader.getResourceURLWithName(name);
    }

    @Override
    public Uri getResourceURLWithName(String name, String directory)
    {
        Uri result = mDataLoader.getResourceURLWithName(name, directory);
        if (result == null && !mCatalog.isEmbedded()) {
            result = mResourceLoader.getResourceURLWithName(name, directory);
        }
        return (result != null) ? result : mAssetLoader.getResourceURLWithName(name, directory);
    }

    //--------------------------------------------------------------------------
    @Override
    public String getStringWithContentsOfFile(String name)
    {
        // Texts are cached by name in the inherited cache, so a later change on disk is not seen
        // until that cache is cleared.
        String result = mTextCache.getTextForKey(name);

        if (result == null) {
            result = mDataLoader.getStringWithContentsOfFile(name);
            if (result == null && !mCatalog.isEmbedded()) {
                result = mResourceLoader.getStringWithContentsOfFile(name);
            }
            if (result == null) {
                result = mAssetLoader.getStringWithContentsOfFile(name);
            }
            if (result == null) {
                // After the three roots, the base class lookup is tried as a last source.
                result = super.getStringWithContentsOfFile(name);
            }
            // Only found texts are cached; a missing name is searched again on every call.
            if (result != null) {
                mTextCache.setTextForKey(name, result);
            }
        }
    
        return result;
    }
    
    //--------------------------------------------------------------------------
    @Override
    public byte[] getDataWithContentsOfFile(String name)
    {
        // Unlike text, byte content is not cached here.
        byte[] result = mDataLoader.getDataWithContentsOfFile(name);
        if (result == null && !mCatalog.isEmbedded()) {
            result = mResourceLoader.getDataWithContentsOfFile(name);
        }
        return (result != null) ? result : mAssetLoader.getDataWithContentsOfFile(name);
    }
    
    //--------------------------------------------------------------------------
    @Override
    public UIImage loadImageNamed(String name, boolean landscaped, boolean highResolution)
    {
        UIImage result = mDataLoader.loadImageNamed(name, landscaped, highResolution);
        // Like the other lookups, image loading skips the resource directory for
        // embedded catalogs.
        if (result == null && !mCatalog.isEmbedded()) {
            result = mResourceLoader.loadImageNamed(name, landscaped, highResolution);
        }
        return (result != null) ? result : mAssetLoader.loadImageNamed(name, landscaped, highResolution);
    }
    
    //--------------------------------------------------------------------------
    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean landscaped, boolean highResolution)
    {
        PapyrusImageSpec result = mDataLoader.selectImageNamed(name, landscaped, highResolution);
        if (result == null && !mCatalog.isEmbedded()) {
            result = mResourceLoader.selectImageNamed(name, landscaped, highResolution);
        }
        return (result != null) ? result : mAssetLoader.selectImageNamed(name, landscaped, highResolution);
    }
    
    //--------------------------------------------------------------------------
    @Override
    public Size getSizeForImageNamed(String name, boolean landscaped, boolean highResolution)
    {
        Size result = mDataLoader.getSizeForImageNamed(name, landscaped, highResolution);
        // A zero size stands for not found, so the next source is tried; if the asset loader also
        // has nothing, its zero size is returned as is.
        if (result.equals(new Size(0, 0)) && !mCatalog.isEmbedded()) {
            result = mResourceLoader.getSizeForImageNamed(name, landscaped, highResolution);
        }
        return result.equals(new Size(0, 0)) ? mAssetLoader.getSizeForImageNamed(name, landscaped, highResolution) : result;
    }
    
    //--------------------------------------------------------------------------
    @Override
    public PapyrusImageRegistry getImageRegistry()
    {
        // The image registry comes from the data loader alone.
        return mDataLoader.getImageRegistry();
    }


    //--------------------------------------------------------------------------
    @Override
    protected String getUniqueKey()
    {
        // Example: identifier "a.b.c" with module "m" gives "a.b.c.m".
        return (mModule != null) ? String.format("%s.%s", mCatalog.getIdentifier(), mModule) : mCatalog.getIdentifier();
    }

    /**
     * Protected, so a subclass can change where each source looks; the module, when given, is
     * appended to the root path.
     */
    protected PapyrusResourceLoader getResourceLoaderForCatalog(PapyrusCatalog catalog, String module)
    {
        String resourcePath = catalog.getResourcePath();
        String modulePath = (module != null) ? NSString.getStringByAppendingPathComponent(resourcePath, module) : resourcePath;
        return new PapyrusFileResourceLoader(modulePath);
    }

    protected PapyrusResourceLoader getDataLoaderForCatalog(PapyrusCatalog catalog, String module)
    {
        String dataPath = catalog.getDataPath();
        String modulePath = (module != null) ? NSString.getStringByAppendingPathComponent(dataPath, module) : dataPath;
        return new PapyrusFileResourceLoader(modulePath);
    }

    protected PapyrusResourceLoader getAssetLoaderForCatalog(PapyrusCatalog catalog, String module)
    {
        String assetPath = catalog.getAssetPath();
        String modulePath = (module != null) ? NSString.getStringByAppendingPathComponent(assetPath, module) : assetPath;
        // The asset root uses the asset loader type instead of the file loader.
        return new PapyrusAssetResourceLoader(modulePath);
    }

}
