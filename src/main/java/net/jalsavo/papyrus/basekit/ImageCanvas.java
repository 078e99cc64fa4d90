/*
 * Canvas drawing into the bitmap passed to its constructor.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageCanvas extends Canvas {
    public ImageCanvas(Bitmap bitmap) {
        super(bitmap);
    }
}
