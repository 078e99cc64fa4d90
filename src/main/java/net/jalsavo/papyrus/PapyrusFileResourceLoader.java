/*
 * Resource loader that serves files under one base directory, optionally decrypting them with a
 * cipher key. Name lookups join names onto the base path and return null for missing files; string
 * and data reads refuse paths outside the base. Images are chosen through a
 * PapyrusFileImageRegistry rooted at the base's Images folder, then loaded, decrypted when a key
 * is set, and rescaled to the chosen spec.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusFileResourceLoader extends PapyrusResourceLoader
{
    private String mBasePath; // readonly
    /**
     * Null means files are read as stored, with no decryption.
     */
    private byte[] mCipherKey; // readonly
    private PapyrusFileImageRegistry mImageRegistry;

    /*
     * constructor
     */
    public PapyrusFileResourceLoader(String basePath, byte[] cipherKey)
    {
        mBasePath = basePath;
        mCipherKey = cipherKey;
        // getImagePath runs here after mBasePath is set, so it can rely on that field only.
        mImageRegistry = new PapyrusFileImageRegistry(this.getImagePath());
    }

    public PapyrusFileResourceLoader(String basePath) {
        this(basePath, null /* cipherKey */);
    }

    @Override
    public void discardCaches()
    {
        String basePath = mImageRegistry.getBasePath();
        // Deletes the whole images folder and swaps in a new registry on the same path, so the old
        // registry's state is discarded.
        BKFileManager.removeItemAtPath(basePath);
        mImageRegistry = new PapyrusFileImageRegistry(basePath);
    }

    @Override
    public String getResourcePathWithName(String name)
    {
        String path = NSString.getStringByAppendingPathComponent(mBasePath, name);
        // Returns null, not the joined path, when no file exists there.
        if (BKFileManager.fileExistsAtPath(path)) return path;
        return null;
    }

    @Override
    public String getResourcePathWithName(String name, String subdir)
    {
        // Resolves as base/subdir/name.
        String path = NSString.getStringByAppendingPathComponent(mBasePath, subdir);
        path = NSString.getStringByAppendingPathComponent(path, name);
        if (BKFileManager.fileExistsAtPath(path)) return path;
        return null;
    }

    @Override
    public Uri getResourceURLWithName(String name)
    {
        String path = NSString.getStringByAppendingPathComponent(mBasePath, name);
        if (BKFileManager.fileExistsAtPath(path))
            return NSURL.getFileURLWithPath(path);
        return null;
    }

    @Override
    public Uri getResourceURLWithName(String name, String subdir)
    {
        String path = NSString.getStringByAppendingPathComponent(mBasePath, subdir);
        path = NSString.getStringByAppendingPathComponent(path, name);
        if (BKFileManager.fileExistsAtPath(path))
            return NSURL.getFileURLWithPath(path);
        return null;
    }

    @Override
    public String getStringWithContentsOfFile(String path)
    {
        // Only paths beginning with the base path, by plain string prefix, are read; any other
        // path gives null.
        if (NSString.hasPrefix(path, mBasePath)) {
            // With a key, every file is decrypted except those with extension bon, which are read
            // as stored.
            if (mCipherKey != null && !NSString.getPathExtension(path).equals("bon"))
                return PapyrusFileEncryptedData.getStringWithContentsOfFile(path, mCipherKey);
            else
                return BKFileManager.getStringWithContentsOfFile(path);
        }
        return null;
    }

    @Override
    public byte[] getDataWithContentsOfFile(String path)
    {
        if (NSString.hasPrefix(path, mBasePath)) {
            if (mCipherKey != null && !NSString.getPathExtension(path).equals("bon"))
                return PapyrusFileEncryptedData.getDataWithContentsOfFile(path, mCipherKey);
            else
                return BKFileManager.getDataWithContentsOfFile(path);
        }
        return null;
    }

    @Override
    public UIImage loadImageNamed(String name, boolean landscaped, boolean highResolution)
    {
        PapyrusImageSpec imageSpec;
        imageSpec = mImageRegistry.selectImageNamed(name, landscaped, highResolution);

        UIImage image = null;
        if (imageSpec != null) {
            // Spec file names are relative to the registry's base path.
            String path = NSString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), imageSpec.fileName);
            image = this.getImageWithContentsOfFile(path);
            // If the loaded image's scale differs from the spec's, its drawable is rewrapped at
            // the spec scale.
            if (image != null && image.getScale() != imageSpec.scale)
                image = new UIImage(image.getDrawable(), imageSpec.scale);
        }

        return image;
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean landscaped, boolean highResolution)
    {
        return mImageRegistry.selectImageNamed(name, landscaped, highResolution);
    }

    @Override
    public Size getSizeForImageNamed(String name, boolean landscaped, boolean highResolution)
    {
        PapyrusImageSpec imageSpec;
        imageSpec = mImageRegistry.selectImageNamed(name, landscaped, highResolution);

        // Stays 0 by 0 when no image matches.
        Size size = new Size(0, 0);
        if (imageSpec != null) {
            String path = NSString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), imageSpec.fileName);
            size = UIImage.decodeImageSizeForPath(path, imageSpec.scale);
            // A zero size from header decoding falls back to loading the whole image.
            if (size.equals(new Size(0.0f, 0.0f))) {
                UIImage image = this.getImageWithContentsOfFile(path);
                if (image != null) {
                    // Converts to the spec's scale: width 200 at image scale 1 with spec scale 2
                    // gives 100.
                    float width = image.getSize().width * image.getScale() / imageSpec.scale;
                    float height = image.getSize().height * image.getScale() / imageSpec.scale;
                    size = new Size(width, height);
                }
            }
        }

        return size;
    }

    @Override
    public PapyrusImageRegistry getImageRegistry()
    {
        return mImageRegistry;
    }

    protected UIImage getImageWithContentsOfFile(String path)
    {
        // Images are decrypted whenever a key is set, with no bon exception.
        if (mCipherKey != null) {
            return PapyrusFileEncryptedData.getImageWithContentsOfFile(path, mCipherKey);
        }
        else {
            return UIImage.getImageWithContentsOfFile(path);
        }
    }

    protected String getImagePath()
    {
        return NSString.getStringByAppendingPathComponent(mBasePath, "Images");
    }
}
