package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;

/**
 * The picture of what is playing, stored under "Artwork" in the now-playing info.
 */
public class MPMediaItemArtwork {

    private final UIImage mImage;

    public MPMediaItemArtwork(UIImage image) {
        mImage = image;
    }

    public UIImage getImage() {
        return mImage;
    }

    /**
     * Null when there is no image or it is not a bitmap.
     */
    public Bitmap getBitmap() {
        return (mImage != null && mImage.isBitmapDrawable()) ? mImage.getBitmap() : null;
    }
}
