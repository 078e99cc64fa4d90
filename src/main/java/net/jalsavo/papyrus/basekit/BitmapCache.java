package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pool of bitmaps that left the image cache and whose memory may be used again, for decoding
 * into (BitmapFactory.Options.inBitmap) or for drawing. Bitmaps are held softly, so the pool never
 * keeps memory the system needs.
 */
public class BitmapCache {

    private static ArrayList<SoftReference<Bitmap>> sReusableBitmaps;

    /**
     * Creates the empty pool; BaseKit calls it at start. Until then nothing is pooled.
     */
    public static synchronized void initialize() {
        sReusableBitmaps = new ArrayList<SoftReference<Bitmap>>();
    }

    /**
     * Only mutable bitmaps that are not recycled can be reused; others are ignored.
     */
    public static synchronized void cacheReusableBitmap(Bitmap bitmap) {
        if (sReusableBitmaps != null && bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()) {
            sReusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
        }
    }

    /**
     * Takes out of the pool the first bitmap with at least byteCount bytes of memory, or null.
     * Cleared and recycled entries are dropped on the way.
     */
    public static synchronized Bitmap takeBitmapWithByteCount(int byteCount) {
        return take(0, 0, null, byteCount);
    }

    /**
     * Takes out of the pool a bitmap of exactly this size and config, or null.
     */
    public static synchronized Bitmap takeBitmap(int width, int height, Bitmap.Config config) {
        return take(width, height, config, 0);
    }

    private static Bitmap take(int width, int height, Bitmap.Config config, int byteCount) {
        if (sReusableBitmaps == null) {
            return null;
        }
        Iterator<SoftReference<Bitmap>> iterator = sReusableBitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next().get();
            if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
                iterator.remove();
                continue;
            }
            boolean fits = (config != null)
                    ? bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config
                    : bitmap.getAllocationByteCount() >= byteCount;
            if (fits) {
                iterator.remove();
                return bitmap;
            }
        }
        return null;
    }
}
