/*
 * Shows a UIImage inside an inner UIImageView whose frame is computed here, not by the inner
 * view's content mode. Each setter that affects geometry stores its value and, when an image is
 * present and layout is not locked, calls layoutImageView. That method sizes the image from the
 * scale mode, the actual-mode cap and the size constraint, then places it by gravity. It then
 * decides whether this view or the inner view draws the background, border and corner radius, and
 * sets the images, optionally resized on a background thread. zoomTo resizes this view inside a
 * UIScrollView, using mZoomScale and mBoundsSize as its unzoomed reference.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKImageView extends BKView {

	/**
	 * Layout runs only while this is non-null; every geometry setter checks it before calling
	 * layoutImageView.
	 */
	protected UIImage mImage;
	protected UIImage mHighlightedImage;
	private UIView.UIViewContentMode mScaleMode;
	private BKGeometry.BKGravity mGravity;
	private boolean mActualMode;
	private boolean mFloating;
	private boolean mScalesInBackground;
	private Size mConstraintSize;
	private boolean mConstraintDisabled;
	/**
	 * The decoration values are kept here because updateBackground applies them to either this
	 * view or the inner image view, so the getters cannot read them back from one place.
	 */
	protected int mBackgroundColor;
	protected float mBorderWidth;
	protected int mBorderColor;
	protected float mCornerRadius;
	private UIVisualEffect mVisualEffect;

	protected UIVisualEffectView mEffectView;
	protected UIImageView mImageView;
	protected long mLoadingDuration;
	/**
	 * Scale last applied by zoomTo; 1 means unzoomed.
	 */
	protected float mZoomScale;
	protected boolean mZooming;
	/**
	 * Unzoomed bounds, recorded in didChangeSize only while not zooming and at scale 1, so zoomTo
	 * can scale from a fixed base.
	 */
	protected Size mBoundsSize;
	/**
	 * While true, setters store values but skip layout until commitLayout.
	 */
	protected boolean mLockLayout;
	/**
	 * Incremented by each layoutImageView; background resize callbacks compare against it and drop
	 * results from an older layout.
	 */
	private int mLayoutGeneration;

	/**
	 * Largest size with the image's aspect ratio that fits inside bounds; expects a nonzero image
	 * height. Example: bounds 100x100, image 200x100 gives aspect 2 and width 200, which exceeds
	 * 100, so the result is 100x50.
	 */
	static Size getSizeAspectFit(Rect bounds, Size imageSize) {
		float aspect = imageSize.width / imageSize.height;
		float height = bounds.height;
		float width = height * aspect;

		if (width > bounds.width) {
			width = bounds.width;
			height = width / aspect;
		}

		return new Size(width, height);
	}

	/**
	 * Smallest size with the image's aspect ratio that covers bounds. Example: bounds 100x100,
	 * image 100x200 gives aspect 0.5 and width 50, which is below 100, so the result is 100x200.
	 */
	static Size getSizeAspectFill(Rect bounds, Size imageSize) {
		float aspect = imageSize.width / imageSize.height;
		float height = bounds.height;
		float width = height * aspect;

		if (width < bounds.width) {
			width = bounds.width;
			height = width / aspect;
		}

		return new Size(width, height);
	}

	public BKImageView(Context context) {
		super(context);
	}

	public BKImageView(Context context, Rect frame) {
		super(context, frame);
	}

	public BKImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BKImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initAttributes() {
		super.initAttributes();
		// mImage is still null here, so this reaches the superclass directly and also sets
		// mBackgroundColor.
		setBackgroundColor(Color.TRANSPARENT);
		setUserInteractionEnabled(false);
		setClipsToBounds(true);
		mScaleMode = UIView.UIViewContentMode.SCALE;
		mGravity = BKGeometry.BKGravity.Center;
		mConstraintSize = new Size(0,0);
		mBoundsSize = new Size(0,0);
		mZoomScale = 1;
	}

	@Override
	public void initSubviews() {
		super.initSubviews();
		mImageView = new UIImageView(getContext());
		mImageView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
		mImageView.setBackgroundColor(Color.TRANSPARENT);
		mImageView.setContentMode(UIView.UIViewContentMode.SCALE);
		mImageView.setClipsToBounds(true);
		addView(mImageView);
	}

	@Override
	protected void didChangeSize(Size size) {
		super.didChangeSize(size);

		// Zooming resizes this view through setFrame, so the base size must not be overwritten
		// then.
		if (!mZooming && mZoomScale == 1) {
			mBoundsSize = getBounds().size();
		}

		if (mImage != null && !mLockLayout) {
			layoutImageView();
		}
	}

	public void setImage(UIImage image, long animationDuration) {
		mImage = image;
		mLoadingDuration = animationDuration;
		if (mImage != null && !mLockLayout) {
			layoutImageView();
		}
	}

	public void setImage(UIImage image) {
		mImage = image;
		mLoadingDuration = 0;
		if (mImage != null && !mLockLayout) {
			layoutImageView();
		}
	}

	public UIImage getImage() {
		return mImage;
	}

	public void setHighlightedImage(UIImage image) {
		mHighlightedImage = image;
		if (mImage != null && !mLockLayout) {
			layoutImageView();
		}
	}

	public UIImage getHighlightedImage() {
		return mHighlightedImage;
	}

	public void setScaleMode(UIView.UIViewContentMode scaleMode) {
		mScaleMode = scaleMode;
		// Only SCALE keeps SCALE on the inner view; every other mode uses FILL, because the frame
		// computed in layoutImageView already carries the mode's sizing.
		if (mScaleMode == UIView.UIViewContentMode.SCALE) {
			mImageView.setContentMode(UIView.UIViewContentMode.SCALE);
		}
		else {
			mImageView.setContentMode(UIView.UIViewContentMode.FILL);
		}
		if (mImage != null && !mLockLayout) {
			layoutImageView();
		}
	}

	public UIView.UIViewContentMode getScaleMode() {
		return mScaleMode;
	}

	public void setGravity(BKGeometry.BKGravity gravity) {
		mGravity = gravity;
		if (mImage != null && !mLockLayout) {
			layoutImageView();
		}
	}

	public BKGeometry.BKGravity getGravity() {
		return mGravity;
	}

	public void setActualMode(boolean actual) {
		mActualMode = actual;
		if (mImage != null && !mLockLayout) {
			layoutImageView();
		}
	}

	public boolean isActualMode() {
		return mActualMode;
	}

	public void setVisualEffect(UIVisualEffect effect) {
		mVisualEffect = effect;
		applyVisualEffect(effect);
	}

	public UIVisualEffect getVisualEffect() {
		return mVisualEffect;
	}

	public void setFloating(boolean floating) {
		mFloating = floating;
		if (mImage != null && !mLockLayout) {
			layoutImageView();
		}
	}

	public boolean isFloating() {
		return mFloating;
	}

	public Rect getImageFrame() {
		return mImageView.getFrame();
	}

	/**
	 * This setter and the two constraint setters below do not relayout; the values take effect on
	 * the next layoutImageView.
	 */
	public void setScalesInBackground(boolean value) {
		mScalesInBackground = value;
	}

	public boolean getScalesInBackground() {
		return mScalesInBackground;
	}

	public void setConstraintSize(Size constraintSize) {
		mConstraintSize = constraintSize;
	}

	public Size getConstraintSize() {
		return mConstraintSize;
	}

	public void setConstraintDisabled(boolean value) {
		mConstraintDisabled = value;
	}

	public boolean isConstraintDisabled() {
		return mConstraintDisabled;
	}

	@Override
	public void setBackgroundColor(int color) {
		// With an image and unlocked layout the color may go to the inner view; otherwise it is
		// applied to this view as is.
		mBackgroundColor = color;
		if (mImage != null && !mLockLayout) {
			updateBackground();
		}
		else {
			super.setBackgroundColor(color);
		}
	}

	@Override
	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	@Override
	public void setBorderWidth(float width) {
		mBorderWidth = width;
		if (mImage != null && !mLockLayout) {
			updateBackground();
		}
		else {
			super.setBorderWidth(width);
		}
	}

	@Override
	public float getBorderWidth() {
		return mBorderWidth;
	}

	@Override
	public void setBorderColor(int color) {
		mBorderColor = color;
		if (mImage != null && !mLockLayout) {
			updateBackground();
		}
		else {
			super.setBorderColor(color);
		}
	}

	@Override
	public int getBorderColor() {
		return mBorderColor;
	}

	@Override
	public void setCornerRadius(float radius) {
		mCornerRadius = radius;
		if (mImage != null && !mLockLayout) {
			updateBackground();
		}
		else {
			super.setCornerRadius(radius);
		}
	}

	@Override
	public float getCornerRadius() {
		return mCornerRadius;
	}

	@Override
	public float zoomTo(UIScrollView scrollView, float targetScale, Point pivot) {
		// The new image size is the current inner-view size times targetScale / mZoomScale,
		// constrained unless disabled.
		Size zoomedImageSize = getScaledImageSizeForZooming(targetScale);
		if (!mConstraintDisabled) {
			zoomedImageSize = constraintImageSize(zoomedImageSize);
		}

		// Per-axis effective scale after constraining. Example: mZoomScale 1, inner width 100,
		// target 2 gives zoomed width 200, so wScale = 1 * 200/100 = 2. A zero size falls back to
		// targetScale.
		float wScale = 0 == zoomedImageSize.width ? targetScale : mZoomScale * (zoomedImageSize.width / mImageView.getBounds().width);
		float hScale = 0 == zoomedImageSize.height ? targetScale : mZoomScale * (zoomedImageSize.height / mImageView.getBounds().height);

		// Content covers at least the scroll view, and at most the smaller of the scaled base
		// bounds and the zoomed image.
		float contentWidth = Math.max(scrollView.getBounds().width, Math.min(mBoundsSize.width * wScale, zoomedImageSize.width));
		float contentHeight = Math.max(scrollView.getBounds().height, Math.min(mBoundsSize.height * hScale, zoomedImageSize.height));

		// When the content is narrower than the scroll view, this view is centered by that margin.
		float contentOffsetX = scrollView.getBounds().width > contentWidth ? (scrollView.getBounds().width - contentWidth) / 2.0f : 0;
		float contentOffsetY = scrollView.getBounds().height > contentHeight ? (scrollView.getBounds().height - contentHeight) / 2.0f : 0;

		// Scales the point under the pivot and then subtracts the pivot so it stays on screen.
		// Example: offset 0, pivot 50, scale 2 gives 100 - 50 = 50, clamped to [0, content -
		// viewport]. If the content is centered, the offset is 0.
		float newContentOffsetX = (scrollView.getContentOffset().x + pivot.x) * (wScale / mZoomScale);
		float newContentOffsetY = (scrollView.getContentOffset().y + pivot.y) * (hScale / mZoomScale);

		newContentOffsetX = contentOffsetX > 0 ? 0 : Math.max(Math.min(newContentOffsetX - pivot.x, contentWidth - scrollView.getBounds().width), 0);
		newContentOffsetY = contentOffsetY > 0 ? 0 : Math.max(Math.min(newContentOffsetY - pivot.y, contentHeight - scrollView.getBounds().height), 0);

		// mZooming blocks didChangeSize from replacing mBoundsSize during this setFrame.
		mZooming = true;
		mZoomScale = targetScale;
		setFrame(new Rect(contentOffsetX, contentOffsetY, contentWidth, contentHeight));
		mZooming = false;

		scrollView.setContentSize(new Size(contentWidth, contentHeight));
		scrollView.setContentOffset(new Point(newContentOffsetX, newContentOffsetY));

		// Returns the larger axis scale, which can differ from targetScale when constrained.
		return Math.max(wScale, hScale);
	}

	public void lockLayout() {
		mLockLayout = true;
	}

	/**
	 * Lays out once for all changes made since lockLayout, then unlocks.
	 */
	public void commitLayout() {
		if (mImage != null) {
			layoutImageView();
		}
		mLockLayout = false;
	}

	public boolean pointInsideImage(Point point) {
		// Tests against the inner view's frame, so point must be in this view's coordinates.
		return mImageView.getFrame().contains(point);
	}

	protected void layoutImageView() {
		final int generation = ++mLayoutGeneration;
		Size imageSize = getImageSizeForScaleMode(mScaleMode);

		// Actual mode replaces the computed size with the image's native size only when it would
		// enlarge the width.
		if (mActualMode && imageSize.width > mImage.getSize().width) {
			imageSize = mImage.getSize();
		}

		if (!mConstraintDisabled) {
			imageSize = constraintImageSize(imageSize);
		}

		// Frame is set before updateBackground because isImageInside reads the inner view's
		// bounds.
		mImageView.setFrame(getImageFrameForImageSize(imageSize, mGravity));
		updateBackground();

		if (mScalesInBackground && mImage != null && !imageSize.equals(mImage.getSize())) {
			final UIImage image = mImage;
			final Size finalImageSize = imageSize;
			// The image and size are captured so the background task uses this layout's inputs
			// even if fields change meanwhile.
			BaseKit.performBlockInBackground(new Runnable() {
				@Override
				public void run() {
					final UIImage result = image.getResizedImageWithSize(finalImageSize, true);
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							// A newer layout has run since, so this result is stale and is
							// dropped.
							if (generation != mLayoutGeneration) return;
							mImageView.setImage(result);
							didLoadImage(result);
						}
					});
				}
			});
		}
		else {
			UIImage image = mImage;
			if (image != null && mScaleMode == UIView.UIViewContentMode.STRETCH) {
				image = image.getStretchedImage();
			}
			mImageView.setImage(image, mLoadingDuration);
			didLoadImage(image);
		}

		if (mScalesInBackground && mHighlightedImage != null && !imageSize.equals(mHighlightedImage.getSize())) {
			final UIImage image = mHighlightedImage;
			final Size finalImageSize = imageSize;
			BaseKit.performBlockInBackground(new Runnable() {
				@Override
				public void run() {
					final UIImage result = image.getResizedImageWithSize(finalImageSize, false);
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (generation != mLayoutGeneration) return;
							mImageView.setHighlightedImage(result);
						}
					});
				}
			});
		}
		else {
			UIImage highlightedImage = mHighlightedImage;
			if (highlightedImage != null && mScaleMode == UIView.UIViewContentMode.STRETCH) {
				highlightedImage = highlightedImage.getStretchedImage();
			}
			mImageView.setHighlightedImage(highlightedImage);
		}
	}

	/**
	 * Centered by default; right or bottom gravity pins to the far edge rounded up, left or top
	 * pins to 0. Example: width 100, image 60 gives x = 20 centered, 40 for right.
	 */
	protected Rect getImageFrameForImageSize(Size imageSize, BKGeometry.BKGravity gravity) {
		float x, y;
		x = (getBounds().width  - imageSize.width ) / 2;
		y = (getBounds().height - imageSize.height) / 2;

		float w = imageSize.width;
		float h = imageSize.height;

		if (BKGeometry.BKGravity.isRight(gravity)) {
			x = (float)Math.ceil((getBounds().width - imageSize.width));
		}
		else if (BKGeometry.BKGravity.isLeft(gravity)) {
			x = 0;
		}

		if (BKGeometry.BKGravity.isBottom(gravity)) {
			y = (float)Math.ceil((getBounds().height - imageSize.height));
		}
		else if (BKGeometry.BKGravity.isTop(gravity)) {
			y = 0;
		}

		return new Rect(x, y, w, h);
	}

	protected Size getImageSizeForScaleMode(UIView.UIViewContentMode scaleMode) {
		// AUTOMATIC fills when the bounds and image share orientation and fits otherwise; unknown
		// modes keep the native size.
		if (scaleMode == UIView.UIViewContentMode.AUTOMATIC) {
			if (getBounds().size().hasSameOrientation(mImage.getSize())) {
				return getSizeAspectFill(getBounds(), mImage.getSize());
			} else {
				return getSizeAspectFit(getBounds(), mImage.getSize());
			}
		} else if (scaleMode == UIView.UIViewContentMode.FILL) {
			// With a corner radius or border, FILL uses the exact bounds instead of an overflowing
			// aspect-fill size.
			if (getCornerRadius() > 0 || getBorderWidth() > 0) {
				return getBounds().size();
			}
			else {
				return getSizeAspectFill(getBounds(), mImage.getSize());
			}
		} else if (scaleMode == UIView.UIViewContentMode.FIT) {
			return getSizeAspectFit(getBounds(), mImage.getSize());
		} else if (scaleMode == UIView.UIViewContentMode.SCALE || scaleMode == UIView.UIViewContentMode.STRETCH) {
			return getBounds().size();
		} else {
			return mImage.getSize();
		}
	}

	// Shrinks the size proportionally so it stays within the constraint size (or a default maximum)
	protected Size constraintImageSize(Size imageSize) {
		// Default cap is 1024 dp, or 2048 dp on tablets; each positive constraint dimension
		// overrides its own axis.
		float constrainedWidth  = DisplayUtils.DP2PX(BaseKit.isTablet() ? 2048.0f : 1024.0f);
		float constrainedHeight = DisplayUtils.DP2PX(BaseKit.isTablet() ? 2048.0f : 1024.0f);
		if (mConstraintSize.width > 0) {
			constrainedWidth = mConstraintSize.width;
		}
		if (mConstraintSize.height > 0) {
			constrainedHeight = mConstraintSize.height;
		}

		float w = imageSize.width;
		float h = imageSize.height;

		// Width is capped first, then height, so both end within bounds. Example: 3000x1500 with
		// cap 1000x1000 becomes 1000x500, and the height check then does nothing.
		if (w > constrainedWidth) {
			h *= constrainedWidth / w;
			w = constrainedWidth;
		}

		if (h > constrainedHeight) {
			w *= constrainedHeight / h;
			h = constrainedHeight;
		}

		return new Size(w,h);
	}

	protected void updateBackground() {
		// Decoration goes to the inner view in FIT mode or when the image is smaller than this
		// view on both axes, and to this view otherwise. The other view is cleared so only one
		// draws it.
		if (mScaleMode == UIView.UIViewContentMode.FIT || isImageInside()) {
			mImageView.setBackgroundColor(mBackgroundColor);
			mImageView.setBorderWidth(mBorderWidth);
			mImageView.setBorderColor(mBorderColor);
			mImageView.setCornerRadius(mCornerRadius);

			super.setBackgroundColor(Color.TRANSPARENT);
			super.setBorderWidth(0);
			super.setBorderColor(Color.TRANSPARENT);
			super.setCornerRadius(0.0f);
		}
		else {
			super.setBackgroundColor(mBackgroundColor);
			super.setBorderWidth(mBorderWidth);
			super.setBorderColor(mBorderColor);
			super.setCornerRadius(mCornerRadius);

			mImageView.setBackgroundColor(Color.TRANSPARENT);
			mImageView.setBorderWidth(0);
			mImageView.setBorderColor(Color.TRANSPARENT);
			mImageView.setCornerRadius(0.0f);
		}
	}

	protected boolean isImageInside() {
		Size boundsSize = getBounds().size();
		Size imageSize  = mImageView.getBounds().size();
		return (imageSize.width < boundsSize.width && imageSize.height < boundsSize.height);
	}

	private Size getScaledImageSizeForZooming(float targetScale) {
		// Uses the ratio to the current scale, because the inner bounds already include
		// mZoomScale.
		float width = mImageView.getBounds().width * (targetScale / mZoomScale);
		float height = mImageView.getBounds().height * (targetScale / mZoomScale);
		return new Size(width, height);
	}

	protected void didLoadImage(UIImage image) {
		// Floating enlarges the image by 1.2 and then calls floatRandomly, which does nothing
		// here.
		if (mFloating) {
			mImageView.setTransform(CGAffineTransform.makeScale(1.2f, 1.2f));
			floatRandomly();
		}
		else {
			mImageView.setTransform(CGAffineTransform.identity());
		}

		if (mEffectView != null) {
			// Asks the effect view to render again so it picks up the new image.
			mEffectView.setNeedsRendering();
		}
	}

	protected void applyVisualEffect(UIVisualEffect effect) {
		// Any existing effect view is removed first, so a null effect just clears it.
		if (mEffectView != null) {
			mEffectView.removeFromSuperview();
			mEffectView = null;
		}

		if (effect != null) {
			UIVisualEffectView effectView = new UIVisualEffectView(getContext(), effect);
			// Flexible size keeps the effect covering this view as it resizes.
			effectView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
			effectView.setFrame(getBounds());
			addView(effectView);
			mEffectView = effectView;
		}
	}

	protected float getRandomDistance() {
		return 0;
	}

	protected void floatRandomly() {
	}

	@Override
	public void release() {
		super.release();
		// Releases the inner view and drops both image references.
		mImageView.release();
		mImage = null;
		mHighlightedImage = null;
	}

}
