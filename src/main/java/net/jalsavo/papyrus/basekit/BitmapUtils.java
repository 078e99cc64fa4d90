package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Bitmap helpers. New bitmaps are taken from BitmapCache when a pooled one has the same size and
 * config; they are then cleared to transparent, as new ones are.
 */
public class BitmapUtils {

    /**
     * A mutable bitmap; a width or height below 1 counts as 1.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Bitmap bitmap = BitmapCache.takeBitmap(width, height, config);
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
            return bitmap;
        }
        return Bitmap.createBitmap(width, height, config);
    }

    public static Bitmap createBitmap(Size size, Bitmap.Config config) {
        return createBitmap((int) size.width, (int) size.height, config);
    }

    public static Bitmap createBitmap(Rect rect, Bitmap.Config config) {
        return createBitmap((int) rect.width, (int) rect.height, config);
    }

    /**
     * As large as the drawable's intrinsic size.
     */
    public static Bitmap createBitmap(Drawable drawable, Bitmap.Config config) {
        return createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
    }

    /**
     * As large as the view.
     */
    public static Bitmap createBitmap(View view, Bitmap.Config config) {
        return createBitmap(view.getWidth(), view.getHeight(), config);
    }

    /**
     * Reads only the header of the image. The stream is left open; 0x0 when it is no image.
     */
    public static Size decodeBitmapSize(InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        return new Size(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * A pooled bitmap large enough to decode an image of options.outWidth x options.outHeight in
     * options.inPreferredConfig into, or null.
     */
    public static Bitmap getReusableBitmap(BitmapFactory.Options options) {
        Bitmap.Config config = (options.inPreferredConfig != null) ? options.inPreferredConfig : Bitmap.Config.ARGB_8888;
        int byteCount = options.outWidth * options.outHeight * getBytesPerPixel(config);
        return (byteCount > 0) ? BitmapCache.takeBitmapWithByteCount(byteCount) : null;
    }

    /**
     * The pixels in a direct buffer in native byte order, positioned at 0.
     */
    public static ByteBuffer toByteBuffer(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }

    private static int getBytesPerPixel(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
            case ARGB_4444:
                return 2;
            case RGBA_F16:
                return 8;
            default:
                return 4;
        }
    }
}
