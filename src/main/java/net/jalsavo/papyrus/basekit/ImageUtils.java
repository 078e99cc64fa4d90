/*
 * Builds, transforms and encodes Drawables. Most producers create a fresh ARGB_8888 bitmap through
 * BitmapUtils, draw the input onto it with a Canvas, and wrap the result in a BitmapDrawable tied
 * to BaseKit's resources. Decoding goes from streams or byte arrays through BitmapFactory, and
 * encoding goes back through Bitmap.compress. drawInRect and getBoundingSize share getImageSize
 * and getScaledSize, so the size reported for a content mode matches the size drawn. Screenshots
 * are asynchronous and report back through a RunBlock.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jalsavo.papyrus.sbml.Size;

public class ImageUtils {
    public static Drawable getResourceImageNamed(String resourceName) {
        // resourceName: 확장자가 없는 파일이름
        Context context = BaseKit.getApplication();
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(resourceName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when the package has no drawable of that name, so a missing name
        // yields null instead of reaching getDrawable.
        if (resourceId > 0) {
            return resources.getDrawable(resourceId);
        }
        return null;
    }

    public static Drawable getResourceImageNamed(int resourceId) {
        return BaseKit.getApplication().getResources().getDrawable(resourceId);
    }

    /**
     * data is read row by row with a stride equal to the width, so it must hold at least
     * width*height ARGB ints; fractional sizes are truncated.
     */
    public static Drawable getImageWithData(int[] data, Size size, Bitmap.Config config) {
        Bitmap bitmap = BitmapUtils.createBitmap((int)size.width, (int)size.height, config);
        bitmap.setPixels(data,
            0,
            (int)size.width,
            0,
            0,
            (int)size.width,
            (int)size.height);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    public static Drawable getImageWithColor(int backgroundColor, Size imageSize) {
        Bitmap image = BitmapUtils.createBitmap(imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // drawColor covers the whole bitmap, giving a solid image of imageSize.
        canvas.drawColor(backgroundColor);
        return new BitmapDrawable(BaseKit.getResources(), image);
    }

    public static Drawable getImageWithView(View view) {
        Bitmap image = BitmapUtils.createBitmap(view, Bitmap.Config.ARGB_8888);
        ImageCanvas canvas = new ImageCanvas(image);
        // 먼저, 배경을 drawing 한다.
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }
        // 뷰를 배치하고, 이 뷰 위에 그린다.
        view.layout(0, 0,
                (int) UIView.getFrame(view).width,
                (int) UIView.getFrame(view).height);
        // The layout call before this places the view at (0,0) with its frame size, so it draws at
        // the bitmap's origin; it also replaces the view's current layout position.
        view.draw(canvas);
        // 그림을 생성하고 반환한다.
        return new BitmapDrawable(BaseKit.getResources(), image);
    }

    public static Drawable getStretchedImage(Drawable image) {
        if (image instanceof BitmapDrawable) {
            BitmapDrawable bitmapImage = (BitmapDrawable)image;
            // Integer division picks the middle pixel as the only stretchable row and column, e.g.
            // a 5x5 bitmap gives top = left = 2 and divs 2..3. Other Drawable types are returned
            // unchanged.
            int top = (int)Math.floor((bitmapImage.getIntrinsicHeight() - 1) / 2);
            int left = (int)Math.floor((bitmapImage.getIntrinsicWidth() - 1) / 2);
            Resources resources = BaseKit.getResources();
            Bitmap bitmap = bitmapImage.getBitmap();
            byte[] chunk = getNinePatchChunk(top, left, top + 1, left + 1);
            Rect padding = new Rect();
            // The empty padding Rect gives the nine-patch no content padding.
            NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(resources, bitmap, chunk, padding, null);
            return ninePatchDrawable;
        }
        else {
            return image;
        }
    }

    public static Drawable getScaledImage(Drawable image, Size size) {
        Bitmap scaledImage = BitmapUtils.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledImage);
        // setBounds changes the caller's drawable. Drawing it into the bounds of the new bitmap
        // stretches it to size without keeping the aspect ratio.
        image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        image.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), scaledImage);
    }

    public static Drawable getRoundedImage(Drawable image, float cornerRadius) {
        Bitmap roundedImage = BitmapUtils.createBitmap(image, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedImage);
        // The rounded clip is built from the intrinsic size while the image is drawn at the canvas
        // size, so the corners line up when the bitmap matches the intrinsic size.
        RectF rect = new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        Path clippingPath = new Path();
        clippingPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clippingPath);
        image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        image.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), roundedImage);
    }

    public static Drawable getCroppedImage(Drawable image, net.jalsavo.papyrus.sbml.Rect rect) {
        Bitmap croppedImage = BitmapUtils.createBitmap(rect, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(BaseKit.getResources(), croppedImage);
    }

    public static Drawable getBlendedImage(Drawable image, int color, PorterDuff.Mode mode) {
        Bitmap blendedImage = BitmapUtils.createBitmap(image, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blendedImage);
        image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        image.draw(canvas);
        // drawColor with a PorterDuff mode blends the color over every pixel already drawn, e.g.
        // SRC_ATOP tints only where the image is opaque.
        canvas.drawColor(color, mode);
        return new BitmapDrawable(BaseKit.getResources(), blendedImage);
    }

    public static Drawable getBlendedImage(Drawable image1, Drawable image2) {
        Bitmap blendedImage = BitmapUtils.createBitmap(image1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blendedImage);
        image1.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        image1.draw(canvas);
        // image2 is stretched to the same bounds and drawn over image1, so image1 shows through
        // image2's transparent areas.
        image2.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        image2.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), blendedImage);
    }

    public static Drawable getRotatedImage(Drawable image, float degrees) {
        Bitmap rotatedImage = BitmapUtils.createBitmap(image, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotatedImage);
        // Rotation pivots on the top-left corner and the output keeps the input bitmap's size, so
        // any content turned outside it is cut off.
        canvas.rotate(degrees);
        image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        image.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), rotatedImage);
    }

    public static boolean captureScreenshotForView(View view, RunBlock handler) {
        // The cast sits outside the try, so a view whose context is not an Activity throws
        // ClassCastException instead of returning false.
        Window window = ((Activity)view.getContext()).getWindow();
        Bitmap bitmap = BitmapUtils.createBitmap(view, Bitmap.Config.ARGB_8888);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // PixelCopy는 Android 8.0 (API 26)부터 지원됨
            try {
                // A true result only means the copy was requested. The handler later gets the
                // Drawable, or null, on BaseKit's thread handler. Below API 26 the handler is
                // never called and false is returned.
                PixelCopy.request(window, ViewUtils.getRectInWindow(view), bitmap,
                        new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int i) {
                        if (i == PixelCopy.SUCCESS) {
                            Drawable image = new BitmapDrawable(BaseKit.getResources(), bitmap);
                            handler.run(image);
                        }
                        else {
                            handler.run(/*error=*/null);
                        }
                    }
                },
                BaseKit.getThreadHandler());
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static Drawable loadImage(InputStream inputStream, Size size, boolean hasAlpha) {
        // size에 해당하는 image를 local 로부터 load 한다.
        //
        // hasAlpha가 true 면, ARGB_8888로 로드한다.
        // hasAlpha가 false 면, RGB_565로 로드한다.
        //
        // size가 null 이면, 원래 사이즈대로 로드한다.
        //
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = (hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        // inScaled false keeps the decoded pixels at the stream's size instead of scaling them by
        // resource density.
        options.inScaled = false;
        // 재사용 가능한 bitmap을 사용하도록 설정한다.
        if (size != null) {
            // The expected dimensions go into outWidth/outHeight, which decoding later overwrites,
            // so getReusableBitmap can choose an inBitmap. inSampleSize 1 decodes at full
            // resolution.
            options.outWidth = (int)size.width;
            options.outHeight = (int)size.height;
            options.inSampleSize = 1;
            options.inBitmap = BitmapUtils.getReusableBitmap(options);
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        // decodeStream returns null for data it cannot decode, and that becomes a null Drawable.
        return ((bitmap != null) ? new BitmapDrawable(BaseKit.getResources(), bitmap) : null);
    }

    public static Drawable convertImage(byte[] src, int format, Size size, Bitmap.Config config) {
        // Only the YUV_420_888 to ARGB_8888 pair is converted; any other format or config returns
        // null. src must hold the luma plane plus the chroma rows that ImageConv reads.
        if (format == ImageFormat.YUV_420_888 && config == Bitmap.Config.ARGB_8888) {
            int[] data = new int[(int)size.width * (int)size.height];
            ImageConv.Yuv420ToRgb8888(src, data, (int)size.width, (int)size.height);
            return ImageUtils.getImageWithData(data, size, config);
        }
        else {
            return null;
        }
    }

    public static Drawable createImageWithRepresentation(byte[] data, Bitmap.CompressFormat format) {
        // data: image format 포맷으로 있는 byte 배열.
        // format: image를 표현할 때 사용되는 format.
        //
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            // The bytes are read twice through separate streams, once to learn the size and once
            // to decode. PNG selects ARGB_8888 and other formats RGB_565; any exception gives
            // null.
            return loadImage(inputStream,
                    BitmapUtils.decodeBitmapSize(new ByteArrayInputStream(data)),
                    hasAlphaInImageFormat(format));
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static byte[] getImageRepresentation(Drawable image, Bitmap.CompressFormat format, float quality) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
            // quality runs 0..1 and is scaled to compress's 0..100, e.g. 0.8 gives 80. A
            // non-BitmapDrawable fails the cast and yields null.
            bitmap.compress(format, (int)(100 * quality), outputStream);
            outputStream.close();
            return outputStream.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static boolean writeImageToFile(Drawable image, String path, Bitmap.CompressFormat format) {
        // The image is always written at quality 100. Try-with-resources closes the stream even
        // when compress fails, and any failure returns false.
        try (OutputStream outputStream = new FileOutputStream(path)) {
            Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
            bitmap.compress(format, 100, outputStream);
            outputStream.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static Size getImageSize(Drawable image, float scale) {
        // Intrinsic pixels become points as size*(density/scale), rounded half up: 300 px at
        // density 3.0 and scale 2 gives 450. A null image gives 0x0.
        float width = ((image != null) ? (int)(image.getIntrinsicWidth() * ( DisplayUtils.getDensity() / scale) + 0.5) : 0);
        float height = ((image != null) ? (int)(image.getIntrinsicHeight() * ( DisplayUtils.getDensity() / scale) + 0.5) : 0);
        return new Size(width, height);
    }

    public static boolean hasAlphaInImageNamed(String imageName) {
        String extension = NSString.getPathExtension(imageName).toLowerCase();
        // Only a png extension, in any letter case, counts as having alpha.
        if (NSArray.getArrayWithObjects(new String[]{"png"}).contains(extension)) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean hasAlphaInImageFormat(Bitmap.CompressFormat format) {
        // Only PNG reports alpha, so JPEG and WEBP data load as RGB_565 in
        // createImageWithRepresentation.
        return format == Bitmap.CompressFormat.PNG ? true : false;
    }

    public static void drawInRect(Drawable image,
                                  float scale,
                                  Canvas canvas,
                                  net.jalsavo.papyrus.sbml.Rect rect,
                                  UIView.UIViewContentMode contentMode,
                                  boolean clipBounds) {
        // scale: Image를 그릴 때 적용할 scale 값 (2x, 3x 중)
        //
        Size imageSize = getImageSize(image, scale);
        // clipBounds is passed on as keepSmallImage. When it is true, an image that fits inside
        // rect keeps its own size in the FIT, FILL and SCALE modes.
        Size contentSize = getScaledSize(rect.size(), imageSize, contentMode, clipBounds);
        //
        // 이미지를 그리자. (sx, sy) 및 (dx, dy)를 구하자.
        //
        float sx = contentSize.width / rect.width;
        // sx and sy map rect onto contentSize, and dx and dy center it. For rect 200x100 at
        // (10,20), FIT, and image 100x100, the content is 100x100, sx 0.5, sy 1, dx 50 and dy 0.
        // The bounds 0..200 x 0..100 are then drawn as 100x100 at (60,20).
        float sy = contentSize.height / rect.height;
        float dx = (rect.width - contentSize.width) / 2;
        float dy = (rect.height - contentSize.height) / 2;
        //
        if (contentMode == UIView.UIViewContentMode.CENTER) {
            // CENTER 모드는 scale을 적용하지 않는다.
            float left = rect.x;
            // CENTER draws at natural size: image 50x40 in rect 200x100 at (10,20) gets dx 75 and
            // dy 30 and ends at (85,50)-(135,90). dx or dy turns negative when the image is larger
            // than rect.
            float top = rect.y;
            float right = rect.x + contentSize.width;
            float bottom = rect.y + contentSize.height;
            canvas.save();
            canvas.translate(dx, dy);
            image.setBounds((int)left, (int)top, (int)right, (int)bottom);
        }
        else {
            float left = 0;
            float top = 0;
            float right = rect.width;
            float bottom = rect.height;
            canvas.save();
            canvas.translate(rect.x + dx, rect.y + dy);
            canvas.scale(sx, sy);
            image.setBounds((int)left, (int)top, (int)right, (int)bottom);
        }
        image.draw(canvas);
        // save and restore keep the translate and scale from leaking into the caller's canvas, but
        // the image's bounds stay changed.
        canvas.restore();
    }

    public static Size getBoundingSize(Drawable image,
                                       float scale,
                                       net.jalsavo.papyrus.sbml.Rect rect,
                                       UIView.UIViewContentMode contentMode,
                                       boolean clipBounds) {
        // Runs the same sizing as drawInRect, so the result is the area drawInRect would cover,
        // without drawing anything.
        Size imageSize = getImageSize(image, scale);
        Size boundingSize = getScaledSize(rect.size(), imageSize, contentMode, clipBounds);
        //
        return boundingSize;
    }

    private static Size getScaledSize(Size viewSize, Size imageSize, UIView.UIViewContentMode contentMode,
                                      boolean keepSmallImage) {
        Size imageSizeScaled;
        if (contentMode == UIView.UIViewContentMode.FIT) {
            imageSizeScaled = getSizeAspectFit(viewSize, imageSize, keepSmallImage);
        }
        else if (contentMode == UIView.UIViewContentMode.FILL) {
            imageSizeScaled = getSizeAspectFill(viewSize, imageSize, keepSmallImage);
        }
        else if (contentMode == UIView.UIViewContentMode.SCALE) {
            imageSizeScaled = getSizeScale(viewSize, imageSize, keepSmallImage);
        }
        else if (contentMode == UIView.UIViewContentMode.CENTER) {
            imageSizeScaled = getSizeCenter(viewSize, imageSize, keepSmallImage);
        }
        else {
            // Any other mode uses rect's size, stretching the image to fill it.
            imageSizeScaled = viewSize;
        }
        return imageSizeScaled;
    }

    private static Size getSizeAspectFit(Size viewSize, Size imageSize, boolean keepSmallImage) {
        float width = 0;
        float height = 0;
        if (keepSmallImage && !(imageSize.width > viewSize.width) && !(imageSize.height > viewSize.height)) {
            // viewSize를 넘지 않는 imageSize
            // - 그대로 사용
            width = imageSize.width;
            height = imageSize.height;
        }
        else {
            // imageSize를 비율을 유지하며 viewSize 안에 들어가도록 축소 및 확대한다.
            float ratio = imageSize.width / imageSize.height;
            // Height is fitted first and width shrunk if it overflows. View 200x100 and image
            // 400x100 give ratio 4 and width 400 > 200, so the result is 200x50.
            height = viewSize.height;
            width = height * ratio;
            if (width > viewSize.width) {
                width = viewSize.width;
                height = width / ratio;
            }
        }
        return new Size(width, height);
    }

    private static Size getSizeAspectFill(Size viewSize, Size imageSize, boolean keepSmallImage) {
        float width = 0;
        float height = 0;
        if (keepSmallImage && !(imageSize.width > viewSize.width) && !(imageSize.height > viewSize.height)) {
            // viewSize를 넘지 않는 imageSize
            // - 그대로 사용
            width = imageSize.width;
            height = imageSize.height;
        }
        else {
            // imageSize를 비율을 유지하며 viewSize를 꽉 채우도록 축소 및 확대한다.
            float ratio = imageSize.width / imageSize.height;
            // Height is fitted first and width grown if it is too narrow. View 200x100 and image
            // 100x100 give 200x200, larger than the view, and drawInRect centers it with dy -50.
            height = viewSize.height;
            width = height * ratio;
            if (width < viewSize.width) {
                width = viewSize.width;
                height = width / ratio;
            }
        }
        return new Size(width, height);
    }

    private static Size getSizeScale(Size viewSize, Size imageSize, boolean keepSmallImage) {
        float width = 0;
        float height = 0;
        if (keepSmallImage && !(imageSize.width > viewSize.width) && !(imageSize.height > viewSize.height)) {
            // viewSize를 넘지 않는 imageSize
            // - 그대로 사용
            width = imageSize.width;
            height = imageSize.height;
        }
        else {
            // Without a kept small image the view size is used as is, so the aspect ratio is not
            // kept.
            width = viewSize.width;
            height = viewSize.height;
        }
        return new Size(width, height);
    }

    private static Size getSizeCenter(Size viewSize, Size imageSize, boolean keepSmallImage) {
        // keepSmallImage has no effect here; the image's own size is always returned.
        float width = imageSize.width;
        float height = imageSize.height;
        return new Size(width, height);
    }

    private static byte[] getNinePatchChunk(int top, int left, int bottom, int right) {
        // 84 bytes are exactly 4 header bytes, 7 ints, 4 div ints and 9 color ints, so the filled
        // array is returned whole.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());

        buffer.put((byte)0x11);
        buffer.put((byte)0x02); // x divs count
        buffer.put((byte)0x02); // y divs count
        buffer.put((byte)0x09); // colors count

        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);       // padding
        buffer.putInt(0);       // padding
        buffer.putInt(0);       // padding
        buffer.putInt(0);       // padding
        buffer.putInt(0);

        // The divs mark columns left..right and rows top..bottom as the stretchable band.
        buffer.putInt(left);    // x divs: stretchable area
        buffer.putInt(right);
        buffer.putInt(top);     // y divs: stretchable area
        buffer.putInt(bottom);

        // colors
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);
        buffer.putInt(1);

        return buffer.array();
    }
}
