package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BitmapCache;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;

/**
 * Process-wide cache of decoded bitmaps keyed by name. Each bitmap also has a retain count and may
 * sit in a pool of bitmaps that were added but not yet shown. When a bitmap leaves the cache with
 * no retain count, it is handed to BitmapCache for reuse.
 */
public class PapyrusImageCache {

    private static PapyrusImageCache sSharedCache;
    private static DispatchOnce sSharedCacheOnce = new DispatchOnce();

    /**
     * Every caller gets sSharedCache, whose creation is wrapped in sSharedCacheOnce.
     */
    public static PapyrusImageCache getSharedCache() {
        sSharedCacheOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object argument) {
                sSharedCache = new PapyrusImageCache();
            }
        });

        return sSharedCache;
    }

    /**
     * Capacity and entry sizes are both in kilobytes. For example, with 256 MiB max memory the
     * capacity is 32768 units, and a 1024x1024 ARGB_8888 bitmap (4 MiB) costs 4096 units, so eight
     * fit.
     */
    private LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(getCacheSize()) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Integer division means a bitmap under 1024 bytes counts as zero and takes no
            // capacity.
            return value.getByteCount() / 1024;
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            if (isBitmapFree(oldValue)) {
                // Assume that old bitmap has been released in application's code.
                BitmapCache.cacheReusableBitmap(oldValue);
            }

            // A bitmap dropped before its first retainImage is removed from the pool so the pool
            // holds no stale entry.
            if (isScheduledBitmap(oldValue)) {
                discardScheduledBitmap(oldValue);
            }
        }
    };

    /**
     * Scale per key. Lookups fall back to 1.0 when a key has no entry.
     */
    private HashMap<String, Float> mImageScales = new HashMap<>();
    /**
     * Bitmaps added by setImageForKey whose first retainImage has not happened yet. Membership is
     * a linear scan.
     */
    private ArrayList<Bitmap> mReleasePool = new ArrayList<>();
    /**
     * Retain counts keyed by bitmap.hashCode(). A missing key means the bitmap is free for reuse.
     */
    private HashMap<Integer, Integer> mRefCounts = new HashMap<>();

    // PapyrusImageCache interface
    public void setImageForKey(String key, UIImage image) {
        Drawable drawable = image.getDrawable();
        // CAUTION
        // Only bitmap drawables are cached.
        // All other drawables are ignored.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // Counts and scheduling only apply to BitmapDrawable images. Any other drawable leaves
            // the cache untouched.
            mMemoryCache.put(key, bitmap);
            mImageScales.put(key, image.getScale());

            // Once the image added to the cache, it will be used anytime.
            retainBitmap(bitmap);

            // Since the image is not presented while it's loaded from the outside of cache,
            // the image should be scheduled to release until the first rendering.
            scheduleToReleaseBitmap(bitmap);
        }
    }

    /**
     * returns a UIImage instance associated with key.
     * @param key the key whose associated value is to be returned
     * @return the UIImage instance associated with key, or null if there is no cached image for key.
     */
    public UIImage getImageForKey(String key) {
        // LruCache.get also marks the entry as most recently used.
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            // Each call wraps the shared bitmap in a new drawable. Retain and release therefore
            // match on the bitmap, not on the UIImage instance.
            BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
            float scale = 1.0f;
            if (mImageScales.containsKey(key)) {
                scale = mImageScales.get(key);
            }
            return new UIImage(drawable, scale);
        }

        return null;
    }

    /**
     * clears the memory cache.
     */
    public void clear() {
        // evictAll runs entryRemoved while counts and pool are still filled, so retained bitmaps
        // are not handed to BitmapCache. The bookkeeping is cleared only afterwards.
        mMemoryCache.evictAll();
        mImageScales.clear();
        mRefCounts.clear();
        mReleasePool.clear();
    }

    /**
     * retains the bitmap in the given image
     * @param image the UIImage instance that contains a bitmap
     */
    public void retainImage(UIImage image) {
        // Counting example: setImageForKey leaves count 1 and the bitmap scheduled. The first
        // retainImage only unschedules it, so the count stays 1. A later releaseImage removes the
        // count, and the bitmap becomes free on its next eviction.
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if (isScheduledBitmap(bitmap)) {
                discardScheduledBitmap(bitmap);

            } else {
                retainBitmap(bitmap);
            }
        }
    }

    /**
     * releases the bitmap in the given image
     * @param image the UIImage instance that contains a bitmap
     */
    public void releaseImage(UIImage image) {
        Drawable drawable = image.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // The scheduled reference belongs to the cache, so this only logs and leaves the count
            // unchanged.
            if (isScheduledBitmap(bitmap)) {
                Log.w(PapyrusImageCache.class.getSimpleName(), "Scheduled bitmap is about to release!");
            } else {
                releaseBitmap(bitmap);
            }
        }
    }

    // Private methods

    private int getCacheSize() {
        // Bitmap cache is restricted to 1/8 of maximum size.
        return (int)(Runtime.getRuntime().maxMemory() / 8 / 1024);
    }

    private void scheduleToReleaseBitmap(Bitmap bitmap) {
        synchronized (mReleasePool) {
            mReleasePool.add(bitmap);
        }
    }

    private void discardScheduledBitmap(Bitmap bitmap) {
        synchronized (mReleasePool) {
            mReleasePool.remove(bitmap);
        }
    }

    private boolean isScheduledBitmap(Bitmap bitmap) {
        synchronized (mReleasePool) {
            if (mReleasePool.contains(bitmap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A first retain creates the count at 1.
     */
    private void retainBitmap(Bitmap bitmap) {
        synchronized (mRefCounts) {
            if (mRefCounts.containsKey(bitmap.hashCode())) {
                // Increase retain count
                int refCount = mRefCounts.get(bitmap.hashCode());
                mRefCounts.put(bitmap.hashCode(), refCount + 1);
            } else {
                mRefCounts.put(bitmap.hashCode(), 1);
            }
        }
    }

    /**
     * Releasing a bitmap with no count is ignored. Reaching zero removes the key, which is what
     * isBitmapFree checks.
     */
    private void releaseBitmap(Bitmap bitmap) {
        synchronized (mRefCounts) {
            if (mRefCounts.containsKey(bitmap.hashCode())) {
                int refCount = mRefCounts.get(bitmap.hashCode());
                if (refCount > 1) {
                    // Keep this bitmap with decreasing retain count
                    mRefCounts.put(bitmap.hashCode(), refCount - 1);

                } else {
                    // This bitmap is allowed to reuse
                    mRefCounts.remove(bitmap.hashCode());
                }
            }
        }
    }

    /**
     * Bitmaps that were never retained also count as free.
     */
    private boolean isBitmapFree(Bitmap bitmap) {
        synchronized (mRefCounts) {
            if (! mRefCounts.containsKey(bitmap.hashCode())) {
                return true;
            }
        }
        return false;
    }
}
