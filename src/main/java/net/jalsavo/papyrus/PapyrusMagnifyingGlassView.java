/*
 * Shows a magnifier over a book page. The constructor renders the page's content view once into a
 * bitmap, and an inner mirror view fills itself with that bitmap, scaled about a chosen point.
 * Callers drive it through updateWithViewPoint, which records the shape and power, moves this
 * view's frame next to the touch point and passes the mirror point on for redrawing. The mirror is
 * added before the bezel image view, so the bezel draws above the magnified content.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMagnifyingGlassView extends BKView {

    /**
     * 돋보기 모양 enum.
     */
    public enum PapyrusMagnifyingGlassShape {
        // 가로 사각형.
        HORIZONTAL_RECT,
        // 세로 사각형.
        VERTICAL_RECT,
    }


    /**
     * 돋보기 테두리 뷰.
     */
    private ImageView mBezelView;
    private RectF mCirclePadding;
    private int mCircleImageResID;
    private RectF mHRectPadding;
    private int mHRectImageResID;
    private RectF mVRectPadding;
    private int mVRectImageResID;
    private float mVercialRectOffset;

    /**
     * 돋보기를 통해 확대해서 보여주는 뷰.
     */
    private MirrorView mMirrorView;

    /**
     * 돋보기 캡쳐되어지는 뷰.(ex) 책페이지)
     */
    protected PapyrusBookView mBookView;

    /**
     * Last alpha given to changeAlpha, starting fully opaque, so repeated calls with the same
     * value return early.
     */
    private float mAlpha;
    private Bitmap mCapturedBitmap;
    private Canvas mCapturedCanvas;
    private PapyrusMagnifyingGlassShape mGlassShape;

    public PapyrusMagnifyingGlassView(Context context, PapyrusBookView bookView) {
        super(context);

        mBookView = bookView;
        mMirrorView = new MirrorView(this.getContext(), mBookView);
        addView(mMirrorView);
        mBezelView = new ImageView(this.getContext());
        addView(mBezelView);

        mAlpha = 1.0f;

        // The page is captured once here; the mirror magnifies this bitmap as the glass moves.
        View contentView = mBookView.getContentView();
        // The content view must already have a nonzero width and height here, because
        // Bitmap.createBitmap rejects zero dimensions.
        mCapturedBitmap = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
        mCapturedCanvas = new Canvas(mCapturedBitmap);
        contentView.draw(mCapturedCanvas);
        mMirrorView.setBitmap(mCapturedBitmap);
    }

    public float getAlphaValue() {
        return mAlpha;
    }

    public void changeAlpha(float alpha) {
        if(mAlpha == alpha) {
            return;
        }
        mAlpha = alpha;

        // A zero-duration animation with equal start and end alpha and fillAfter set leaves the
        // whole view at that alpha after it runs.
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    private void init(Context context) {
        Resources resources = getResources();
        mCircleImageResID = resources.getIdentifier("magnifying_glass_circle",
                "drawable", getContext().getPackageName());
        mHRectImageResID = resources.getIdentifier("magnifying_glass_rect_h",
                "drawable", getContext().getPackageName());
        mVRectImageResID = resources.getIdentifier("magnifying_glass_rect_v",
                "drawable", getContext().getPackageName());


        float scale = resources.getDisplayMetrics().density;
        mCirclePadding = new RectF(3.0f * scale, 2.0f * scale, 3.0f * scale, 9.0f * scale);
        mHRectPadding = new RectF(3.0f * scale, 1.0f * scale, 3.0f * scale, 16.0f * scale);
        mVRectPadding = new RectF(1.0f * scale, 3.0f * scale, 16.0f * scale, 3.0f * scale);
        mVercialRectOffset = 10.0f * scale;
    }

    /**
     * The frame starts centered horizontally over viewPoint with its bottom edge on it. Example
     * with bounds 100x60 and point (300, 200): the start is (250, 140). A horizontal glass then
     * moves up 20 to (250, 120). Any other shape, including none set yet, moves left a full width
     * and down half a height to (150, 170), sitting left of the point and vertically centered on
     * it.
     */
    private void delayedUpdateWithViewPoint(Point mirrorPoint, Point viewPoint) {
        /* Adjust view's frame */
        Rect viewFrame;
        float x = viewPoint.x - this.getBounds().width / 2;
        float y = viewPoint.y - this.getBounds().height;
        float width = this.getBounds().width;
        float height = this.getBounds().height;
        viewFrame = new Rect(x, y, width, height);

        if(mGlassShape == PapyrusMagnifyingGlassShape.HORIZONTAL_RECT) {
            // A negative x snaps to 0; otherwise a right edge past the parent frame's right edge
            // shifts the frame left by the overflow.
            if(viewFrame.x < 0.0f)
                viewFrame.x = 0.0f;
            else if(viewFrame.getMaxX() > UIView.getFrame((View)this.getParent()).getMaxX())
                viewFrame.x -= (viewFrame.getMaxX() - UIView.getFrame((View)this.getParent()).getMaxX());

            viewFrame.y -= 20.0f;
            if(viewFrame.y < 0.0f)
                viewFrame.y = 0.0f;
        }
        else {
            viewFrame.x -= this.getBounds().width;
            if(viewFrame.x < 0.0f)
                viewFrame.x = 0.0f;
            else if(viewFrame.getMaxX() > UIView.getFrame((View)this.getParent()).getMaxX())
                viewFrame.x -= (viewFrame.getMaxX() - UIView.getFrame((View)this.getParent()).getMaxX());

            viewFrame.y += this.getBounds().height / 2.0f;
            if(viewFrame.y < 0.0f)
                viewFrame.y = 0.0f;
        }

        this.setFrame(viewFrame);

        /* Update mMirrorView's mirror point */
        mMirrorView.updateWithMirrorPoint(mirrorPoint);
    }

    /**
     * The shape is kept for later calls. A power of zero or less leaves the mirror's current power
     * unchanged, which is 1.2 until first set.
     */
    public void updateWithViewPoint(Point mirrorPoint, Point viewPoint, float magnifyingPower, PapyrusMagnifyingGlassShape shape) {
        if(mGlassShape != shape) {
            mGlassShape = shape;
        }

        if(magnifyingPower > 0.0f)
            mMirrorView.setMagnifyingPower(magnifyingPower);

        delayedUpdateWithViewPoint(mirrorPoint, viewPoint);
    }

    /**
     * Fills its whole canvas with the captured bitmap through a BitmapShader, scaled by
     * mMagnifyingPower and shifted so the mirror point lands at the center of the outer view's
     * bounds. Clamp tiling repeats edge pixels wherever the magnified area runs past the bitmap.
     */
    private class MirrorView extends android.view.View {
        protected PapyrusBookView mBookView;
        protected float mMagnifyingPower;
        private Paint mPaint;
        private Matrix mMatrix;
        private float mRadius;
        protected Point mMirrorPoint;

        public MirrorView(Context context, PapyrusBookView bookView) {
            super(context);

            setWillNotDraw(false);
            setBackgroundColor(Color.WHITE);

            mBookView = bookView;
            mMagnifyingPower = 1.2f;
            mMatrix = new Matrix();
            mPaint = new Paint();
        }
        public void setFrame(RectF frame) {

        }
        /**
         * mirrorPoint is in the captured bitmap's coordinates, which are the book content view's;
         * invalidate schedules onDraw.
         */
        public void updateWithMirrorPoint(Point mirrorPoint) {
            mMirrorPoint = mirrorPoint;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until both a mirror point and a bitmap have been supplied.
            if(mMirrorPoint == null || mPaint.getShader() == null)
                return;

            Point centerPoint = PapyrusMagnifyingGlassView.this.getBounds().getCenter();
            // Example: power 2, mirror point (50, 40) and center (60, 30) give a translation of
            // (-40, -50). Bitmap pixel (50, 40) therefore scales to (100, 80) and lands at (60,
            // 30), the center.
            float mirrorPointX = mMirrorPoint.x * mMagnifyingPower;
            float mirrorPointY = mMirrorPoint.y * mMagnifyingPower;
            float x = centerPoint.x - mirrorPointX;
            float y = centerPoint.y - mirrorPointY;
            mMatrix.reset();
            mMatrix.postScale(mMagnifyingPower, mMagnifyingPower);
            mMatrix.postTranslate(x, y);
            mPaint.getShader().setLocalMatrix(mMatrix);

            canvas.save();
            canvas.drawPaint(mPaint);
            canvas.restore();
        }

        public void setRadius(float radius) {
            mRadius = radius;
        }

        public void setMagnifyingPower(float magnifyingPower) {
            mMagnifyingPower = magnifyingPower;
        }

        public void setBitmap(Bitmap bitmap) {
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setShader(bitmapShader);
        }
    }
}
