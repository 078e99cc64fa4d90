/*
 * Shows one photo object as an image view with a caption strip. The caption sits below the photo,
 * or over its bottom edge when the caption is inner. Static helpers work out the needed size from
 * object properties before any view exists. setObject copies properties into the subviews, then
 * starts image loads whose callbacks call didLoadImage or setHiddenImage. Every stored image is
 * paired with retainImage on assignment and releaseImage on replacement or in release(). Half-mode
 * crops are cached copies that are dropped whenever their source image changes. With dissolving
 * on, activation fades the photo out to reveal a second, hidden image behind it.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry.BKGravity;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIView.UIViewContentMode;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoView extends PapyrusObjectView {

    /**
     * Visible image view; it also hosts the mask view as a child, so the mask follows its frame.
     */
    protected BKImageView mPhotoView;
    /**
     * Created on the first setHiddenImage call and inserted at the photo view's index, which puts
     * it behind the photo. It stays hidden until a dissolving activation.
     */
    protected BKImageView mHiddenView;
    /**
     * Created only when the first non-null mask image arrives; flexible autoresizing keeps it
     * matched to the photo view.
     */
    protected UIImageView mMaskView;
    protected PapyrusCaptionView mCaptionView;

    private UIImage mImage;
    private UIImage mHiddenImage;
    /**
     * Cached crop of mImage from getHalfImageWithGravity; reset to null whenever mImage is
     * replaced.
     */
    protected UIImage mHalfImage;
    protected UIImage mHalfHiddenImage;
    private UIImage mMaskImage;
    private boolean mHalfMode;
    private BKGravity mHalfSide;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    /**
     * A value of 0 means unset; layout and getCaptionHeight then fall back to the caption view's
     * measured height.
     */
    private float mCaptionHeight;
    private boolean mInnerCaption;

    /**
     * Read only in didActivate and didDeactivate, so a change takes effect at the next activation.
     */
    private boolean mDissolving;

    /**
     * Resolves the size in order: content-size, then the filename image, then the URL's cache
     * name, then default-image. An outer caption then adds an 8dp gap plus its height. Example: a
     * 300x200 image with caption-height 40, not inner, gives 300 by 200 + DP2PX(8) + 40.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentBounds) {
        Size size = helper.resolveSizeForProperty("content-size");

        if (size.equals(new Size(0, 0))) {
            // Get size from image
            String imageCacheName = helper.valueForProperty("filename");
            // With no filename, the cache name of an already downloaded URL image can still supply
            // a size; this applies only when a URL is set.
            if (imageCacheName.length() == 0) {
                Uri url = helper.URLForProperty("url");
                if (url != null) {
                    imageCacheName = helper.getImageCacheNameForURL(url);
                }
            }
            if (imageCacheName.length() > 0) {
                size = PapyrusObjectView.getSizeForImageNamed(imageCacheName, helper);
            }
            // Still zero means no usable name, or an image whose size could not be read, so
            // default-image is tried last.
            if (size.equals(new Size(0, 0))) {
                // Get size from default-image
                String defaultImageCacheName = helper.valueForProperty("default-image");
                if (defaultImageCacheName.length() > 0) {
                    size = PapyrusObjectView.getSizeForImageNamed(defaultImageCacheName, helper);
                }
            }
        }

        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);
        // An inner caption overlays the photo, so it adds no height.
        if (!innerCaption) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            // Zero means caption-height is unset, so the caption is measured within the resolved
            // width.
            if (captionHeight == 0.0f) {
                captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, helper);
            }
            // This 8dp gap must match spaceHeight in layoutSubviews; otherwise the photo and
            // caption frames will not fit the size computed here.
            if (captionHeight > 0.0f) {
                size.height += DisplayUtils.DP2PX(8.0f);
                size.height += captionHeight;
            }
        }

        return size;
    }

    /**
     * Returns the tallest caption among the items at this width, so several photos can share one
     * caption height. An empty list gives 0. The fonts use the same property names and defaults as
     * setObject, so measured heights agree with what the caption view renders.
     */
    public static float getCaptionHeightForPhotoItems(ArrayList<PapyrusPhotoItem> photoItems, float width, PapyrusObjectHelper helper) {
        float captionHeight = 0.0f;
        
        UIFont captionFont =    helper.resolveFontForProperty("caption-font", "0.8");
        UIFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.6");
        
        for (PapyrusPhotoItem photoItem : photoItems) {
            float h = PapyrusCaptionView.getHeightThatFitsInWidth(width, photoItem.getCaption(), photoItem.getSubcaption(),
                                                                  captionFont, subcaptionFont);
            if (h > captionHeight) { captionHeight = h; }
        }
        
        return captionHeight;
    }

    public PapyrusPhotoView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * The view has a transparent background, takes no touches and clips its children. Center as
     * the half side means no half cropping. Caption text defaults to opaque black, and the caption
     * background to transparent.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(0);
        setUserInteractionEnabled(false);
        setClipsToBounds(true);
        mHalfSide = BKGravity.Center;
        mCaptionColor = Color.argb(255,0,0,0);
        mSubcaptionColor = Color.argb(255,0,0,0);
        mCaptionBackgroundColor = 0;
    }

    /**
     * Autoresizing is off for both subviews because layoutSubviews sets their frames explicitly.
     * The caption starts with an empty rect until it is first measured.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();

        mPhotoView = new BKImageView(getContext(), getBounds());
        mPhotoView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPhotoView.setBackgroundColor(0);
        mPhotoView.setScaleMode(UIView.UIViewContentMode.FIT);
        mPhotoView.setGravity(BKGravity.Center);
        addView(mPhotoView);

        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0,0,0,0));
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(0);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        addView(mCaptionView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Caption view에 대한 레이아웃 조정
        if (mCaptionView.getBounds().size().equals(new Size(0,0)) && mCaptionHeight == 0.0f) {
            // Runs only while the caption view's size is still zero and no fixed height is set. It
            // measures the caption once against the full bounds so its height can be read below.
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        float height = 0.0f;
        if (mCaptionHeight != 0.0f) {
            height = mCaptionHeight;
        }
        else {
            height = mCaptionView.getHeight();
        }

        // The caption reserves space only when it has height and is not inner; an inner caption
        // keeps its height but overlaps the photo.
        boolean showingCaption = (height > 0.0f && !mInnerCaption);
        float spaceHeight = showingCaption ? DisplayUtils.DP2PX(8.0f) : 0.0f;
        float aspectHeight = showingCaption ? height : 0.0f;

        // Photo view에 대한 레이아웃을 자동으로 조정
        float photoViewWidth = getBounds().width;
        float photoViewHeight = getBounds().height - (aspectHeight + spaceHeight);
        // Frames are reset only when the size changes. The hidden view gets the same frame so the
        // dissolve lines up the two images.
        if (!mPhotoView.getBounds().size().equals(new Size(photoViewWidth, photoViewHeight))) {
            mPhotoView.setFrame(new Rect(0.0f, 0.0f, photoViewWidth, photoViewHeight));
            if (mHiddenView != null) {
                mHiddenView.setFrame(new Rect(0.0f, 0.0f, photoViewWidth, photoViewHeight));
            }
        }

        // Caption view에 대한 레이아웃을 자동으로 조정
        float captionViewX = 0.0f;
        // The caption is always anchored to the bottom edge, in both inner and outer modes.
        float captionViewY = getBounds().height - height;
        float captionViewWidth = getBounds().width;
        float captionViewHeight = height;
        if (!mCaptionView.getFrame().equals(new Rect(captionViewX, captionViewY, captionViewWidth, captionViewHeight))) {
            mCaptionView.setFrame(new Rect(captionViewX, captionViewY, captionViewWidth, captionViewHeight));
        }
    }

    @Override
    public void setObject(PapyrusObject inObject, PapyrusObjectHelper inHelper) {
        super.setObject(inObject, inHelper);

        // assign image from downloaded file

        setImage(inObject.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));
        setHiddenImage(imageForProperty("hidden-image", false));
        setMaskImage(stretchedImageForProperty("mask-image"));

        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));

        // Each current subview setting is passed as the fallback, so a missing property keeps the
        // present value.
        setScaleMode(contentModeForProperty("scale-mode", mPhotoView.getScaleMode()));
        setActualMode(boolValueForProperty("actual-mode", false));
        setGravity(gravityForProperty("content-gravity", mPhotoView.getGravity()));

        setHalfMode(boolValueForProperty("half-mode", false));
        setHalfSide(gravityForProperty("half-side", BKGravity.Center));
        setFloating(boolValueForProperty("floating", false));

        setDissolving(boolValueForProperty("dissolving", false));

        setCaptionFont(inHelper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(inHelper.resolveFontForProperty("subcaption-font", "0.6"));

        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        setCaptionHeight(inHelper.resolveLengthForProperty("caption-height"));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        // Runs after setInnerCaption, so an explicit color replaces its translucent white.
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // downloading image from url
        if (getImage() == null) {
            // A URL wins over filename. A cached image is applied at once; otherwise it is
            // downloaded and passed to didLoadImage.
            Uri url = URLForProperty("url");
            if (url != null) {
                String imageCacheName = getImageCacheNameForURL(url);
                UIImage cachedImage = getResourceLoader().cachedImageNamed(imageCacheName);
                if (cachedImage == null) {
                    loadImageAtURL(url, imageCacheName, new RunBlock() {
                        public void run(Object param) {
                            UIImage image = (UIImage) param;
                            didLoadImage(image);
                        }
                    });
                }
                else {
                    didLoadImage(cachedImage);
                }
            }
            else {
                // Without a URL, the filename image is loaded through the resource loader, with
                // the same didLoadImage callback.
                RunBlock runBlock = new RunBlock() {
                    public void run(Object param) {
                        UIImage image = (UIImage) param;
                        didLoadImage(image);
                    }
                };
                loadImageForProperty("filename", runBlock);
            }

            // If no callback has set an image yet, the default image is shown; a later
            // didLoadImage replaces it.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }

        // assign hidden image if needed
        if (getHiddenImage() == null) {
            // The callback ignores a null result, so the default image set below stays in place.
            RunBlock runBlock = new RunBlock() {
                public void run(Object param) {
                    UIImage image = (UIImage) param;
                    if (image != null) {
                        setHiddenImage(image);
                    }
                }
            };
            loadImageForProperty("hidden-image", runBlock);

            if (getHiddenImage() == null) {
                setHiddenImage(getDefaultImage());
            }
        }
    }

    /**
     * Releases the old image, retains the new one, and drops the cached half crop because it came
     * from the old image. It then shows the half-mode variant. Passing null clears the photo.
     */
    public void setImage(UIImage image) {
        releaseImage(mImage);
        mImage = retainImage(image);

        releaseImage(mHalfImage);
        mHalfImage = null;

        mPhotoView.setImage(getImageForHalfMode(mHalfMode, mHalfSide));
    }

    public UIImage getImage() {
        return mImage;
    }

    /**
     * Because setObject always calls this, every bound view gets a hidden view. It takes the photo
     * view's frame at creation time, and layoutSubviews keeps it in step afterwards.
     */
    public void setHiddenImage(UIImage image) {
        releaseImage(mHiddenImage);
        mHiddenImage = retainImage(image);

        releaseImage(mHalfHiddenImage);
        mHalfHiddenImage = null;

        if (mHiddenView == null) {
            mHiddenView = new BKImageView(getContext(), mPhotoView.getFrame());
            mHiddenView.setBackgroundColor(0);
            mHiddenView.setHidden(true);
            addView(mHiddenView, indexOfChild(mPhotoView));
        }

        mHiddenView.setImage(getHiddenImageForHalfMode(mHalfMode, mHalfSide));
    }

    public UIImage getHiddenImage() {
        return mHiddenImage;
    }

    /**
     * The mask view is built only for a non-null image and is added inside the photo view, so it
     * draws over the photo.
     */
    public void setMaskImage(UIImage maskImage) {
        releaseImage(mMaskImage);
        mMaskImage = retainImage(maskImage);

        if (mMaskView == null && mMaskImage != null) {
            mMaskView = new UIImageView(getContext());
            mMaskView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
            mMaskView.setBackgroundColor(0);
            mPhotoView.addView(mMaskView);
        }

        if (mMaskImage != null) {
            mMaskView.setImage(mMaskImage);
        }
    }

    public UIImage getMaskImage() {
        return mMaskImage;
    }

    /**
     * Layout is requested because the caption height changes the photo's frame.
     */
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

    public void setScaleMode(UIViewContentMode scaleMode) {
        mPhotoView.setScaleMode(scaleMode);
    }

    public UIViewContentMode getScaleMode() {
        return mPhotoView.getScaleMode();
    }

    public void setActualMode(boolean actualMode) {
        mPhotoView.setActualMode(actualMode);
    }

    public boolean getActualMode() {
        return mPhotoView.isActualMode();
    }

    public void setGravity(BKGravity gravity) {
        mPhotoView.setGravity(gravity);
    }

    public BKGravity getGravity() {
        return mPhotoView.getGravity();
    }

    /**
     * Reapplies the image variants for the new mode; crops are built on demand by the getters
     * below.
     */
    public void setHalfMode(boolean halfMode) {
        mHalfMode = halfMode;

        if (mImage != null) {
            mPhotoView.setImage(getImageForHalfMode(halfMode, mHalfSide));
        }
        if (mHiddenView != null && mHiddenImage != null) {
            mHiddenView.setImage(getHiddenImageForHalfMode(mHalfMode, mHalfSide));
        }
    }

    public boolean isHalfMode() {
        return mHalfMode;
    }

    public void setHalfSide(BKGravity halfSide) {
        mHalfSide = halfSide;

        if (mImage != null) {
            mPhotoView.setImage(getImageForHalfMode(mHalfMode, mHalfSide));
        }
        if (mHiddenView != null && mHiddenImage != null) {
            mHiddenView.setImage(getHiddenImageForHalfMode(mHalfMode, mHalfSide));
        }
    }

    public BKGravity getHalfSide() {
        return mHalfSide;
    }

    public void setFloating(boolean floating) {
        mPhotoView.setFloating(floating);
    }

    public boolean isFloating() {
        return mPhotoView.isFloating();
    }

    public void setDissolving(boolean dissolving) {
        mDissolving = dissolving;
    }

    public boolean isDissolving() {
        return mDissolving;
    }

    public void setCaptionAlignment(NSText.NSTextAlignment alignment) {
        mCaptionView.setTextAlignment(alignment);
    }

    public NSText.NSTextAlignment getCaptionAlignment2() {
        return mCaptionView.getTextAlignment2();
    }

    /**
     * Layout is requested because this height fixes the caption frame and shrinks the photo.
     */
    public void setCaptionHeight(float height) {
        mCaptionHeight = height;
        requestLayout();
    }

    public float getCaptionHeight() {
        // A positive fixed height wins; otherwise the caption view's fitting height is returned.
        float calculatedHeight = (mCaptionHeight > 0.0f) ? mCaptionHeight : mCaptionView.getHeightThatFits();
        return calculatedHeight;
    }

    /**
     * Turning the inner caption on sets a translucent white background with alpha 156. Turning it
     * off leaves the background color as it is.
     */
    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        if (mInnerCaption) {
            setCaptionBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        requestLayout();
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setCaptionFont(UIFont font) {
        mCaptionView.setCaptionFont(font);
    }

    public UIFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(UIFont font) {
        mCaptionView.setSubcaptionFont(font);
    }

    public UIFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    /**
     * The color is stored as well as forwarded, so setObject can pass it back as the fallback for
     * caption-color.
     */
    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(mCaptionColor);
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    /**
     * didChangeTheme reads this stored value to derive the themed background.
     */
    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    /**
     * With dissolving on, the hidden view copies the photo's scale and actual mode and is shown
     * behind it. After a delay of 400, the photo's alpha animates to 0 over 2000, revealing the
     * hidden image.
     */
    @Override
    protected void didActivate() {
        super.didActivate();
        if (mDissolving) {
            mHiddenView.setScaleMode(mPhotoView.getScaleMode());
            mHiddenView.setActualMode(mPhotoView.isActualMode());
            mHiddenView.setHidden(false);
            BaseKit.performBlockAfterDelay(400, new Runnable(){
                @Override
                public void run() {
                    BKAnimator.animateWithDuration(2000, new Runnable(){
                        @Override
                        public void run() {
                            mPhotoView.setAlpha(0.0f);
                        }
                    });
                }
            });
        }
    }

    /**
     * Restores full photo alpha and hides the hidden view, so the next activation starts the
     * dissolve again.
     */
    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        if (mDissolving) {
            mPhotoView.setAlpha(1.0f);
            if (mHiddenView != null) {
                mHiddenView.setHidden(true);
            }
        }
    }

    /**
     * Shared target of the image-load callbacks; it routes the result through setImage, so retain,
     * release and half-mode handling apply.
     */
    public void didLoadImage(UIImage image) {
        setImage(image);
    };

    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // Night with an outer caption uses a transparent background and the Night caption theme.
        // An inner caption in Night switches to the White theme instead, and every other case maps
        // the stored background color through getColorForTheme.
        if (mInnerCaption || !theme.equals("Night")) {
            if (mInnerCaption && theme.equals("Night")) {
                theme = "White";
            }
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        } else {
            mCaptionView.setBackgroundColor(0);
            mCaptionView.setTheme("Night");
        }
    }

    /**
     * Returns the full image unless half mode is on with a side other than Center. The crop is
     * made once and kept until setImage clears it.
     */
    protected UIImage getImageForHalfMode(boolean halfMode, BKGravity halfSide) {
        if (!halfMode || halfSide == BKGravity.Center || mImage == null) {
            return mImage;
        }

        if (mHalfImage == null) {
            mHalfImage = retainImage(mImage.getHalfImageWithGravity(halfSide));
        }

        return mHalfImage;
    }

    /**
     * Same rule as getImageForHalfMode, applied to the hidden image and its own cache.
     */
    protected UIImage getHiddenImageForHalfMode(boolean halfMode, BKGravity halfSide) {
        if (!halfMode || halfSide == BKGravity.Center || mHiddenImage == null) {
            return mHiddenImage;
        }

        if (mHalfHiddenImage == null) {
            mHalfHiddenImage = retainImage(mHiddenImage.getHalfImageWithGravity(halfSide));
        }

        return mHalfHiddenImage;
    }

    @Override
    public void release() {
        // Releases all five retained images and nulls them, after the superclass has done its own
        // release.
        super.release();

        releaseImage(mImage);
        mImage = null;

        releaseImage(mHiddenImage);
        mHiddenImage = null;

        releaseImage(mHalfImage);
        mHalfImage = null;

        releaseImage(mHalfHiddenImage);
        mHalfHiddenImage = null;

        releaseImage(mMaskImage);
        mMaskImage = null;
    }

}
