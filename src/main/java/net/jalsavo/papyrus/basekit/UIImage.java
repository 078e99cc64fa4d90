/*
 * Wraps an Android Drawable with a scale factor, so that getSize can turn the drawable's intrinsic
 * pixels into a size relative to the current display density. Static factories load images from
 * files, resources, base64 data URLs, raw PNG or JPEG bytes, solid colors, views and screenshots,
 * and hand decoding and encoding to ImageUtils and BitmapUtils. Transform methods return a new
 * UIImage that keeps the source scale, or null when ImageUtils gives no drawable. Suffix sorts a
 * display into single-character codes for short-side size, nearest aspect ratio and density
 * bucket, and stores the orientation and page-side count the caller supplies.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class UIImage {

    /**
     * Each code only has meaning inside its own field, because letters are reused across
     * categories: 'u' means universal size, universal ratio, universal orientation and ultra-high
     * density, and 'p' means both tablet and portrait.
     */
    public static class Suffix {
        public static final char DISPLAY_DENSITY_UNDEFINED = 0;

        public static final char SCREEN_SIZE_PHONE = 'f'; // 단축이 4.7인치 이하
        public static final char SCREEN_SIZE_TABLET = 'p'; // 단축이 4.7인치 초과
        public static final char SCREEN_SIZE_UNIVERSAL = 'u';

        public static final char ASPECT_RATIO_16_9 = 'h';
        public static final char ASPECT_RATIO_5_3 = 'w';
        public static final char ASPECT_RATIO_3_2 = 'v';
        public static final char ASPECT_RATIO_4_3 = 'x';
        public static final char ASPECT_RATIO_UNIVERSAL = 'u';

        public static final char ORIENTATION_PORTRAIT = 'p';
        public static final char ORIENTATION_LANDSCAPE = 'l';
        public static final char ORIENTATION_UNIVERSAL = 'u';

        public static final char PAGE_SIDE_COUNT_1 = '1';
        public static final char PAGE_SIDE_COUNT_2 = '2';
        public static final char PAGE_SIDE_COUNT_UNIVERSAL = '0';

        public static final char DISPLAY_DENSITY_LDPI = 'l';
        public static final char DISPLAY_DENSITY_MDPI = 'm';
        public static final char DISPLAY_DENSITY_HDPI = 'h';
        public static final char DISPLAY_DENSITY_XHDPI = 'x';
        public static final char DISPLAY_DENSITY_UHDPI = 'u';

        public final char screenSize;
        public final char aspectRatio;
        public final char orientation;
        public final char displayDensity;
        public final char pageSideCount;

        /**
         * Defaults to portrait orientation and a single page side.
         */
        public Suffix(DisplayMetrics metrics) {
            this(metrics, ORIENTATION_PORTRAIT, PAGE_SIDE_COUNT_1);
        }

        public Suffix(DisplayMetrics metrics, char orientation, char pageSideCount) {
            this.screenSize = calcScreenSizeChar(metrics);
            this.aspectRatio = calcAspectRatioChar(metrics);
            this.orientation = orientation;
            this.pageSideCount = pageSideCount;
            // Buckets densityDpi by inclusive upper bounds: 120 or less is ldpi, up to 160 is
            // mdpi, up to 240 is hdpi, up to 320 is xhdpi, and anything above is uhdpi, so 480 dpi
            // gives 'u'.
            if (metrics.densityDpi <= 120)
                this.displayDensity = DISPLAY_DENSITY_LDPI;
            else if (metrics.densityDpi <= 160)
                this.displayDensity = DISPLAY_DENSITY_MDPI;
            else if (metrics.densityDpi <= 240)
                this.displayDensity = DISPLAY_DENSITY_HDPI;
            else if (metrics.densityDpi <= 320)
                this.displayDensity = DISPLAY_DENSITY_XHDPI;
            else
                this.displayDensity = DISPLAY_DENSITY_UHDPI;
        }

        /**
         * Converts each side to inches using that axis's own dpi and tests only the shorter side
         * against 4.7. For example, 1080 px at 420 xdpi is about 2.57 inches, which gives the
         * phone code.
         */
        public static char calcScreenSizeChar(DisplayMetrics metrics) {
            double inchWidth = metrics.widthPixels / metrics.xdpi;
            double inchHeight = metrics.heightPixels / metrics.ydpi;
            double inch = Math.min(inchWidth, inchHeight);
            return inch > 4.7 ? SCREEN_SIZE_TABLET : SCREEN_SIZE_PHONE;
        }

        /**
         * Always divides the shorter side by the longer one, so the result does not depend on
         * orientation and is at most 1; 1920x1080 gives 0.5625.
         */
        public static double calcAspectRatio(DisplayMetrics metrics) {
            double width = metrics.widthPixels;
            double height = metrics.heightPixels;
            if (width > height) {
                width = metrics.heightPixels;
                height = metrics.widthPixels;
            }
            return width / height;
        }

        // Picks the aspect ratio nearest to the screen's short/long side ratio.
        public static char calcAspectRatioChar(DisplayMetrics metrics) {
            // These two arrays are parallel: the character at index i names the short-to-long
            // ratio at the same index of aspectRatios.
            char[] aspectChars = new char[] { ASPECT_RATIO_16_9, ASPECT_RATIO_5_3, ASPECT_RATIO_3_2, ASPECT_RATIO_4_3 };
            double[] aspectRatios = new double[] { 9./16., 3./5., 2./3., 3./4. };

            double curAspect = calcAspectRatio(metrics);
            double nearestLengthRatio = Double.MAX_VALUE;
            char nearestChar = 0;

            for (int i = 0; i < aspectChars.length; i++) {
                double lengthRatio = Math.abs(curAspect - aspectRatios[i]);
                // Strict greater-than keeps the earlier entry on a tie, and an exact match ends
                // the loop early. For 1280x800 (0.625), the distances are 0.0625, 0.025, 0.0417
                // and 0.125, so 'w' wins.
                if (nearestLengthRatio > lengthRatio) {
                    nearestLengthRatio = lengthRatio;
                    nearestChar = aspectChars[i];
                    if (nearestLengthRatio == 0)
                        break;
                }
            }
            return nearestChar;
        }

        /**
         * Takes the codes as given, except for density. Only undefined, mdpi, hdpi, xhdpi and
         * uhdpi are kept; any other character, 'l' included, is stored as
         * DISPLAY_DENSITY_UNDEFINED.
         */
        public Suffix(char screenSize, char aspectRatio, char orientation, char pageSideCount, char displayDensity) {
            this.screenSize = screenSize;
            this.aspectRatio = aspectRatio;
            this.orientation = orientation;
            this.pageSideCount = pageSideCount;
            if (displayDensity == DISPLAY_DENSITY_UNDEFINED
                    || displayDensity == DISPLAY_DENSITY_MDPI
                    || displayDensity == DISPLAY_DENSITY_HDPI
                    || displayDensity == DISPLAY_DENSITY_XHDPI
                    || displayDensity == DISPLAY_DENSITY_UHDPI
                    )
                this.displayDensity = displayDensity;
            else
                this.displayDensity = DISPLAY_DENSITY_UNDEFINED;
        }
    }

    ///// constructors

    private Drawable mDrawable;
    /**
     * The density that the drawable's pixels were made for. It is 1 for file and data images, and
     * the current display density for resources, colors, views and screenshots.
     */
    private float mScale;

    /**
     * A null drawable is allowed: getSize then reports 0x0 and the bitmap accessors return null.
     */
    public UIImage(Drawable drawable, float scale) {
        mDrawable = drawable;
        mScale = scale;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public float getScale() {
        return mScale;
    }

    public Size getSize() {
        // Multiplies intrinsic size by current density divided by mScale, then rounds half up by
        // adding 0.5 before truncating. A 100 px file image (scale 1) on a density-2.0 display
        // reports 200, while a resource image whose scale equals the density reports its intrinsic
        // size.
        float width = mDrawable != null ? (int)((float)mDrawable.getIntrinsicWidth() * (DisplayUtils.getDensity() / mScale) + 0.5) : 0f;
        float height = mDrawable != null ? (int)((float)mDrawable.getIntrinsicHeight() * (DisplayUtils.getDensity() / mScale) + 0.5) : 0f;
        return new Size(width, height);
    }

    public boolean isBitmapDrawable() {
        return mDrawable instanceof BitmapDrawable;
    }

    /**
     * Resizes the drawable to getSize, which bakes in the density ratio, and gives the result the
     * same mScale.
     */
    public UIImage getScaledImage() {
        Drawable drawable = ImageUtils.getScaledImage(mDrawable, getSize());
        return drawable != null ? new UIImage(drawable, mScale) : null;
    }

    /**
     * Each transform below follows the same pattern: it passes the drawable to ImageUtils, returns
     * null if no drawable comes back, and otherwise copies mScale onto the new image.
     */
    public UIImage getCroppedImage(Rect rect) {
        Drawable drawable = ImageUtils.getCroppedImage(mDrawable, rect);
        return drawable != null ? new UIImage(drawable, mScale) : null;
    }

    public UIImage getBlendedImage(int color, PorterDuff.Mode mode) {
        Drawable drawable = ImageUtils.getBlendedImage(mDrawable, color, mode);
        return drawable != null ? new UIImage(drawable, mScale) : null;
    }

    /**
     * other must be non-null, since its drawable is read directly.
     */
    public UIImage getBlendedImage(UIImage other) {
        Drawable drawable = ImageUtils.getBlendedImage(mDrawable, other.getDrawable());
        return drawable != null ? new UIImage(drawable, mScale) : null;
    }

    public UIImage getResizedImageWithSize(Size size, boolean isWindowedMode) {
        Drawable drawable = ImageUtils.getScaledImage(mDrawable, size);
        return drawable != null ? new UIImage(drawable, mScale) : null;
    }

    public UIImage getRotatedImage(float angle) {
        Drawable drawable = ImageUtils.getRotatedImage(mDrawable, angle);
        return drawable != null ? new UIImage(drawable, mScale) : null;
    }

    public UIImage getStretchedImage() {
        Drawable drawable = ImageUtils.getStretchedImage(mDrawable);
        return drawable != null ? new UIImage(drawable, mScale) : null;
    }

    public UIImage getHalfImageWithGravity(BKGeometry.BKGravity gravity) {
        return this;
    }

    /**
     * Returns null whenever the drawable is not a BitmapDrawable, including when it is null.
     */
    public Bitmap getBitmap() {
        return mDrawable instanceof BitmapDrawable ? ((BitmapDrawable)mDrawable).getBitmap() : null;
    }

    public ByteBuffer getBitmapBytes() {
        return mDrawable instanceof BitmapDrawable ? BitmapUtils.toByteBuffer(((BitmapDrawable)mDrawable).getBitmap()) : null;
    }

    /**
     * Opens the file twice. decodeBitmapSizeForPath reads the dimensions through its own stream,
     * and that size is then passed as maxSize when this stream is decoded. Any exception, such as
     * a missing file, ends in null.
     */
    public static UIImage getImageWithContentsOfFile(String imageFilePath) {
        try (InputStream istream = new FileInputStream(imageFilePath)) {
            Size maxSize = decodeBitmapSizeForPath(imageFilePath);
            Drawable drawable = ImageUtils.loadImage(istream, maxSize, ImageUtils.hasAlphaInImageNamed(imageFilePath));
            istream.close();
            if (drawable != null)
                return new UIImage(drawable, 1.f);
        }
        catch (Exception e)
        {}
        return null;
    }

    /**
     * Resource images are stamped with the current density, so getSize returns their intrinsic
     * size unchanged.
     */
    public static UIImage getResourceImageNamed(String imageName) {
        Drawable drawable = ImageUtils.getResourceImageNamed(imageName);
        return drawable != null ? new UIImage(drawable, DisplayUtils.getDensity()) : null;
    }
    
    public static UIImage getResourceImageNamed(int imageResId) {
        Drawable drawable = ImageUtils.getResourceImageNamed(imageResId);
        return drawable != null ? new UIImage(drawable, DisplayUtils.getDensity()) : null;
    }

    /**
     * Any failure gives 0x0 instead of an exception, so callers only see an empty size.
     */
    private static Size decodeBitmapSizeForPath(String imageFilePath) {
        try (InputStream istream = new FileInputStream(imageFilePath)) {
            Size size = BitmapUtils.decodeBitmapSize(istream);
            istream.close();
            return size;
        } catch (Exception e) {
            return new Size(0, 0);
        }
    }

    /**
     * Applies the same density-over-scale conversion as getSize but without rounding. A 300x200
     * file at imageScale 2 on a density-3 display gives 450x300.
     */
    public static Size decodeImageSizeForPath(String imageFilePath, float imageScale) {
        Size size = decodeBitmapSizeForPath(imageFilePath);
        float width = size.width * (DisplayUtils.getDensity() / imageScale);
        float height = size.height * (DisplayUtils.getDensity() / imageScale);
        return new Size(width, height);
    }

    public static byte[] getImageJPEGRepresentation(UIImage image, float compressionQuality) {
        // image must be non-null; compressionQuality goes to ImageUtils unchanged.
        return ImageUtils.getImageRepresentation(image.getDrawable(), Bitmap.CompressFormat.JPEG, compressionQuality);
    }

    public static byte[] getImagePNGRepresentation(UIImage image) {
        return ImageUtils.getImageRepresentation(image.getDrawable(), Bitmap.CompressFormat.PNG, 1.f);
    }

    public static UIImage getImageWithDataURL(String dataURL) {
        // find() may match anywhere in the string. Group 1 is the subtype after "image/" and group
        // 2 is everything after ";base64,", so "data:image/png;base64,..." selects png. If there
        // is no match or the data fails to decode, the result is null.
        Pattern pattern = Pattern.compile("data:image/([^;]+);base64,(.+)");
        Matcher matcher = pattern.matcher(dataURL);
        if (matcher.find()) {
            String base64 = matcher.group(2);
            byte[] data = NSData.getDataFromBase64String(base64);
            if (data != null)
                return getImageWithPresentation(data, matcher.group(1));
        }
        return null;
    }

    public static UIImage getImageWithPresentation(byte[] bytes, String presentation) {
        // Only the subtype "png", in any letter case, selects PNG decoding. Every other subtype,
        // for example "jpeg" or "gif", goes through the JPEG path. presentation must be non-null.
        if (presentation.toLowerCase().equals("png")) {
            Drawable drawable = createImageWithPNGRepresentation(bytes);
            if (drawable != null)
                return new UIImage(drawable, 1.f);
        }
        else { // JPEG
            Drawable drawable = createImageWithJPEGRepresentation(bytes);
            if (drawable != null)
                return new UIImage(drawable, 1.f);
        }
        return null;
    }

    private static Drawable createImageWithJPEGRepresentation(byte[] bytes) {
        return ImageUtils.createImageWithRepresentation(bytes, Bitmap.CompressFormat.JPEG);
    }

    private static Drawable createImageWithPNGRepresentation(byte[] bytes) {
        return ImageUtils.createImageWithRepresentation(bytes, Bitmap.CompressFormat.PNG);
    }

    /**
     * Generated images take the current density as their scale, the same as resource images.
     */
    public static UIImage getImageWithColor(int color, Size size) {
        Drawable drawable = ImageUtils.getImageWithColor(color, size);
        return drawable != null ? new UIImage(drawable, DisplayUtils.getDensity()) : null;
    }

    public static UIImage getImageWithView(View view) {
        Drawable drawable = ImageUtils.getImageWithView(view);
        return drawable != null ? new UIImage(drawable, DisplayUtils.getDensity()) : null;
    }

    /**
     * Returns ImageUtils' result directly. The callback casts its argument to Drawable, then hands
     * the handler either a density-scaled UIImage or null.
     */
    public static boolean captureScreenshotForView(View view, RunBlock handler) {
        return ImageUtils.captureScreenshotForView(view, new RunBlock() {
            @Override
            public void run(Object arg1) {
                Drawable drawable = (Drawable)arg1;
                if (drawable != null)
                    handler.run(new UIImage(drawable, DisplayUtils.getDensity()));
                else
                    handler.run(null);
            }
        });
    }

    public static void drawInRect(UIImage image, Canvas canvas, Rect frame) {
        // Draws with SCALE content mode and passes the image's stored scale along with the
        // drawable.
        ImageUtils.drawInRect(image.getDrawable(), image.getScale(), canvas, frame, UIView.UIViewContentMode.SCALE, false);
    }

    public static void writeToFile(UIImage image, String filePath) {
        // Compares the extension in any letter case. Only "png" writes PNG; every other extension,
        // including an empty one, writes JPEG.
        String ext = NSString.getPathExtension(filePath).toLowerCase();
        Drawable drawable = image.getDrawable();
        if (ext.equals("png"))
            ImageUtils.writeImageToFile(drawable, filePath, Bitmap.CompressFormat.PNG);
        else
            ImageUtils.writeImageToFile(drawable, filePath, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Replaces null with an empty image (null drawable, scale 1), so callers can call methods on
     * the result; it reports a 0x0 size and a null bitmap.
     */
    public static UIImage safeImage(UIImage image) {
        return image != null ? image : new UIImage(null, 1.f);
    }

}
