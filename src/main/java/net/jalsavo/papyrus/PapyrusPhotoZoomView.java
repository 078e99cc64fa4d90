/*
 * Shows an object's photo with a caption below it or laid over it, and lets the user pinch or tap
 * the photo to lift it out of this view into the host view. There it is animated to fill the host,
 * the background is dimmed and the enclosing book view is frozen. The photo lives in a pinch-zoom
 * image view whose delegate is this class: when a pinch begins, the photo moves to the host view,
 * and when it ends, the zoom scale decides whether to maximize, restore or snap back. A tap, a
 * back press or a shrinking pinch restores the photo by animating it to its saved frame and then
 * re-adding it here. The mPhotoMaximized flag is state shared by the scale-mode and gravity
 * setters, layout and the gesture handlers, and the tap recognizer moves between this view and the
 * photo view as that flag changes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKPinchImageView;
import net.jalsavo.papyrus.basekit.BKPinchZoomView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as delegate of its own pinch image view and receives the callbacks for the start and end of
 * each pinch.
 */
public class PapyrusPhotoZoomView
        extends PapyrusObjectView
        implements BKPinchZoomView.BKPinchZoomViewDelegate
{
    /**
     * While the photo is maximized, and from the start of a pinch, this child is parented to the
     * host view instead of this view.
     */
    protected BKPinchImageView mPhotoView;
    protected PapyrusCaptionView mCaptionView;
    private UIImage mImage;
    private UIView.UIViewContentMode mScaleMode;
    private UIView.UIViewContentMode mMaximizeScaleMode;
    private BKGeometry.BKGravity mGravity;
    /**
     * A fixed caption height in pixels; zero means layout uses the caption view's own height
     * instead.
     */
    private float mCaptionHeight;
    /**
     * When true, the caption sits over the bottom of the photo instead of taking space below it.
     */
    private boolean mInnerCaption;
    private int mDimColor;
    private int mBorderColor;
    private int mShadowColor;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    private NSText.NSTextAlignment mCaptionAlignment;
    private float mBorderWidth;
    /**
     * Set true as soon as maximizePhoto() starts its animation and false as soon as restorePhoto()
     * starts its animation, not when either animation ends.
     */
    protected boolean mPhotoMaximized;
    protected UITapGestureRecognizer mTapRecognizer;
    /**
     * The overlay placed under the maximized photo in the host view; each dimOutBackground() call
     * creates a new one.
     */
    protected BKView mDimView;
    /**
     * The photo frame in host-view coordinates, saved when the photo is moved to the host view;
     * restorePhoto() animates back to it.
     */
    protected Rect mNormalPhotoFrame;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect)
    {
        // Sizing goes to the plain photo view, so both kinds of view measure the same way for the
        // same helper and rect.
        return PapyrusPhotoView.getSizeWithHelper(helper, rect);
    }

    public PapyrusPhotoZoomView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
        setClipsToBounds(true);

        // Border and shadow default to fully transparent, and the dim overlay defaults to opaque
        // white.
        mBorderColor = Color.argb(0, 0, 0, 0);
        mShadowColor = Color.argb(0, 0, 0, 0);
        mDimColor = Color.argb(255, 255, 255, 255);

        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);

        // These defaults, in normal display, fill the frame; when maximized, the whole image fits
        // in the host. setObject() uses them as fallbacks.
        mScaleMode = UIView.UIViewContentMode.FILL;
        mMaximizeScaleMode = UIView.UIViewContentMode.FIT;
        mGravity = BKGeometry.BKGravity.Center;

        mCaptionAlignment = NSText.NSTextAlignment.Left;
    }

    @Override
    public void initSubviews()
    {
        super.initSubviews();

        //------------------------------------------------------------
        // Photo
        //------------------------------------------------------------

        // Photo View
        mPhotoView = new BKPinchImageView(getContext(), getBounds());
        // Autoresizing is off because layoutSubviews() sets both child frames by hand.
        mPhotoView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoView.setScaleMode(mScaleMode);
        mPhotoView.setPinchEnabled(true);
        // Makes this view receive the pinch begin and end callbacks that drive maximizing.
        mPhotoView.setDelegate(this);
        addView(mPhotoView);

        //------------------------------------------------------------
        // Caption
        //------------------------------------------------------------

        // Caption View
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0,0,0,0));
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        addView(mCaptionView);

        // The recognizer is added after both children exist; it starts on this view and is later
        // moved to the photo view while maximized.
        initTapRecognizer();
    }

    @Override
    protected void layoutSubviews()
    {
        super.layoutSubviews();

        // On first layout, a caption view still at zero size with no fixed height is fitted within
        // the full bounds, so its height can be read below.
        if (mCaptionView.getBounds().size().equals(new Size(0,0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        // A fixed height takes priority; otherwise the caption's current height is used. For
        // example, mCaptionHeight 0 and a fitted caption of 40 px give captionHeight 40.
        float captionHeight = mCaptionHeight;
        if (captionHeight == 0) {
            captionHeight = mCaptionView.getHeight();
        }
        // An inner caption overlays the photo, so only an outer caption takes height away from the
        // photo.
        boolean outerCaptionEnabled = (captionHeight > 0 && !mInnerCaption);

        //------------------------------------------------------------
        // Photo
        //------------------------------------------------------------

        {
            float photoWidth = getBounds().width;
            // An outer caption leaves room for itself plus an 8 dp gap. For example, bounds 300
            // high and a caption 40 high give a photo height of 300 - 40 - 8dp.
            float photoHeight = getBounds().height - (outerCaptionEnabled? captionHeight + DisplayUtils.DP2PX(8) : 0);
            // While maximized, the photo belongs to the host view and the animations drive its
            // frame, so layout leaves it alone.
            if (!mPhotoView.getBounds().size().equals(new Size(photoWidth,photoHeight)) && !mPhotoMaximized) {
                mPhotoView.setFrame(new Rect(0, 0, photoWidth, photoHeight));
            }
        }

        //------------------------------------------------------------
        // Caption
        //------------------------------------------------------------

        {
            // The caption is pinned to the bottom edge at full width; for an inner caption this
            // puts it over the lower part of the photo.
            float captionY = getBounds().height - captionHeight;
            float captionWidth = getBounds().width;
            if (!mCaptionView.getFrame().equals(new Rect(0, captionY, captionWidth, captionHeight))) {
                mCaptionView.setFrame(new Rect(0, captionY, captionWidth, captionHeight));
            }
        }

        // Lets subclasses keep their shadow in step with the new photo frame.
        resizeShadow();
    }

    @Override
    protected void didMoveToSuperview()
    {
        // A maximized photo and the dim overlay are parented in the host view, not here, so they
        // must be detached explicitly or they would stay on screen after this view moves.
        if (mPhotoMaximized) {
            mPhotoView.removeFromSuperview();
        }

        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
    }

    protected void didMoveToWindow()
    {
        // The base view is repointed at the current host view only when this view is attached and
        // the photo view already has a base view.
        if (getParent() != null) {
            if (mPhotoView.getBaseView() != null) {
                mPhotoView.setBaseView((BKView)getHostView());
            }
        }
    }

    private void initTapRecognizer()
    {
        mTapRecognizer = new UITapGestureRecognizer();
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        // The action is given by name, so this string must match the didTapWithGestureRecognizer
        // method. This view is also the delegate, which admits only tap recognizers.
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(mTapRecognizer);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        UIImage image;
        // A lazily loaded object starts with no image, which sends it into the loading branch
        // below.
        if (object.isLazyLoading()) {
            image = null;
        } else {
            image = imageForProperty("filename", isImageDownloadable());
        }

        setImage(image);
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        // Each current field value serves as the default when its property is missing.
        setScaleMode(contentModeForProperty("scale-mode", mScaleMode));
        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        setGravity(gravityForProperty("content-gravity", mGravity));
        setBorderColor(colorForProperty("content-border-color", mBorderColor));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        // Runs after setInnerCaption(), so an explicit color replaces the translucent background
        // that setInnerCaption() applies.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // Loading order: first a cached copy for image-url, else a download of that URL, else
        // loading by filename. Every callback reaches setImage() through didLoadImage().
        if (getImage() == null) {
            Uri url = URLForProperty("image-url");
            if (url != null) {
                // The cache key comes from the URL, so a later call with the same URL finds the
                // stored copy here.
                String key = getImageCacheNameForURL(url);
                UIImage cachedImage = getResourceLoader().cachedImageNamed(key);
                if (cachedImage == null) {
                    loadImageAtURL(url, key, new RunBlock() {
                        @Override
                        public void run(Object object) {
                            UIImage loadedImage = (UIImage)object;
                            didLoadImage(loadedImage);
                        }
                    });
                } else {
                    didLoadImage(cachedImage);
                }
            } else {
                loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object object) {
                        UIImage loadedImage = (UIImage) object;
                        didLoadImage(loadedImage);
                    }
                });
            }
            // Checked right after the loads start: unless a callback has already set an image, the
            // default image is shown until a load replaces it.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }

        // Returns border and shadow to their normal state for the new object.
        normalBorder();
        normalShadow();

        requestLayout();
    }

    public void setImage(UIImage image)
    {
        // The old image is released only after the photo view has switched to the new one.
        mPhotoView.setImage(image);

        releaseImage(mImage);
        mImage = retainImage(image);
    }

    public UIImage getImage()
    {
        return mImage;
    }

    public void setCaption(String caption)
    {
        mCaptionView.setCaption(caption);
        requestLayout();
    }

    public String getCaption()
    {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption)
    {
        mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    public String getSubcaption()
    {
        return mCaptionView.getSubcaption();
    }

    public void setScaleMode(UIView.UIViewContentMode contentMode)
    {
        mScaleMode = contentMode;
        // While maximized, the photo shows the maximize mode, so only the field changes here.
        // restorePhoto() applies mScaleMode when it animates back.
        if (!mPhotoMaximized) {
            mPhotoView.setScaleMode(contentMode);
        }
    }

    public UIView.UIViewContentMode getScaleMode()
    {
        return mScaleMode;
    }

    public void setMaximizeScaleMode(UIView.UIViewContentMode contentMode)
    {
        mMaximizeScaleMode = contentMode;
        // Applied at once only while maximized; otherwise applyMaximizeScaleMode() uses it at the
        // next maximize.
        if (mPhotoMaximized) {
            mPhotoView.setScaleMode(contentMode);
        }
    }

    private UIView.UIViewContentMode getMaximizeScaleMode()
    {
        return mMaximizeScaleMode;
    }

    public void setGravity(BKGeometry.BKGravity gravity)
    {
        mGravity = gravity;
        // While maximized, only the field is updated.
        if (!mPhotoMaximized) {
            mPhotoView.setGravity(gravity);
        }
    }

    public BKGeometry.BKGravity getGravity()
    {
        return mGravity;
    }

    public void setCaptionAlignment(NSText.NSTextAlignment alignment)
    {
        // The alignment is kept only by the caption view; mCaptionAlignment keeps its initial
        // value, which setObject() passes as the default.
        mCaptionView.setTextAlignment(alignment);
    }

    public NSText.NSTextAlignment getCaptionAlignment2()
    {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float captionHeight)
    {
        // Zero makes layoutSubviews() take the height from the caption view.
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public float getCaptionHeight()
    {
        // Returns the fixed height when it is positive; otherwise it returns the caption's fitted
        // height rather than the frame height that layout reads.
        if (mCaptionHeight > 0) {
            return mCaptionHeight;
        }
        return mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption)
    {
        mInnerCaption = innerCaption;
        // Turning the inner caption on sets a translucent white background; turning it off leaves
        // the background as it is.
        if (mInnerCaption) {
            setCaptionBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        requestLayout();
    }

    public boolean isInnerCaption()
    {
        return mInnerCaption;
    }

    public void setCaptionFont(UIFont font)
    {
        mCaptionView.setCaptionFont(font);
    }

    public UIFont getCaptionFont()
    {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(UIFont font)
    {
        mCaptionView.setSubcaptionFont(font);
    }

    public UIFont getSubcaptionFont()
    {
        return mCaptionView.getSubcaptionFont();
    }

    public void setCaptionColor(int color)
    {
        mCaptionColor = color;
        mCaptionView.setCaptionColor(mCaptionColor);
    }

    public int getCaptionColor()
    {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int color)
    {
        mSubcaptionColor = color;
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
    }

    public int getSubcaptionColor()
    {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(int color)
    {
        // didChangeTheme() derives the themed caption background from this stored color.
        mCaptionBackgroundColor = color;
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
    }

    public int getCaptionBackgroundColor()
    {
        return mCaptionBackgroundColor;
    }

    @Override
    public void setContentBorderWidth(float width)
    {
        // Only stored here; normalBorder() applies the width and color to the photo view.
        mBorderWidth = width;
    }

    @Override
    public void setContentBorderColor(int color)
    {
        mBorderColor = color;
    }

    public void didLoadImage(UIImage image)
    {
        // The target of the load callbacks in setObject(); it may run after the default image was
        // shown, and then replaces it.
        setImage(image);
    }

    @Override
    public void didChangeTheme(String themeName)
    {
        super.didChangeTheme(themeName);
        // An outer caption under Night gets a transparent background and the Night theme. Every
        // other case maps the stored background through the theme, and an inner caption uses White
        // in place of Night; for example, an inner caption under Night gets White.
        if (mInnerCaption || !themeName.equals("Night")) {
            if (mInnerCaption) {
                if (themeName.equals("Night")) {
                    themeName = "White";
                }
            }
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(themeName, mCaptionBackgroundColor));
            mCaptionView.setTheme(themeName);
        } else {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        }
    }

    private void attachPhotoToHostView()
    {
        ViewGroup hostView = getHostView();

        // Runs only while the photo is still inside this view. The frame is converted first so the
        // photo keeps its place on screen, and the result is saved for restorePhoto().
        if (UIView.isDescendantOfView(mPhotoView, this)) {
            // Convert rect from self to hostView.
            mPhotoView.setFrame(UIView.convertRect(mPhotoView.getFrame(), this, hostView));
            // Save photoFrame.
            mNormalPhotoFrame = mPhotoView.getFrame();
            // Move mPhotoView from self to hostView.
            hostView.addView(mPhotoView);
            // Makes this view the photo's touch responder while the photo is in the host view;
            // putPhotoBackInPlace() clears it.
            mPhotoView.setTouchResponder(this);
        }
    }

    private void putPhotoBackInPlace()
    {
        ViewGroup hostView = getHostView();

        if (!UIView.isDescendantOfView(mPhotoView, this)) {
            // Convert rect from hostView to self.
            mPhotoView.setFrame(UIView.convertRect(mPhotoView.getFrame(), hostView, this));
            // Move mPhotoView back to self.
            addView(mPhotoView);
            // Re-adding places the photo on top, so the caption is raised again, which an inner
            // caption needs to stay visible over it.
            bringChildToFront(mCaptionView);
            mPhotoView.setTouchResponder(null);
        }
    }

    private void maximizePhoto()
    {
        ViewGroup hostView = getHostView();
        // The target is the host's full extent from its own origin, because the photo's frame is
        // now in host coordinates.
        final Rect hostViewFrame = new Rect(0, 0, hostView.getWidth(), hostView.getHeight());

        if (UIView.isDescendantOfView(mPhotoView, hostView)) {
            // Grows the photo to the host over 300 ms in the normal scale mode; the change to the
            // maximize mode is a separate animation started when this one completes.
            BKAnimator.animateWithDuration(300, new Runnable() {
                        @Override
                        public void run() {
                            mPhotoView.resetZoom();
                            mPhotoView.lockLayout();
                            mPhotoView.setFrame(hostViewFrame);
                            mPhotoView.setScaleMode(mScaleMode);
                            mPhotoView.commitLayout();
                            resizeShadow();
                        }
                    },
                    new RunBlock() {
                        @Override
                        public void run(Object object) {
                            applyMaximizeScaleMode();
                            hideShadow();
                            mPhotoView.setPinchEnabled(true);
                            // The tap recognizer moves to the photo view, which now sits outside
                            // this view, so a tap on the maximized photo can restore it.
                            removeGestureRecognizer(mTapRecognizer);
                            mPhotoView.addGestureRecognizer(mTapRecognizer);
                        }
                    });
            // The flag and the pinch lock take effect at once, before the animation ends; the
            // completion block re-enables pinching.
            mPhotoMaximized = true;
            mPhotoView.setPinchEnabled(false);
            if (getDelegate() != null) {
                getDelegate().objectViewWillMaximizeContent(this);
            }
        }
    }

    private void restorePhoto()
    {
        ViewGroup hostView = getHostView();

        if (BKPinchImageView.isDescendantOfView(mPhotoView, hostView)) {
            // Animates over 500 ms back to the saved frame in the normal scale mode. Only when it
            // completes is the photo re-added here and its border, shadow and tap recognizer
            // restored.
            BKAnimator.animateWithDuration(500,
                    new Runnable() {
                        @Override
                        public void run() {
                            mPhotoView.resetZoom();
                            mPhotoView.lockLayout();
                            mPhotoView.setFrame(mNormalPhotoFrame);
                            mPhotoView.setScaleMode(mScaleMode);
                            mPhotoView.commitLayout();
                            resizeShadow();
                        }
                    },
                    new RunBlock() {
                        @Override
                        public void run(Object object) {
                            putPhotoBackInPlace();
                            normalBorder();
                            normalShadow();
                            mPhotoView.setPinchEnabled(true);
                            mPhotoView.removeGestureRecognizer(mTapRecognizer);
                            addGestureRecognizer(mTapRecognizer);
                        }
                    });
            // Cleared and reported to the delegate at the start of the animation, not when the
            // photo is back in place.
            mPhotoMaximized = false;
            mPhotoView.setPinchEnabled(false);
            if (getDelegate() != null) {
                getDelegate().objectViewDidRestoreContent(this);
            }
        }
    }

    private void applyMaximizeScaleMode()
    {
        // Called from the completion of maximizePhoto(), so the change to the maximize mode starts
        // only after the photo has reached full size, and it runs over 1200 ms.
        BKAnimator.animateWithDuration(1200, new Runnable() {
            @Override
            public void run() {
                mPhotoView.lockLayout();
                mPhotoView.setScaleMode(mMaximizeScaleMode);
                mPhotoView.commitLayout();
            }
        });
    }

    private void resetPhotoZoom()
    {
        // Animates the zoom back. On completion, a photo that is not maximized is returned to this
        // view, because every pinch on a normal photo first moves it to the host view.
        BKAnimator.animateWithDuration(300,
                    new Runnable() {
                        @Override
                        public void run() {
                            mPhotoView.resetZoom();
                        }
                    },
                    new RunBlock() {
                        @Override
                        public void run(Object object) {
                            if (!mPhotoMaximized) {
                                putPhotoBackInPlace();
                            }
                            mPhotoView.setPinchEnabled(true);
                        }
                    });
        // Pinching is off while the animation runs and is turned back on in the completion block.
        mPhotoView.setPinchEnabled(false);
    }

    public void freezeBookView()
    {
        // Freezes the enclosing book view, if any.
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(true,true);
        }
    }

    public void unfreezeBookView()
    {
        // Unfreezes the enclosing book view, if any.
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(false,true);
        }
    }

    public void dimOutBackground()
    {
        ViewGroup hostView = getHostView();

        // Each call makes a new overlay, even if one already exists. It starts fully transparent
        // with this view's bounds.
        mDimView = new BKView(getContext(), getBounds());
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0);

        // The overlay is inserted only when the photo is in the host view; otherwise it is created
        // but never added, and the fade below only changes its alpha.
        if (mPhotoView.getParent() == hostView) {
            // Insert the dim view just below the photo view.
            hostView.addView(mDimView, hostView.indexOfChild(mPhotoView));
        }

        BKAnimator.animateWithDuration(500,
                new Runnable() {
                    @Override
                    public void run() {
                        mDimView.setAlpha(1);
                    }
                });
    }

    public void dimUpBackground()
    {
        if (mDimView == null) {
            return;
        }

        // A final local holds this overlay, so the completion removes this one even if a later
        // dimOutBackground() replaces mDimView first.
        final BKView dimView = mDimView;
        BKAnimator.animateWithDuration(500,
                new Runnable() {
                    @Override
                    public void run() {
                        dimView.setAlpha(0);
                    }
                },
                new RunBlock() {
                    @Override
                    public void run(Object obj) {
                        dimView.removeFromSuperview();
                    }
                });
    }

    /**
     * The shadow hooks are empty here; the pinch, maximize and restore paths call them at fixed
     * points, so a subclass only overrides the visuals.
     */
    protected void normalShadow()
    {
        // You may override this method to set the normal shadow.
    }

    protected void floatingShadow()
    {
        // You may override this method to set the floating shadow.
    }

    protected void hideShadow()
    {
        // You may override this method to hide the shadow.
    }

    protected void resizeShadow()
    {
        // Invoked when the layout of the photo has been updated so that you
        // can update the shadow accordingly.
    }

    protected void normalBorder()
    {
        // Applies the stored width and color from setContentBorderWidth(), setContentBorderColor()
        // or setObject().
        mPhotoView.setBorderWidth(mBorderWidth);
        mPhotoView.setBorderColor(mBorderColor);
    }

    protected void hideBorder()
    {
        mPhotoView.setBorderWidth(0);
        mPhotoView.setBorderColor(Color.TRANSPARENT);
    }

    @Override
    public void zoomViewPinchBegunWithMotionEvent(BKPinchZoomView zoomView, MotionEvent motionEvent)
    {
        // A pinch on a normal photo lifts it into the host view so it can grow past this view,
        // which clips its bounds, and the book view is frozen during the gesture.
        if (!mPhotoMaximized) {
            attachPhotoToHostView();
            freezeBookView();
        }

        // Fades out any dim overlay while the fingers are down.
        dimUpBackground();
        hideBorder();
        floatingShadow();
    }

    @Override
    public void zoomViewPinchEndedWithMotionEvent(BKPinchZoomView zoomView, MotionEvent motionEvent)
    {
        // The final zoom scale picks the outcome. For example, 1.5 on a normal photo maximizes it
        // if allowed, 0.6 on a maximized photo restores it, and anything else, such as 1.1 or 0.6
        // on a normal photo, snaps the zoom back and keeps the current state.
        if (zoomView.getZoomScale() > 1.2 && !mPhotoMaximized) {
            if (canMaximizeContent()) {
                maximizePhoto();
                dimOutBackground();
                hideBorder();
                hideShadow();
            }
        } else if (zoomView.getZoomScale() < 0.8 && mPhotoMaximized) {
            restorePhoto();
            unfreezeBookView();
            hideBorder();
            hideShadow();
        } else {
            if (mPhotoMaximized) {
                resetPhotoZoom();
                // Dims again because the start of the pinch faded the overlay out.
                dimOutBackground();
                hideBorder();
                hideShadow();
            } else {
                resetPhotoZoom();
                unfreezeBookView();
                normalBorder();
                normalShadow();
            }
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer recognizer, MotionEvent event)
    {
        // Only tap recognizers are accepted, so any other recognizer that has this view as its
        // delegate gets no touches.
        if (recognizer instanceof UITapGestureRecognizer) {
            // Single tap to maximize the photo.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer recognizer)
    {
        if (!mPhotoMaximized) {
            // Converts the tap point to photo coordinates; only taps inside the image itself
            // maximize it.
            Point pt = recognizer.getLocationInView(mPhotoView);
            if (mPhotoView.isPointInsideImage(pt)) {
                if (canMaximizeContent()) {
                    attachPhotoToHostView();
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                    hideShadow();
                }
                // A tap inside the image is consumed even when maximizing is not allowed; other
                // taps go to the superclass.
                return;
            }
            super.didTapWithGestureRecognizer(recognizer);
        } else {
            // While maximized, the recognizer is on the photo view, so any tap on it restores the
            // photo.
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideShadow();
        }
    }

    @Override
    public boolean handleBackPressed(boolean animated)
    {
        // A back press while maximized restores the photo and reports that the press was handled.
        if (mPhotoMaximized) {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideShadow();
            return true;
        }
        return super.handleBackPressed(animated);
    }

    @Override
    public void release()
    {
        super.release();

        // A view released while maximized still tells the delegate the content was restored, which
        // balances the earlier maximize notice.
        if (mPhotoMaximized) {
            if (getDelegate() != null) {
                getDelegate().objectViewDidRestoreContent(this);
            }
        }

        mPhotoView.release();
        mCaptionView.release();
        releaseImage(mImage);
        mImage = null;
    }

}
