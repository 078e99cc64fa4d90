/*
 * Shows a zoomable photo with a caption and subcaption, placed either in a band below the photo or
 * overlaid on its bottom edge. setObject reads the image and the caption styling from the object's
 * properties. For the image it falls back in turn to a cached or downloaded image-url, then a
 * filename load, then a default image. layoutSubviews divides the bounds between the
 * BKImageScrollView and the PapyrusCaptionView, and didChangeTheme recolors the caption band. The
 * current image is retained while shown and released when it is replaced or the view is released.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoScrollView extends PapyrusObjectView {

    protected PapyrusCaptionView            mCaptionView;
    protected BKImageScrollView             mPhotoView;
    private   UIImage                       mImage;
    /**
     * Zero means the caption height comes from the caption view's fitted size; a positive value
     * fixes it.
     */
    private   float                         mCaptionHeight;
    /**
     * When true, the caption overlays the bottom of the photo instead of taking space beneath it.
     */
    private   boolean                       mInnerCaption;
    private   int                           mCaptionColor;
    private   int                           mSubcaptionColor;
    private   int                           mCaptionBackgroundColor;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        // Uses the same sizing rules as PapyrusPhotoView.
        return (PapyrusPhotoView.getSizeWithHelper(helper, frame));
    }

    public PapyrusPhotoScrollView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        /* attributes */
        setBackgroundColor(Color.TRANSPARENT);
        setEnabled(true);

        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.TRANSPARENT;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mPhotoView = new BKImageScrollView(getContext(), getBounds());
        // Both subviews skip autoresizing because layoutSubviews sets their frames itself.
        mPhotoView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoView.setScaleMode(UIView.UIViewContentMode.FILL);
        // Zoom runs from 1x to 3x by default; setObject can change the upper limit through
        // max-scale.
        mPhotoView.setMaximumImageScale(3.0f);
        mPhotoView.setMinimumImageScale(1.0f);
        mPhotoView.setBounces(false);
        mPhotoView.setBouncesZoom(true);
        this.addView(mPhotoView);

        // Starts with an empty frame; layoutSubviews sizes it on the first pass.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        this.addView(mCaptionView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // A caption that has never been sized, with no fixed height, is first fitted inside the
        // full bounds so its natural height can be read below.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(this.getBounds());
            mCaptionView.sizeToFit();
        }

        float captionHeight = (mCaptionHeight == 0) ? mCaptionView.getHeight() : mCaptionHeight;
        boolean showCaption = (captionHeight > 0 && !mInnerCaption);
        // Only an outer caption takes space, plus an 8dp gap. Example: bounds 300x400, a 40px
        // caption and a 16px gap give a 300x344 photo frame and a 300x40 caption frame at y 360.
        // An inner caption leaves the photo at 300x400, with the caption over its bottom 40px.
        float captionParam = (showCaption) ? captionHeight + DisplayUtils.DP2PX(8) : 0;

        float px = getBounds().width;
        float py = getBounds().height - captionParam;

        // Frames are reassigned only when they differ, so repeated layout passes change nothing.
        if (!mPhotoView.getBounds().size().equals(new Size(px, py)))
            mPhotoView.setFrame(new Rect(0, 0, px, py));

        float sx = 0;
        float sy = getBounds().height - captionHeight;
        float sw = getBounds().width;
        float sh = captionHeight;

        if (!mCaptionView.getFrame().equals(new Rect(sx, sy, sw, sh)))
            mCaptionView.setFrame(new Rect(sx, sy, sw, sh));
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // With lazy loading no image is set here, and the fallback chain below starts a load
        // instead.
        setImage(object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        // Each default is the current value, so an absent property keeps what initAttributes or
        // initSubviews set.
        setScaleMode(contentModeForProperty("scale-mode", mPhotoView.getScaleMode()));
        setMaxScale(floatValueForProperty("max-scale", 3.0f));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        // setInnerCaption runs before the caption-background-color lookup. An inner caption's
        // translucent white therefore becomes the default, which an explicit property can still
        // override.
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        if (getImage() == null) {
            Uri imageURL = URLForProperty("image-url");
            if (imageURL != null) {
                // A cached image is used at once; otherwise it is downloaded under the same cache
                // name and applied through didLoadImage.
                String cacheName = getImageCacheNameForURL(imageURL);
                UIImage cachedImage = getResourceLoader().cachedImageNamed(cacheName);
                if (cachedImage == null) {
                    loadImageAtURL(imageURL, cacheName, new RunBlock() {
                        @Override
                        public void run(Object arg) {
                            UIImage image = (UIImage)arg;
                            didLoadImage(image);
                        }
                    });
                } else {
                    didLoadImage(cachedImage);
                }
            } else {
                loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object arg) {
                        UIImage image = (UIImage)arg;
                        didLoadImage(image);
                    }
                });
            }
            // Checked after the load has been started: if the callback has not set an image yet,
            // the default image shows until it does.
            if (getImage() == null)
                setImage(getDefaultImage());
        }

        requestLayout();
    }

    public void setImage(UIImage image) {
        // The new image goes to the photo view before the old one is released; retainImage and
        // releaseImage keep one hold on whatever mImage refers to.
        mPhotoView.setImage(image);
        releaseImage(mImage);
        mImage = retainImage(image);
    }

    public UIImage getImage() {
        return (mImage);
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
        requestLayout();
    }

    public String getCaption() {
        return (mCaptionView.getCaption());
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    public String getSubcaption() {
        return (mCaptionView.getSubcaption());
    }

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mPhotoView.setScaleMode(scaleMode);
    }

    public UIView.UIViewContentMode getScaleMode() {
        return (mPhotoView.getScaleMode());
    }

    public void setZoomScale(float zoomScale) {
        mPhotoView.setZoomScale(zoomScale);
    }

    public float getZoomScale() {
        return (mPhotoView.getZoomScale());
    }

    public void setZoomable(boolean zoomable) {
        mPhotoView.setZoomable(zoomable);
    }

    public boolean isZoomable() {
        return (mPhotoView.isZoomable());
    }

    public void setMaxScale(float maxScale) {
        mPhotoView.setMaximumImageScale(maxScale);
    }

    public float getMaxScale() {
        return (mPhotoView.getMaximumImageScale());
    }

    public Rect getImageFrame() {
        return (mPhotoView.getImageFrame());
    }

    public void setCaptionAlignment(NSText.NSTextAlignment textAlignment) {
        mCaptionView.setTextAlignment(textAlignment);
    }

    public NSText.NSTextAlignment getCaptionAlignment2() {
        return (mCaptionView.getTextAlignment2());
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public float getCaptionHeight() {
        // A fixed height wins. Otherwise an unsized caption view is set to the full bounds and
        // fitted, as in layoutSubviews, before it is measured.
        if (mCaptionHeight > 0)
            return (mCaptionHeight);
        if (mCaptionView.getBounds().size().equals(new Size(0, 0))) {
            mCaptionView.setFrame(this.getBounds());
            mCaptionView.sizeToFit();
        }
        return (mCaptionView.getHeightThatFits());
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        // Turning the inner caption on sets a translucent white background; turning it off leaves
        // the background as it is.
        if (mInnerCaption)
            setCaptionBackgroundColor(Color.argb(156, 255, 255, 255));
        requestLayout();
    }

    public boolean isInnerCaption() {
        return (mInnerCaption);
    }

    public void setCaptionFont(UIFont captionFont) {
        mCaptionView.setCaptionFont(captionFont);
    }

    public UIFont getCaptionFont() {
        return (mCaptionView.getCaptionFont());
    }

    public void setSubcaptionFont(UIFont subcaptionFont) {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    public UIFont getSubcaptionFont() {
        return (mCaptionView.getSubcaptionFont());
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(captionColor);
    }

    public int getCaptionColor() {
        return (mCaptionColor);
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public int getSubcaptionColor() {
        return (mSubcaptionColor);
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(captionBackgroundColor);
    }

    public int getCaptionBackgroundColor() {
        return (mCaptionBackgroundColor);
    }

    public void didLoadImage(UIImage image) {
        setImage(image);
    }

    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // In Night, an outer caption gets a transparent band with Night text, while an inner
        // caption keeps a light band and is themed as White. Other themes map the stored
        // background color through PapyrusUtil.
        if (mInnerCaption || !theme.equals("Night")) {
            if (mInnerCaption && theme.equals("Night"))
                theme = "White";
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        } else {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        }
    }

    @Override
    public void release() {
        super.release();
        // Drops this view's hold on the current image; the photo view's image is not cleared here.
        releaseImage(mImage);
        mImage = null;
    }

}
