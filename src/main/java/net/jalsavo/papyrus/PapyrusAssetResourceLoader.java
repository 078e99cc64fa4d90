/*
 * Serves book resources from an asset folder rooted at a base path, resolving names (optionally
 * inside a subdirectory) to paths or URIs only when that asset exists. String, byte and image
 * reads go through decryption with the stored key when one was given, and through plain asset
 * reads otherwise. Image requests are first resolved by a registry built over the "Images" folder
 * under the base path, which picks a file and scale for the name, orientation and resolution. The
 * loader then loads or measures that chosen file.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.AssetUtils;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAssetResourceLoader extends PapyrusResourceLoader {

    private String mBasePath;
    /**
     * A null key makes every read in this class a plain, unencrypted asset read.
     */
    private byte[] mCipherKey;
    private PapyrusAssetImageRegistry mImageRegistry;

    public PapyrusAssetResourceLoader(String basePath, byte[] cipherKey) {
        mBasePath = basePath;
        mCipherKey = cipherKey;
        // mBasePath must be assigned before this line because getImagePath reads it; since
        // getImagePath is protected, a subclass override runs here before that subclass's own
        // fields are set.
        mImageRegistry = new PapyrusAssetImageRegistry(getImagePath());
    }

    public PapyrusAssetResourceLoader(String basePath) {
        this(basePath, null);
    }

    // PapyrusResourceLoader

    @Override
    public String getResourcePathWithName(String name) {
        String fullpath = NSString.getStringByAppendingPathComponent(mBasePath, name);
        // A missing asset yields null rather than a path, so callers must null-check.
        if (BKAssetManager.fileExistsAtPath(fullpath)) {
            return fullpath;
        }
        return null;
    }

    @Override
    public String getResourcePathWithName(String name, String subdirectory) {
        // The path is built as base, then subdirectory, then name.
        String fullpath = NSString.getStringByAppendingPathComponent(
                NSString.getStringByAppendingPathComponent(mBasePath, subdirectory), name);
        if (BKAssetManager.fileExistsAtPath(fullpath)) {
            return fullpath;
        }
        return null;
    }

    @Override
    public Uri getResourceURLWithName(String name) {
        String fullpath = NSString.getStringByAppendingPathComponent(mBasePath, name);
        if (BKAssetManager.fileExistsAtPath(fullpath)) {
            return BKAssetManager.getFileURLAtPath(fullpath);
        }
        return null;
    }

    @Override
    public Uri getResourceURLWithName(String name, String subdirectory) {
        String fullpath = NSString.getStringByAppendingPathComponent(
                NSString.getStringByAppendingPathComponent(mBasePath, subdirectory), name);
        if (BKAssetManager.fileExistsAtPath(fullpath)) {
            return BKAssetManager.getFileURLAtPath(fullpath);
        }
        return null;
    }

    @Override
    public String getStringWithContentsOfFile(String path) {
        String result = null;
        // The key decides the reader for the whole call.
        if (mCipherKey != null) {
            result = PapyrusAssetEncryptedData.getStringWithContentsOfFile(path, mCipherKey);
        } else {
            result = BKAssetManager.getStringWithContentsOfFile(path);
        }
        return result;
    }

    @Override
    public byte[] getDataWithContentsOfFile(String path) {
        byte[] result = null;
        if (mCipherKey != null) {
            result = PapyrusAssetEncryptedData.getDataWithContentsOfFile(path, mCipherKey);
        } else {
            result = BKAssetManager.getDataWithContentsOfFile(path);
        }
        return result;
    }

    @Override
    public UIImage loadImageNamed(String imageName, boolean landscaped, boolean highResolution) {
        PapyrusImageSpec spec = mImageRegistry.selectImageNamed(imageName, landscaped, highResolution);
        if (spec != null) {
            String fullpath = NSString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), spec.fileName);
            UIImage image = getImageWithContentsOfFile(fullpath);
            // The image is re-wrapped with the registry's scale so that its reported scale matches
            // the variant that was selected.
            if (image != null && image.getScale() != spec.scale) {
                image = new UIImage(image.getDrawable(), spec.scale);
            }
            return image;
        } else {
            // An unknown image name gives null, not a placeholder image.
            return null;
        }
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String imageName, boolean landscaped, boolean highResolution) {
        return mImageRegistry.selectImageNamed(imageName, landscaped, highResolution);
    }

    @Override
    public Size getSizeForImageNamed(String imageName, boolean landscaped, boolean highResolution) {
        PapyrusImageSpec spec = mImageRegistry.selectImageNamed(imageName, landscaped, highResolution);
        if (spec != null) {
            String fullpath = NSString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), spec.fileName);
            // A zero size is treated as a failed header decode and triggers a full image load
            // below.
            Size size = AssetUtils.decodeImageSizeForPath(fullpath, spec.scale);
            if (size.equals(new Size(0, 0))) {
                UIImage uiImage = getImageWithContentsOfFile(fullpath);
                if (uiImage != null) {
                    // The size is rescaled from the decoded image's scale to the spec's: a width
                    // of 100 at scale 1 with a spec scale of 2 gives 100 × 1 / 2 = 50.
                    float w = uiImage.getSize().width * uiImage.getScale() / spec.scale;
                    float h = uiImage.getSize().height * uiImage.getScale() / spec.scale;
                    size = new Size(w, h);
                }
            }
            // If the fallback load also fails, the zero size is returned.
            return size;
        } else {
            // An unknown name gives a zero size rather than null.
            return new Size(0, 0);
        }
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        // The same registry instance used for image selection is returned, not a copy.
        return mImageRegistry;
    }

    // Protected

    protected UIImage getImageWithContentsOfFile(String path) {
        UIImage image = null;
        if (mCipherKey != null) {
            image = PapyrusAssetEncryptedData.getImageWithContentsOfFile(path, mCipherKey);
        } else {
            image = AssetUtils.getImageWithContentsOfFile(path);
        }
        return image;
    }

    protected String getImagePath() {
        // Image lookups resolve against this "Images" folder, not the base path itself.
        return NSString.getStringByAppendingPathComponent(mBasePath, "Images");
    }

}
