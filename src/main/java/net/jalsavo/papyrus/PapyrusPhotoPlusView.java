/*
 * Shows one photo with an optional caption and subcaption, and lets the reader tap or pinch the
 * photo up to a dimmed, zoomable full-screen view and tap or go back to return it. setObject reads
 * the object's properties into setters and starts the image load; layoutSubviews then splits the
 * bounds between the photo view and the caption. Maximizing is a fixed sequence:
 * attachPhotoToHostView moves the photo view into the host view, and maximizePhoto animates it to
 * full size and then swaps in a BKImageScrollView. The book view is frozen and a dim view is faded
 * in behind the photo. Restoring runs the same steps in reverse: dismissMaximizedPhoto, then
 * restorePhoto, then unfreezing and removing the dim view, with mPhotoMaximized and the tap
 * recognizer's host view tracking which state is active.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIPinchGestureRecognizer;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Extends PapyrusObjectView with the maximize and restore behaviour; the superclass still gets
 * taps outside the image and pinches this view does not use.
 */
public class PapyrusPhotoPlusView extends PapyrusObjectView {

    /**
     * Delegates to PapyrusPhotoView, so this view is sized from the helper and page frame exactly
     * as the plain photo view is.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect pageFrame) {
        return PapyrusPhotoView.getSizeWithHelper(helper, pageFrame);
    }

    /**
     * Moves between this view and the host view while maximized, but is always the view that shows
     * the image in normal layout.
     */
    protected BKImageView mPhotoView;
    protected PapyrusCaptionView mCaptionView;
    /**
     * Created lazily on the first maximize and reused afterwards; it holds the zoomable image only
     * while the photo is maximized.
     */
    protected BKImageScrollView mMaximizedView;
    /**
     * Frame of the photo view in host-view coordinates, saved when it is attached to the host
     * view, and the target frame of the restore animation.
     */
    protected Rect mNormalPhotoFrame;
    /**
     * Set as soon as a maximize starts and cleared as soon as a restore starts, not when their
     * animations end.
     */
    protected boolean mPhotoMaximized;
    private UIImage mImage;
    private boolean mHalfMode;
    /**
     * Cached half of mImage for half mode; setImage clears it so it is rebuilt for a new image.
     */
    protected UIImage mHalfImage;
    private BKGeometry.BKGravity mHalfSide;
    private UIView.UIViewContentMode mScaleMode;
    private UIView.UIViewContentMode mMaximizeScaleMode;
    private BKGeometry.BKGravity mGravity;
    private int mBorderColor;
    private float mBorderWidth;
    private int mShadowColor;
    private boolean mPhotoHidden;
    /**
     * Zero means the caption sizes itself; any other value is used as a fixed height.
     */
    private float mCaptionHeight;
    /**
     * When true the caption overlays the bottom of the photo instead of taking space below it.
     */
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;

    /**
     * Exists only while the background is dimmed; dimUpBackground removes it and sets it back to
     * null.
     */
    protected BKView mDimView;
    private int mDimColor;

    /**
     * Both recognizers use this view as their delegate and target; the tap recognizer is moved
     * onto the zoomable view while the photo is maximized.
     */
    protected UIPinchGestureRecognizer mPinchRecognizer;
    protected UITapGestureRecognizer mTapRecognizer;

    public PapyrusPhotoPlusView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Clipping keeps the photo within this view's bounds in normal layout; the maximized photo
        // is drawn in the host view instead.
        setBackgroundColor(Color.TRANSPARENT);
        setClipsToBounds(true);
        // Borders and shadows start fully transparent, the dim colour is opaque white, the caption
        // is black and the subcaption is grey; setObject uses these values as defaults.
        mBorderColor = Color.argb(0, 0, 0, 0);
        mShadowColor = Color.argb(0, 0, 0, 0);
        mDimColor = Color.argb(255, 255, 255, 255);
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0xB3, 0xB3, 0xB3);
        mCaptionBackgroundColor = Color.TRANSPARENT;
        mScaleMode = UIView.UIViewContentMode.FILL;
        mMaximizeScaleMode = UIView.UIViewContentMode.FIT;
        mGravity = BKGeometry.BKGravity.Center;
        mHalfSide = BKGeometry.BKGravity.Center;

        // The recognizers are created here rather than in initSubviews, so they exist before any
        // object is set.
        initTapRecognizer();
        initPinchRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The photo view starts at the full bounds; layoutSubviews shrinks it when an outer
        // caption is shown.
        mPhotoView = new BKImageView(getContext(), getBounds());
        mPhotoView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoView.setScaleMode(mScaleMode);
        addView(mPhotoView);

        // A zero frame and a zero caption height together trigger the sizeToFit branch on the
        // first layout.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        addView(mCaptionView);

        // Applies the stored border width and colour to the new photo view.
        normalBorder();
        normalShadow();
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Layout caption view.
        // Let the caption view use autosizing if caption height is 0.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
            // Sizing against the full bounds lets sizeToFit measure the caption text at this
            // view's width.
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        // For example, with mCaptionHeight 0 and a caption that sized itself to 40, captionHeight
        // is 40; with mCaptionHeight 60 it is 60 whatever the caption view measured.
        float captionHeight = (mCaptionHeight != 0) ? mCaptionHeight : mCaptionView.getHeight();
        boolean useOuterCaption = (captionHeight > 0 && !mInnerCaption);

        float width = getBounds().width;
        // An outer caption takes its height plus an 8 dp gap from the photo. For example, with
        // bounds 300x400, a caption of 40 and DP2PX(8) giving 16, the photo is 300x344; with an
        // inner caption it stays 300x400.
        float height = getBounds().height - (useOuterCaption ? captionHeight + DisplayUtils.DP2PX(8) : 0);
        if (!mPhotoView.getBounds().size().equals(new Size(width, height))) {
            // While maximized the photo view is a child of the host view, so a local frame here
            // would move it out of the full-screen position.
            if (!mPhotoMaximized) {
                mPhotoView.setFrame(new Rect(0, 0, width, height));
            }
        }

        // The caption is always anchored to the bottom edge: in the example above it sits at y
        // 360, under the 16 px gap, or over the photo's bottom 40 px when it is inner.
        float captionY = getBounds().height - captionHeight;
        float captionWidth = getBounds().width;
        // Sets the frame only when it differs from the current one.
        if (!mCaptionView.getFrame().equals(new Rect(0, captionY, captionWidth, captionHeight))) {
            mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));
        }

        resizeShadow();
    }

    /**
     * Removes the zoomable view and the dim view from the host view so they do not stay there
     * after this view is detached.
     */
    private void didMoveToSuperView() {
        if (mPhotoMaximized) {
            mMaximizedView.removeFromSuperview();
        }
        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
    }

    private void initTapRecognizer() {
        mTapRecognizer = new UITapGestureRecognizer();
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        // The action is named by a string and resolved by the recognizer; the target method must
        // keep that exact name.
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Registered alongside the tap recognizer; gestureRecognizerShouldReceiveTouch lets both of
     * them receive touches.
     */
    private void initPinchRecognizer() {
        mPinchRecognizer = new UIPinchGestureRecognizer();
        mPinchRecognizer.setDelegate(this);
        mPinchRecognizer.addTargetWithAction(this, "didPinchWithGestureRecognizer");
        addGestureRecognizer(mPinchRecognizer);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Lazily loaded objects start without an image here, so the loading block below fetches it
        // instead.
        setImage(object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        // Each default is the current field value, so a property the object leaves out keeps the
        // value from initAttributes or from the previous object.
        setScaleMode(contentModeForProperty("scale-mode", mScaleMode));
        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        setGravity(gravityForProperty("content-gravity", mGravity));
        setHalfMode(boolValueForProperty("half-mode", false));
        setHalfSide(gravityForProperty("half-side", BKGeometry.BKGravity.Center));
        setContentBorderColor(colorForProperty("content-border-color", mBorderColor));
        setShadowColor(colorForProperty("shadow-color", mShadowColor));
        setDimColor(colorForProperty("dim-color", mDimColor));
        setPhotoHidden(boolValueForProperty("photo-hidden", false));
        // Font sizes fall back to the given strings when the object has no font property; the
        // helper resolves them.
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // Load image.
        if (getImage() == null) {
            // An image URL takes priority over the filename: a cached copy is used at once,
            // otherwise the download calls didLoadImage when done.
            Uri url = URLForProperty("image-url");
            if (url != null) {
                // The cache name is derived from the URL, so the same URL finds the same cached
                // image across views.
                String cacheName = getImageCacheNameForURL(url);
                UIImage cachedImage = getResourceLoader().cachedImageNamed(cacheName);
                if (cachedImage == null) {
                    loadImageAtURL(url, cacheName, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            UIImage image = (UIImage)object;
                            didLoadImage(image);
                        }
                    });
                } else {
                    didLoadImage(cachedImage);
                }
            } else {
                // Without a URL the image is loaded by filename; the block forwards the result to
                // didLoadImage, as the URL path does.
                loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object object) {
                        UIImage image = (UIImage)object;
                        didLoadImage(image);
                    }
                });
            }

            // If the load has not delivered an image yet, the default image fills in until
            // didLoadImage replaces it.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }

        // Reapplies the border from the colour just read, and the width currently stored.
        normalBorder();
        normalShadow();

        requestLayout();
    }

    /**
     * The old image is released before the new one is retained, and the half image made from the
     * old image is released and cleared, so getImageForHalfMode slices the new one.
     */
    public void setImage(UIImage image) {
        releaseImage(mImage);
        mImage = retainImage(image);

        releaseImage(mHalfImage);
        mHalfImage = null;

        // The photo view shows either the full image or its cached half, depending on the
        // half-mode settings.
        mPhotoView.setImage(getImageForHalfMode(mHalfMode, mHalfSide));
    }

    public UIImage getImage() {
        return mImage;
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
        requestLayout();
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    /**
     * While maximized the photo view uses the maximize scale mode; restorePhoto applies the value
     * stored here when it returns.
     */
    public void setScaleMode(UIView.UIViewContentMode mode) {
        mScaleMode = mode;

        if (!mPhotoMaximized) {
            mPhotoView.setScaleMode(mode);
        }
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    /**
     * Applied at once only when maximized; otherwise it is used by the next maximize.
     */
    public void setMaximizeScaleMode(UIView.UIViewContentMode mode) {
        mMaximizeScaleMode = mode;

        if (mPhotoMaximized) {
            mPhotoView.setScaleMode(mode);
        }
    }

    public UIView.UIViewContentMode getMaximizeScaleMode() {
        return mMaximizeScaleMode;
    }

    /**
     * Maximizing forces Center gravity; restorePhoto puts the stored gravity back.
     */
    public void setGravity(BKGeometry.BKGravity gravity) {
        mGravity = gravity;

        if (!mPhotoMaximized) {
            mPhotoView.setGravity(gravity);
        }
    }

    public BKGeometry.BKGravity getGravity() {
        return mGravity;
    }

    /**
     * With no image there is nothing to slice, and setImage applies the mode later.
     */
    public void setHalfMode(boolean halfMode) {
        mHalfMode = halfMode;

        if (mImage != null) {
            mPhotoView.setImage(getImageForHalfMode(mHalfMode, mHalfSide));
        }
    }

    public boolean isHalfMode() {
        return mHalfMode;
    }

    /**
     * Center means the whole image is shown, even when half mode is on.
     */
    public void setHalfSide(BKGeometry.BKGravity halfSide) {
        mHalfSide = halfSide;

        if (mImage != null) {
            mPhotoView.setImage(getImageForHalfMode(mHalfMode, mHalfSide));
        }
    }

    public BKGeometry.BKGravity getHalfSide() {
        return mHalfSide;
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
    }

    public int getShadowColor() {
        return mShadowColor;
    }

    public void setDimColor(int color) {
        mDimColor = color;
    }

    @Override
    public int getDimColor() {
        return mDimColor;
    }

    /**
     * Sets the photo view invisible when true; a false value only updates the stored flag.
     */
    private void setPhotoHidden(boolean photoHidden) {
        mPhotoHidden = photoHidden;
        if (photoHidden) {
            mPhotoView.setVisibility(BKView.INVISIBLE);
        }
    }

    private boolean isPhotoHidden() {
        return mPhotoHidden;
    }

    public void setCaptionAlignment(NSText.NSTextAlignment alignment) {
        mCaptionView.setTextAlignment(alignment);
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float captionHeight) {
        // "captionHeight == 0" means that height of the caption should be determined automatically.
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    /**
     * Returns the fixed height when one is set, otherwise the height the caption text needs.
     */
    public float getCaptionHeight() {
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        }
        return mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        if (mInnerCaption) {
            // Stored, so setObject's later setCaptionBackgroundColor keeps it unless one is given.
            setCaptionBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        requestLayout();
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setCaptionFont(UIFont captionFont) {
        mCaptionView.setCaptionFont(captionFont);
    }

    public UIFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(UIFont subcaptionFont) {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    public UIFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public void setCaptionColor(int color) {
        mCaptionColor = color;
        mCaptionView.setCaptionColor(color);
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int color) {
        mSubcaptionColor = color;
        mCaptionView.setSubcaptionColor(color);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    /**
     * The colour is also kept in a field so didChangeTheme can map it for each theme.
     */
    public void setCaptionBackgroundColor(int color) {
        mCaptionBackgroundColor = color;
        mCaptionView.setBackgroundColor(color);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    private void hideShadow() {
        // Not implemented.
    }

    private void normalShadow() {
        // Not implemented.
    }

    private void resizeShadow() {
        // Not implemented.
    }

    @Override
    public void setContentBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
    }

    @Override
    public void setContentBorderColor(int borderColor) {
        mBorderColor = borderColor;
    }

    /**
     * Used as the completion of every image load, so a late load replaces the default image.
     */
    public void didLoadImage(UIImage image) {
        setImage(image);
    }

    /**
     * Adjusts the caption for the theme after the superclass applies its own changes.
     */
    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);
        // An outer caption on the Night theme gets a transparent background and the Night caption
        // style.
        if (!mInnerCaption && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        } else {
            // An inner caption keeps the White style on Night, so its text matches the light
            // background set by setInnerCaption; for all other themes the stored background colour
            // is mapped through PapyrusUtil.
            if (mInnerCaption && theme.equals("Night")) {
                theme = "White";
            }
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        }
    }

    /**
     * Returns mImage when half mode is off, the side is Center or there is no image; otherwise it
     * builds the half for halfSide once, retains it, and reuses it until setImage clears it.
     */
    private UIImage getImageForHalfMode(boolean halfMode, BKGeometry.BKGravity halfSide) {
        if (!halfMode || halfSide == BKGeometry.BKGravity.Center || mImage == null) {
            return mImage;
        } else {
            if (mHalfImage == null) {
                mHalfImage = mImage.getHalfImageWithGravity(halfSide);
                retainImage(mHalfImage);
            }
            return mHalfImage;
        }
    }

    /**
     * Moves the photo view into the host view while keeping it in the same place on screen, so the
     * maximize animation starts from where the photo appears.
     */
    private void attachPhotoToHostView() {
        ViewGroup rootView = getHostView();

        if (!UIView.isDescendantOfView(mPhotoView, this)) {
            return;
        }

        // The frame is converted from this view's coordinates to the host view's before
        // reparenting; the result is also stored as the frame to return to.
        mPhotoView.setFrame(UIView.convertRect(mPhotoView.getFrame(), this, rootView));
        mNormalPhotoFrame = mPhotoView.getFrame();
        UIView.addView(rootView, mPhotoView);
    }

    /**
     * Does nothing if the photo view is already a child of this view, so calling it twice is
     * harmless.
     */
    private void putPhotoBackInPlace() {
        ViewGroup rootView = getHostView();

        if (UIView.isDescendantOfView(mPhotoView, this)) {
            return;
        }

        // Converts back from host-view coordinates to this view's coordinates before reparenting.
        mPhotoView.setFrame(UIView.convertRect(mPhotoView.getFrame(), rootView, this));
        UIView.addView(this, mPhotoView);
        // Re-adding the photo view puts it above the caption, so the caption is brought back to
        // the front to stay visible over an inner-caption photo.
        bringChildToFront(mCaptionView);
    }

    /**
     * Requires the photo view to be inside the host view already, so attachPhotoToHostView must
     * run first.
     */
    private void maximizePhoto() {
        final ViewGroup rootView = getHostView();

        if (!UIView.isDescendantOfView(mPhotoView, rootView)) {
            return;
        }

        // Over 300 ms the photo view grows to the host view's bounds with the maximize scale mode
        // and Center gravity; the lock and commit calls batch these changes into one layout.
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mPhotoView.lockLayout();
                mPhotoView.setFrame(UIView.getBounds(rootView));

                mPhotoView.setScaleMode(mMaximizeScaleMode);
                mPhotoView.setGravity(BKGeometry.BKGravity.Center);
                mPhotoView.setActualMode(true);
                mPhotoView.commitLayout();
            }
        }, new RunBlock() {
            // When the animation ends, the zoomable view replaces the animated photo view, and the
            // tap recognizer is enabled again for the next tap.
            @Override
            public void run(Object params) {
                presentMaximizedPhoto();
                normalBorder();
                normalShadow();
                mTapRecognizer.setEnabled(true);
            }
        });

        // Disable the tap recognizer until the animation completes.
        mTapRecognizer.setEnabled(false);

        // Set before the animation completes, so a tap or back press during the animation takes
        // the restore path.
        mPhotoMaximized = true;

        // The delegate hears about the maximize when it starts, not when the animation ends.
        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    /**
     * Requires the photo view to be back in the host view, which dismissMaximizedPhoto does just
     * before this call.
     */
    private void restorePhoto() {
        ViewGroup rootView = getHostView();

        if (!BKImageView.isDescendantOfView(mPhotoView, rootView)) {
            return;
        }

        // Over 500 ms the photo view shrinks back to mNormalPhotoFrame, in host-view coordinates,
        // and gets back its normal scale mode and gravity.
        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                mPhotoView.lockLayout();
                // mNormalPhotoFrame was set by attachPhotoToHostView, which always runs before a
                // maximize.
                mPhotoView.setFrame(mNormalPhotoFrame);

                mPhotoView.setScaleMode(mScaleMode);
                mPhotoView.setGravity(mGravity);
                mPhotoView.setActualMode(false);
                mPhotoView.commitLayout();
                resizeShadow();
            }
        }, new RunBlock() {
            @Override
            public void run(Object params) {
                putPhotoBackInPlace();
                normalBorder();
                normalShadow();
                mTapRecognizer.setEnabled(true);
            }
        });

        // Disable the tap recognizer until the animation completes.
        mTapRecognizer.setEnabled(false);

        // Cleared before the animation ends, so layoutSubviews resizes the photo view again even
        // while it is still animating.
        mPhotoMaximized = false;

        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    /**
     * Replaces the photo view in the host view with a scroll view that can zoom the same image
     * between 0.5x and 3x.
     */
    private void presentMaximizedPhoto() {
        ViewGroup rootView = getHostView();

        // Only the first maximize creates and configures the scroll view; later ones reuse it.
        if (mMaximizedView == null) {
            mMaximizedView = new BKImageScrollView(getContext(), new Rect(0, 0, 0, 0));
            mMaximizedView.setBackgroundColor(Color.TRANSPARENT);
            mMaximizedView.setMaximumImageScale(3);
            mMaximizedView.setMinimumImageScale(0.5f);
        }

        // The zoom is reset to 1 each time, so a new maximize does not keep the zoom from the last
        // one.
        mMaximizedView.lockLayout();
        mMaximizedView.setFrame(UIView.getBounds(rootView));
        mMaximizedView.setZoomScale(1.0f);
        mMaximizedView.setImage(mPhotoView.getImage());
        mMaximizedView.setScaleMode(mMaximizeScaleMode);
        mMaximizedView.setActualMode(true);
        mMaximizedView.setTouchResponder(this);
        mMaximizedView.commitLayout();

        // Only one view shows the image in the host view: the animated photo view is removed as
        // the zoomable view is added.
        mPhotoView.removeFromSuperview();
        UIView.addView(rootView, mMaximizedView);

        // The tap recognizer follows the visible view, so a tap on the zoomable view restores the
        // photo.
        removeGestureRecognizer(mTapRecognizer);
        mMaximizedView.addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Reverses presentMaximizedPhoto: the photo view is put back in the host view over the image's
     * current frame in the scroll view, so the restore animation starts where the zoomed image
     * appears.
     */
    private void dismissMaximizedPhoto() {
        ViewGroup rootView = getHostView();

        mMaximizedView.setOnClickListener(null);
        // Starting from the image frame, not the scroll view's full frame, keeps any zoom or
        // scroll offset visible as the photo shrinks.
        mPhotoView.setFrame(mMaximizedView.getImageFrame());
        mPhotoView.setActualMode(false);

        mMaximizedView.removeFromSuperview();
        UIView.addView(rootView, mPhotoView);

        // Moves the tap recognizer back onto this view for the next maximize.
        mMaximizedView.removeGestureRecognizer(mTapRecognizer);
        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Freezes the book view this view belongs to, if there is one, for as long as the photo is
     * maximized.
     */
    private void freezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    private void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    /**
     * Creates a new dim view covering the host view, transparent at first, that passes touches to
     * this view and fades in over 500 ms.
     */
    private void dimOutBackground() {
        final ViewGroup rootView = getHostView();

        mDimView = new BKView(getContext(), UIView.getBounds(rootView));
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0);

        // The dim view is added on top first, then, when the zoomable view or the photo view is a
        // child of the host view, inserted at that child's index so it draws below the photo.
        UIView.addView(rootView, mDimView);
        if (mMaximizedView != null && mMaximizedView.getParent() == rootView) {
            UIView.addView(rootView, mDimView, rootView.indexOfChild(mMaximizedView));
        }
        if (mPhotoView != null && mPhotoView.getParent() == rootView) {
            UIView.addView(rootView, mDimView, rootView.indexOfChild(mPhotoView));
        }

        // Only the alpha animates; the colour comes from mDimColor when the dim view is created.
        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                mDimView.setAlpha(1);
            }
        });
    }

    /**
     * Fades the dim view out over 500 ms, then removes it and clears the field so the next
     * dimOutBackground builds a new one.
     */
    private void dimUpBackground() {
        BKAnimator.animateWithDuration(500, new Runnable() {
            @Override
            public void run() {
                mDimView.setAlpha(0);
            }
        }, new RunBlock() {
            @Override
            public void run(Object param) {
                mDimView.removeFromSuperview();
                mDimView = null;
            }
        });
    }

    /**
     * Applies the stored border width and colour; it is called after setup, after setObject and at
     * the end of each animation.
     */
    private void normalBorder() {
        mPhotoView.setBorderWidth(mBorderWidth);
        mPhotoView.setBorderColor(mBorderColor);
    }

    /**
     * Hides the border during the maximize and restore animations; normalBorder puts it back when
     * they finish.
     */
    private void hideBorder() {
        mPhotoView.setBorderWidth(0);
        mPhotoView.setBorderColor(Color.TRANSPARENT);
    }

    /**
     * Accepts touches for the tap and pinch recognizers and refuses them for any other recognizer.
     */
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer recognizer, MotionEvent touch) {
        if (recognizer instanceof UITapGestureRecognizer) {
            return true;
        } else if (recognizer instanceof UIPinchGestureRecognizer) {
            return true;
        }
        return false;
    }

    /**
     * A tap toggles the maximized state; when not maximized, only a tap inside the drawn image
     * area counts, which matters for FIT scaling where the image does not fill the view.
     */
    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {

        if (!mPhotoMaximized) {
            Point location = gestureRecognizer.getLocationInView(mPhotoView);
            if (mPhotoView.pointInsideImage(location)) {
                if (canMaximizeContent()) {
                    // The order matters: attach reparents the view, which maximizePhoto requires,
                    // then the book is frozen, the background dimmed and the border hidden.
                    attachPhotoToHostView();
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                    hideBorder();
                    hideShadow();
                }
            } else {
                super.didTapWithGestureRecognizer(gestureRecognizer);
            }
        } else {
            // dismissMaximizedPhoto must run before restorePhoto, because restorePhoto returns
            // early unless the photo view is a child of the host view.
            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideBorder();
            hideShadow();
        }
    }

    /**
     * Spreading the fingers apart (scale above 1) maximizes as a tap does; any other pinch, or any
     * pinch while maximized, goes to the superclass.
     */
    @Override
    public void didPinchWithGestureRecognizer(UIGestureRecognizer gesture) {
        UIPinchGestureRecognizer pinch = (UIPinchGestureRecognizer)gesture;

        if (!mPhotoMaximized) {
            if (pinch.getScale() > 1 && canMaximizeContent()) {
                attachPhotoToHostView();
                maximizePhoto();
                freezeBookView();
                dimOutBackground();
                hideBorder();
                hideShadow();
            } else {
                super.didPinchWithGestureRecognizer(gesture);
            }
        } else {
            super.didPinchWithGestureRecognizer(gesture);
        }
    }

    /**
     * While maximized, the back press is used to restore the photo and returns true; otherwise the
     * superclass handles it.
     */
    @Override
    public boolean handleBackPressed(boolean animated) {
        if (mPhotoMaximized) {
            // The maximize animation has not presented the zoomable view yet.
            if (mMaximizedView == null) {
                return true;
            }
            // Runs the same restore sequence, in the same order, as a tap on the maximized photo.
            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideBorder();
            hideShadow();
            return true;
        }
        return super.handleBackPressed(animated);
    }

    /**
     * If released while maximized, the delegate still receives the restore notice that it would
     * have got from restorePhoto.
     */
    @Override
    public void release() {
        super.release();

        if (mPhotoMaximized && getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }

        // Releases both subviews and the full and half images; the fields are nulled so a later
        // setImage does not release them again.
        mPhotoView.release();
        mCaptionView.release();
        releaseImage(mImage);
        mImage = null;
        releaseImage(mHalfImage);
        mHalfImage = null;
    }
}
