package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows its effect over what lies behind it in its superview: the views below it are drawn into a
 * small bitmap, blurred, stretched back over this view and tinted. setNeedsRendering() renders
 * again, for example after the image behind changed.
 */
public class UIVisualEffectView extends UIView {

    /**
     * The content is drawn at this fraction of its size before blurring, which also widens the
     * blur.
     */
    private static final int DOWNSCALE = 8;
    private static final int BLUR_RADIUS = 2;

    private final UIVisualEffect mEffect;

    public UIVisualEffectView(Context context, UIVisualEffect effect) {
        super(context);
        mEffect = effect;
        setWillNotDraw(false);
    }

    /**
     * Renders on the next frame, once layout has placed this view.
     */
    public void setNeedsRendering() {
        post(new Runnable() {
            @Override
            public void run() {
                render();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setNeedsRendering();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mEffect instanceof UIBlurEffect) {
            canvas.drawColor(((UIBlurEffect) mEffect).getTintColor());
        }
    }

    private void render() {
        if (!(getParent() instanceof ViewGroup) || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        int width = Math.max(getWidth() / DOWNSCALE, 1);
        int height = Math.max(getHeight() / DOWNSCALE, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / DOWNSCALE, 1f / DOWNSCALE);
        canvas.translate(-getLeft(), -getTop());
        // Only the siblings below this view make up what lies behind it.
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (child == this) {
                break;
            }
            if (child.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(child.getLeft(), child.getTop());
                child.draw(canvas);
                canvas.restore();
            }
        }
        if (mEffect instanceof UIBlurEffect) {
            boxBlur(bitmap, BLUR_RADIUS);
            boxBlur(bitmap, BLUR_RADIUS);
        }
        setBackground(new BitmapDrawable(getResources(), bitmap));
        invalidate();
    }

    /**
     * Averages every pixel with its neighbours within radius, rows first, then columns.
     */
    private static void boxBlur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] result = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        blurPass(pixels, result, width, height, radius, 1, width);
        blurPass(result, pixels, height, width, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Blurs lines of length count; step is the distance between neighbours in a line and
     * lineStep the distance between lines.
     */
    private static void blurPass(int[] source, int[] target, int count, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int index = 0; index < count; index++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, index - radius); k <= Math.min(count - 1, index + radius); k++) {
                    int pixel = source[start + k * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    n++;
                }
                target[start + index * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
