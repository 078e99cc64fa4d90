/*
 * Article variant of PapyrusBook that keeps its files under an "Articles/<identifier>" folder of
 * the application's cache directory, with "Data" and "Cache" subfolders. Each path getter builds
 * its path on the first call, creates the directory if it is absent and stores the path in the
 * inherited field. discardAllCache empties the shared "Articles" folder for every article at once.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusArticle extends PapyrusBook {

    public PapyrusArticle(String identifier) {
        super(identifier);
    }

    public String getResourcePath() {
        // The directory check runs only while the field is null; later calls return the stored
        // path without checking again, even after discardAllCache has removed the folder.
        if (mResourcePath == null) {
            mResourcePath = BaseKit.getPathForCacheDirectory();
            mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, "Articles");
            mResourcePath = NSString.getStringByAppendingPathComponent(mResourcePath, this.getIdentifier());

            /* Create a "Articles/<Article ID>" directory if it does not exist. */
            if (!BKFileManager.directoryExistsAtPath(mResourcePath)) {
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
            }
        }
        return mResourcePath;
    }

    public String getDataPath() {
        if (mDataPath == null) {
            mDataPath = BaseKit.getPathForCacheDirectory();
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Articles");
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, this.getIdentifier());
            // Identifier "a1" gives <cache>/Articles/a1/Data.
            mDataPath = NSString.getStringByAppendingPathComponent(mDataPath, "Data");

            /* Create a "Articles/<Article ID>/Data" directory if it does not exist. */
            if (!BKFileManager.directoryExistsAtPath(mDataPath)) {
                BKFileManager.createDirectoryAtPath(mDataPath, true);
            }
        }
        return mDataPath;
    }

    public String getCachePath() {
        if (mCachePath == null) {
            mCachePath = BaseKit.getPathForCacheDirectory();
            mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, "Articles");
            mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, this.getIdentifier());
            // Same layout as the data path, ending in "Cache" instead of "Data".
            mCachePath = NSString.getStringByAppendingPathComponent(mCachePath, "Cache");

            /* Create a "Articles/<Article ID>/Cache" directory if it does not exist. */
            if (!BKFileManager.directoryExistsAtPath(mCachePath)) {
                BKFileManager.createDirectoryAtPath(mCachePath, true);
            }
        }
        return mCachePath;
    }

    public static void discardAllCache() {
        final String cacheRootPath = BaseKit.getPathForCacheDirectory();
        final String articlesRootPath = NSString.getStringByAppendingPathComponent(cacheRootPath, "Articles");
        // The listing goes through ArrayUtils.safeArray with an empty array as the fallback.
        String[] filenames = ArrayUtils.safeArray(BKFileManager.getContentsOfDirectoryAtPath(articlesRootPath), new String[0]);

        /* Remove whole contents in the "Articles" base directory. */
        for (String filename : filenames) {
            // Each article's folder is removed as a whole; the "Articles" folder itself stays in
            // place.
            String directoryPath = NSString.getStringByAppendingPathComponent(articlesRootPath, filename);
            BKFileManager.removeItemAtPath(directoryPath);
        }
    }

}
