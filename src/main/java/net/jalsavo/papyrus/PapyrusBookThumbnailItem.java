/*
 * Plain holder pairing a page index with its title and thumbnail image.
 */
package net.jalsavo.papyrus;

import android.graphics.drawable.BitmapDrawable;

public class PapyrusBookThumbnailItem {
    public int mPageIndex;
    public String mTitle;
    public BitmapDrawable mThumbnail;
}
