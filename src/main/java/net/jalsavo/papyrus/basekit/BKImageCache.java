/*
 * Declares a cache of BitmapDrawable objects keyed by URL string, with lookup, store and clear
 * operations.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.drawable.BitmapDrawable;

public class BKImageCache {
    public BitmapDrawable getDrawableForKey(String url) {
        return null;
    }

    public void setDrawableForKey(BitmapDrawable drawable, String url) {
    }

    public void clear() {
    }
}
