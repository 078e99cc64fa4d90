/*
 * Caches thumbnails as files under a base directory, one file named thumbnail_ plus the identifier
 * for each image. The first request for an identifier generates a thumbnail from the source image
 * and writes it, and every request then decodes that file at scale 1. sizeAspectFill picks the
 * thumbnail size.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusThumbnailStorage {
    /**
     * Returns the smallest size with boundingSize's aspect ratio that covers size. E.g. size
     * 300x100 with bounding 100x100: ratio 1 gives 100x100, the width is too small, so it grows to
     * 300x300.
     */
    public static Size sizeAspectFill(Size size, Size boundingSize) {
        float boundRatio = boundingSize.width / boundingSize.height;
        Size targetSize = new Size(boundRatio * size.height, size.height);
        if (targetSize.width < size.width) {
            targetSize.width = size.width;
            targetSize.height = targetSize.width / boundRatio;
        }
        return targetSize;
    }

    private static PapyrusThumbnailStorage sDefaultStore;

    public static PapyrusThumbnailStorage getDefaultStorage() {
        if (sDefaultStore == null) {
            // Created on first call, rooted at a Thumbnails folder inside the cache directory.
            String basePath = NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Thumbnails");
            sDefaultStore = new PapyrusThumbnailStorage(basePath);
        }
        return sDefaultStore;
    }

    private String mBasePath;

    public PapyrusThumbnailStorage(String basePath) {
        mBasePath = basePath;

        // Make sure the thumbnail directory exists.
        if(BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
    }

    public UIImage getThumbnailImageNamed(String identifier, UIImage sourceImage, Size maxSize) {
        String fileName = String.format("thumbnail_%s", identifier);
        String filePath = NSString.getStringByAppendingPathComponent(mBasePath, fileName);
        // An existing file is reused as is, even if sourceImage or maxSize differ from the call
        // that created it.
        if (BKFileManager.fileExistsAtPath(filePath) == false) {
            saveThumbnailToPath(filePath, sourceImage, maxSize);
        }

        // Load the cached file back as a UIImage
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        UIImage thumbnailImage = new UIImage(new BitmapDrawable(BaseKit.getResources(), bitmap), 1.0f);
        return thumbnailImage;
    }

    private void saveThumbnailToPath(String filePath, UIImage sourceImage, Size maxSize) {
        UIImage thumbnailImage = generateThumbnailWithImage(sourceImage, maxSize);
        UIImage.writeToFile(thumbnailImage, filePath);
    }

    private UIImage generateThumbnailWithImage(UIImage sourceImage, Size maxSize) {
        // maxSize is the size to cover and the source size supplies the ratio, so the thumbnail
        // keeps the source's proportions and covers maxSize; e.g. maxSize 100x100 with a 400x200
        // source gives 200x100.
        Size targetSize = sizeAspectFill(maxSize, sourceImage.getSize());
        UIImage thumbnailImage = sourceImage.getResizedImageWithSize(targetSize, true);
        return thumbnailImage;
    }
}
