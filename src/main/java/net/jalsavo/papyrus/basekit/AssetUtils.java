/*
 * Loads images from the app's assets and reads their sizes, normalising each path through
 * java.net.URI first. Any exception, including a missing asset or a malformed path, yields null or
 * a zero size instead of propagating.
 */
package net.jalsavo.papyrus.basekit;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URI;

import net.jalsavo.papyrus.sbml.Size;

public class AssetUtils {
    
    public static UIImage getImageWithContentsOfFile(String path) {
        
        try {
            AssetManager assetManager = BaseKit.getAssetManager();
            String assetPath = new URI(path).normalize().getPath();
            InputStream stream = assetManager.open(assetPath);
            
            if (stream != null) {
                // The asset is opened a second time so that measuring the size does not consume
                // the stream the image is then loaded from.
                Size size = BitmapUtils.decodeBitmapSize(assetManager.open(assetPath));
                Drawable drawable = ImageUtils.loadImage(stream, size, ImageUtils.hasAlphaInImageNamed(path));
                if (drawable != null) {
                    return new UIImage(drawable, 1);
                }
            }
        } catch (Exception e) {
        }
        
        return null;
    }
    
    public static Size decodeImageSizeForPath(String path, float scale) {
        
        try  {
            AssetManager assetManager = BaseKit.getAssetManager();
            String assetPath = new URI(path).normalize().getPath();
            InputStream stream = assetManager.open(assetPath);

            if (stream != null) {
                Size size = BitmapUtils.decodeBitmapSize(stream);
                // The pixel size is scaled by density over scale. For example, a 100x50 image at
                // density 2 gives 100x50 with scale 2 and 200x100 with scale 1.
                float width = size.width * (DisplayUtils.getDensity() / scale);
                float height = size.height * (DisplayUtils.getDensity() / scale);
                return new Size(width, height);
            }
        } catch (Exception e) {
        }
        
        return new Size(0, 0);
    }
}
