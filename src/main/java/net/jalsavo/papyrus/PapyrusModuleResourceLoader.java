/*
 * Routes name-based resource and image lookups between two wrapped loaders. A name starting with
 * "~/" goes to the base loader with those two characters removed. Any other name goes unchanged to
 * the module loader. File and URL content reads, localization, downloads and the image registry
 * skip this check and always go to the base loader. The class keeps no state of its own beyond the
 * two loader references set in the constructor.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Every lookup is passed on to one of the two wrapped loaders without a null check, so both must
 * be non-null before any method is called.
 */
public class PapyrusModuleResourceLoader extends PapyrusResourceLoader {
    /**
     * Receives names that start with "~/" (minus those two characters), plus every content read,
     * localization lookup, download request and registry request.
     */
    protected PapyrusResourceLoader mBaseLoader;
    /**
     * Receives every name without the "~/" prefix, passed through unchanged.
     */
    protected PapyrusResourceLoader mModuleLoader;

    // ==============================================================
    // Constructors
    // ==============================================================

    public PapyrusModuleResourceLoader(PapyrusResourceLoader baseLoader, PapyrusResourceLoader moduleLoader) {
        mBaseLoader = baseLoader;
        mModuleLoader = moduleLoader;
    }

    // ==============================================================
    // Getting Resources
    // ==============================================================

    @Override
    public String getResourcePathWithName(String name) {
        // name must be non-null, since startsWith is called on it. substring(2) drops exactly the
        // "~/" prefix, so "~/fonts/a.ttf" reaches the base loader as "fonts/a.ttf", while
        // "fonts/a.ttf" goes to the module loader as is.
        if (name.startsWith("~/")) {
            return mBaseLoader.getResourcePathWithName(name.substring(2));
        }
        return mModuleLoader.getResourcePathWithName(name);
    }

    @Override
    public String getResourcePathWithName(String name, String directory) {
        // The directory argument goes unchanged to whichever loader the name selects; only the
        // name loses its prefix.
        if (name.startsWith("~/")) {
            return mBaseLoader.getResourcePathWithName(name.substring(2), directory);
        }
        return mModuleLoader.getResourcePathWithName(name, directory);
    }

    @Override
    public String getDataPathWithName(String name) {
        if (name.startsWith("~/")) {
            return mBaseLoader.getDataPathWithName(name.substring(2));
        }
        return mModuleLoader.getDataPathWithName(name);
    }

    @Override
    public String getDataPathWithName(String name, String directory) {
        if (name.startsWith("~/")) {
            return mBaseLoader.getDataPathWithName(name.substring(2), directory);
        }
        return mModuleLoader.getDataPathWithName(name, directory);
    }

    @Override
    public Uri getResourceURLWithName(String name) {
        if (name.startsWith("~/")) {
            return mBaseLoader.getResourceURLWithName(name.substring(2));
        }
        return mModuleLoader.getResourceURLWithName(name);
    }

    @Override
    public Uri getResourceURLWithName(String name, String directory) {
        if (name.startsWith("~/")) {
            return mBaseLoader.getResourceURLWithName(name.substring(2), directory);
        }
        return mModuleLoader.getResourceURLWithName(name, directory);
    }

    /**
     * Content reads take a path or URL that has already been resolved, so no prefix routing
     * applies here. The base loader reads it no matter which loader produced the path.
     */
    @Override
    public String getStringWithContentsOfFile(String path) {
        return mBaseLoader.getStringWithContentsOfFile(path);
    }

    @Override
    public String getStringWithContentsOfURL(Uri URL) {
        return mBaseLoader.getStringWithContentsOfURL(URL);
    }

    @Override
    public byte[] getDataWithContentsOfFile(String path) {
        return mBaseLoader.getDataWithContentsOfFile(path);
    }

    @Override
    public byte[] getDataWithContentsOfURL(Uri URL) {
        return mBaseLoader.getDataWithContentsOfURL(URL);
    }

    // ==============================================================
    // Localization
    // ==============================================================

    @Override
    public String getLocalizedStringForKey(String key, String language) {
        return mBaseLoader.getLocalizedStringForKey(key, language);
    }

    // ==============================================================
    // Images
    // ==============================================================

    @Override
    public UIImage loadImageNamed(String name, boolean landscaped, boolean highResolution) {
        if (name.startsWith("~/")) {
            return mBaseLoader.loadImageNamed(name.substring(2), landscaped, highResolution);
        }
        return mModuleLoader.loadImageNamed(name, landscaped, highResolution);
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean landscaped, boolean highResolution) {
        if (name.startsWith("~/")) {
            return mBaseLoader.selectImageNamed(name.substring(2), landscaped, highResolution);
        }
        return mModuleLoader.selectImageNamed(name, landscaped, highResolution);
    }

    @Override
    public void cacheImageForName(UIImage image, String name, boolean landscaped, boolean highResolution) {
        // The cache write uses the same routing as cachedImageNamed below. An image cached under
        // "~/x" is therefore stored in, and later requested from, the base loader under "x".
        if (name.startsWith("~/")) {
            mBaseLoader.cacheImageForName(image, name.substring(2), landscaped, highResolution);
            return;
        }
        mModuleLoader.cacheImageForName(image, name, landscaped, highResolution);
    }

    @Override
    public UIImage cachedImageNamed(String name, boolean landscaped, boolean highResolution) {
        if (name.startsWith("~/")) {
            return mBaseLoader.cachedImageNamed(name.substring(2), landscaped, highResolution);
        }
        return mModuleLoader.cachedImageNamed(name, landscaped, highResolution);

    }

    @Override
    public UIImage loadThumbnailImageNamed(String name, boolean landscaped, boolean highResolution, Size toSize) {
        // toSize is passed on as is; this class does no scaling of its own.
        if (name.startsWith("~/")) {
            return mBaseLoader.loadThumbnailImageNamed(name.substring(2), landscaped, highResolution, toSize);
        }
        return mModuleLoader.loadThumbnailImageNamed(name, landscaped, highResolution, toSize);
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean landscaped, boolean highResolution) {
        if (name.startsWith("~/")) {
            return mBaseLoader.getSizeForImageNamed(name.substring(2), landscaped, highResolution);
        }
        return mModuleLoader.getSizeForImageNamed(name, landscaped, highResolution);
    }

    /**
     * Writes follow the same prefix routing as loadImageNamed, so for a given name both reach the
     * same loader.
     */
    @Override
    public void writeImageForName(String name, UIImage image) {
        if (name.startsWith("~/")) {
            mBaseLoader.writeImageForName(name.substring(2), image);
            return;
        }
        mModuleLoader.writeImageForName(name, image);
    }

    /**
     * Download requests skip the prefix check and pass the name as given to the base loader. The
     * two identifier-based downloads below do the same.
     */
    @Override
    public boolean downloadImageNamed(String name, boolean landscaped, boolean highResolution) {
        return mBaseLoader.downloadImageNamed(name, landscaped, highResolution);
    }

    @Override
    public boolean downloadAppIconForIdentifier(String identifier) {
        return mBaseLoader.downloadAppIconForIdentifier(identifier);
    }

    @Override
    public boolean downloadCoverImageForIdentifier(String identifier) {
        return mBaseLoader.downloadCoverImageForIdentifier(identifier);
    }

    /**
     * Images from both loaders share whatever registry the base loader returns; the module
     * loader's registry is never asked.
     */
    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mBaseLoader.getImageRegistry();
    }
}
