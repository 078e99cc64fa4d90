/*
 * A resource loader that turns names into paths, URIs, strings and bytes, checking bundled assets
 * before the file system. It keys images in an image cache. getSharedLoader lazily creates one
 * shared instance through DispatchOnce. Each instance takes its image and text caches from their
 * getSharedCache accessors. loadImageNamed, selectImageNamed, getImageRegistry, the download
 * methods, the data paths and the localized strings return null or false here. Unless those are
 * overridden, the helpers built on them give empty results: thumbnails, image sizes and
 * writeImageForName. Image keys combine getUniqueKey with the name, orientation and resolution.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSData;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusResourceLoader {
    //====================================================================================================
    // Instance
    //====================================================================================================

    private static DispatchOnce sSharedLoaderOnce = new DispatchOnce();
    private static PapyrusResourceLoader sSharedLoader;

    /**
     * sSharedLoader is assigned only inside this block, so every caller gets the instance the
     * once-guard created; the block's parameter is not read.
     */
    public static PapyrusResourceLoader getSharedLoader() {
        sSharedLoaderOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object parameter) {
                sSharedLoader = new PapyrusResourceLoader();
            }
        });

        return sSharedLoader;
    }

    //====================================================================================================
    // Caches (Private)
    //====================================================================================================

    protected PapyrusImageCache mImageCache;
    protected PapyrusTextCache mTextCache;

    //====================================================================================================
    // Caches (Public)
    //====================================================================================================

    public void clearCaches() {
        // Does the same as clearCache below; both caches come from getSharedCache, so anything
        // else holding those same objects sees them emptied too.
        mImageCache.clear();
        mTextCache.clear();
    }

    /**
     * Does nothing in this class.
     */
    public void discardCaches() {
    }

    //====================================================================================================
    // Init
    //====================================================================================================

    public PapyrusResourceLoader() {
        mImageCache = PapyrusImageCache.getSharedCache();
        mTextCache = PapyrusTextCache.getSharedCache();
    }

    //====================================================================================================
    // Resources
    //====================================================================================================

    public String getResourcePathWithName(String resourceName) {
        // An asset takes precedence over a file at the same path. Null is returned when neither
        // exists. The name is used as it is: joined to "" it would become "/name", which no asset
        // path has.
        String pathName = resourceName;

        if (BKAssetManager.fileExistsAtPath(pathName)) {
            return pathName;
        } else if (BKFileManager.fileExistsAtPath(pathName)) {
            return pathName;
        }

        return null;
    }

    public String getResourcePathWithName(String resourceName, String directory) {
        // The directory is joined to the name before the checks; as with the one-argument form, an
        // asset wins over a file, and null means neither exists.
        String pathName = NSString.getStringByAppendingPathComponent(directory, resourceName);

        if (BKAssetManager.fileExistsAtPath(pathName)) {
            return pathName;
        } else if (BKFileManager.fileExistsAtPath(pathName)) {
            return pathName;
        }

        return null;
    }

    public String getDataPathWithName(String name) {
        return null;
    }

    public String getDataPathWithName(String name, String directory) {
        return null;
    }

    /**
     * An asset gives the asset manager's URI and a file gives a file URI from the same path; null
     * when neither exists.
     */
    public Uri getResourceURLWithName(String resourceName) {
        String pathName = resourceName;

        if (BKAssetManager.fileExistsAtPath(pathName)) {
            return BKAssetManager.getFileURLAtPath(pathName);
        } else if (BKFileManager.fileExistsAtPath(pathName)) {
            return NSURL.getFileURLWithPath(pathName);
        }

        return null;
    }

    public Uri getResourceURLWithName(String resourceName, String directory) {
        String pathName = NSString.getStringByAppendingPathComponent(directory, resourceName);

        if (BKAssetManager.fileExistsAtPath(pathName)) {
            return BKAssetManager.getFileURLAtPath(pathName);
        } else if (BKFileManager.fileExistsAtPath(pathName)) {
            return NSURL.getFileURLWithPath(pathName);
        }

        return null;
    }

    /**
     * Unlike getResourceURLWithName, the file branch does not check that the file exists: any path
     * that is not an asset becomes a file URI.
     */
    public Uri getFileURLWithPath(String path) {
        if (BKAssetManager.fileExistsAtPath(path)) {
            return BKAssetManager.getFileURLAtPath(path);
        } else {
            return NSURL.getFileURLWithPath(path);
        }
    }

    /**
     * Asset first; any other path is read from the file system with no further check here.
     */
    public String getStringWithContentsOfFile(String path) {
        if (BKAssetManager.fileExistsAtPath(path)) {
            return BKAssetManager.getStringWithContentsOfFile(path);
        } else {
            return NSString.getStringWithContentsOfFile(path);
        }
    }

    public String getStringWithContentsOfURL(Uri url) {
        return NSString.getStringWithContentsOfURL(url);
    }

    public String getStringWithContentsOfText(String text) {
        return text;
    }

    public String getLocalizedStringForKey(String key, String language) {
        return null;
    }

    public byte[] getDataWithContentsOfFile(String path) {
        return NSData.getDataWithContentsOfFile(path);
    }

    public byte[] getDataWithContentsOfURL(Uri url) {
        return NSData.getDataWithContentsOfURL(url);
    }

    //====================================================================================================
    // Images
    //====================================================================================================

    public UIImage loadImageNamed(String name) {
        // The shorter overloads here and below pass false for both landscape and high resolution.
        return loadImageNamed(name, false, false);
    }

    public UIImage loadImageNamed(String name, boolean landscaped) {
        return loadImageNamed(name, landscaped, false);
    }

    public UIImage loadImageNamed(String name, boolean landscaped, boolean highResolution) {
        // Returns null for every name, which makes loadThumbnailImageNamed return null and
        // getSizeForImageNamed return 0×0.
        return null;
    }

    public PapyrusImageSpec selectImageNamed(String name) {
        return selectImageNamed(name, false, false);
    }

    public PapyrusImageSpec selectImageNamed(String name, boolean landscaped) {
        return selectImageNamed(name, landscaped, false);
    }

    public PapyrusImageSpec selectImageNamed(String name, boolean landscaped, boolean highResolution) {
        return null;
    }

    public void cacheImageForName(UIImage image, String name) {
        cacheImageForName(image, name, false, false);
    }

    public void cacheImageForName(UIImage image, String name, boolean landscaped) {
        cacheImageForName(image, name, landscaped, false);
    }

    public void cacheImageForName(UIImage image, String name, boolean landscaped, boolean highResolution) {
        // cachedImageNamed builds the same key, so an image cached for one orientation or
        // resolution is not found under another.
        String key = getImageKeyForName(name, landscaped, highResolution);
        mImageCache.setImageForKey(key, image);
    }

    public UIImage cachedImageNamed(String name) {
        return cachedImageNamed(name, false, false);
    }

    public UIImage cachedImageNamed(String name, boolean landscaped) {
        return cachedImageNamed(name, landscaped, false);
    }

    public UIImage cachedImageNamed(String name, boolean landscaped, boolean highResolution) {
        String key = getImageKeyForName(name, landscaped, highResolution);
        return mImageCache.getImageForKey(key);
    }

    public UIImage loadThumbnailImageNamed(String name, Size size) {
        return loadThumbnailImageNamed(name, false, false, size);
    }

    public UIImage loadThumbnailImageNamed(String name, boolean landscaped, Size size) {
        return loadThumbnailImageNamed(name, landscaped, false, size);
    }

    public UIImage loadThumbnailImageNamed(String name, boolean landscaped, boolean highResolution, Size size) {
        // The storage is fetched before the image is loaded, whether or not an image is then
        // found.
        PapyrusThumbnailStorage thumbnailStorage = PapyrusThumbnailStorage.getDefaultStorage();

        UIImage image = loadImageNamed(name, landscaped, highResolution);

        if (image != null) {
            // Only the last path component names the thumbnail, so "a/icon.png" and "b/icon.png"
            // share one thumbnail name.
            String thumbnailName = NSString.getLastPathComponent(name);
            UIImage thumbnailImage = thumbnailStorage.getThumbnailImageNamed(thumbnailName, image, size);

            return thumbnailImage;
        }

        return null;
    }

    public Size getSizeForImageNamed(String name) {
        return getSizeForImageNamed(name, false, false);
    }

    public Size getSizeForImageNamed(String name, boolean landscaped) {
        return getSizeForImageNamed(name, landscaped, false);
    }

    public Size getSizeForImageNamed(String name, boolean landscaped, boolean highResolution) {
        UIImage image = loadImageNamed(name, landscaped, highResolution);

        // A missing image gives 0×0, not null, so callers test for an empty size.
        if (image != null) {
            return image.getSize();
        } else {
            return new Size(0, 0);
        }
    }

    public void writeImageForName(String name, UIImage image) {
        // getImageRegistry returns null in this class, so this method needs it overridden;
        // otherwise the next lines throw NullPointerException.
        PapyrusImageRegistry imageRegistry = getImageRegistry();
        String componentName = String.format("%s@m.%s", NSString.getStringByDeletingPathExtension(name), NSString.getPathExtension(name));
        String filePath = NSString.getStringByAppendingPathComponent(imageRegistry.getBasePath(), componentName);

        UIImage.writeToFile(image, filePath);

        // The name is added to the registry only after the write call returns.
        imageRegistry.addFileName(componentName);
    }

    public boolean downloadImageNamed(String name) {
        return downloadImageNamed(name, false, false);
    }

    public boolean downloadImageNamed(String name, boolean landscaped) {
        return downloadImageNamed(name, landscaped, false);
    }

    public boolean downloadImageNamed(String name, boolean landscaped, boolean highResolution) {
        // Returns false for every name.
        return false;
    }

    public void retainImage(UIImage image) {
        mImageCache.retainImage(image);
    }
    public void releaseImage(UIImage image) {
        mImageCache.releaseImage(image);
    }

    //====================================================================================================
    // Caches (Public)
    //====================================================================================================

    public void clearCache() {
        // Same effect as clearCaches.
        mImageCache.clear();
        mTextCache.clear();
    }

    protected String getUniqueKey() {
        // The prefix for every image key; a subclass that overrides it keeps its entries apart
        // from this class's.
        return "resource";
    }

    protected String getImageKeyForName(String name, boolean landscaped, boolean highResolution) {
        // The name "cover.png", landscape at normal resolution, gives "resource:cover.png:l:1";
        // portrait at high resolution gives "resource:cover.png:p:2".
        return String.format("%s:%s:%s:%s", getUniqueKey(), name, (landscaped ? "l": "p"), (highResolution ? "2": "1"));
    }

    //====================================================================================================
    // Images
    //====================================================================================================

    public PapyrusImageRegistry getImageRegistry() {
        // Returns null in this class.
        return null;
    }

    //====================================================================================================
    // Images
    //====================================================================================================

    public boolean downloadAppIconForIdentifier(String identifier) {
        // Both download methods return false for any identifier.
        return false;
    }

    public boolean downloadCoverImageForIdentifier(String identifier) {
        return false;
    }
}
