/*
 * Displays one zoomable image inside a scroll view, with an optional gutter strip pinned to the
 * left or right edge. setObject reads the object's properties and applies scale mode, zoom and
 * gutter settings. When no image came straight from the properties, it fetches one from a URL, the
 * resource cache or a property-driven loader, and falls back to a default image. Loaded images
 * arrive through didLoadImage, which funnels into setImage so the view holds one retained image at
 * a time. The gutter view is placed by hand in layoutGutterView on each layout pass and whenever
 * the alignment changes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as delegate for the gesture recognizers of its image scroll view, which are hooked up in
 * initSubviews.
 */
public class PapyrusComicView extends PapyrusObjectView implements UIGestureRecognizer.Delegate {

    /**
     * Overlay added above the scroll view; it has no autoresizing, so layoutGutterView must place
     * it after each bounds change.
     */
    private UIImageView mGutterView;

    /**
     * Image currently retained by this view; setImage and release keep its retain and release
     * calls balanced.
     */
    private UIImage mImage;

    private BKImageScrollView mImageView;

    private PapyrusObject.PapyrusGutterAlignment mGutterAlignment;

    /**
     * Always returns an empty size, whatever helper and boundary are passed.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rc) {
        return new Size(0, 0);
    }

    public PapyrusComicView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);

        // With None, layoutGutterView leaves the gutter frame untouched until another alignment is
        // set.
        mGutterAlignment = PapyrusObject.PapyrusGutterAlignment.None;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Starts at the current bounds; the flexible-size mask then keeps it matching as this view
        // resizes.
        mImageView = new BKImageScrollView(getContext(), getBounds());
        // flexible width and height
        mImageView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setScaleMode(UIView.UIViewContentMode.FILL);
        mImageView.setZoomable(true);
        mImageView.setZoomScale(1.0f);
        mImageView.setContentOffset(new Point(0, 0));
        mImageView.setBounces(false);
        mImageView.setBouncesZoom(false);
        mImageView.setShowsScrollIndicator(false);
        // Makes this view the delegate of each recognizer the scroll view has at this point;
        // recognizers added later are not covered by this loop.
        for (UIGestureRecognizer gestureRecognizer : mImageView.getGestureRecognizers()) {
            gestureRecognizer.setDelegate(this);
        }
        addView(mImageView);

        // The gutter starts hidden; setObject shows it only when gutter-hidden resolves to false.
        mGutterView = new UIImageView(getContext(), getGutterImage());
        mGutterView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mGutterView.setContentMode(UIView.UIViewContentMode.FILL);
        mGutterView.setHidden(true);
        addView(mGutterView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // Runs after the superclass layout so the gutter uses the bounds just laid out.
        layoutGutterView();
    }

    //--------------------------------------------------------------------------------
    // Accessing Object Information
    //--------------------------------------------------------------------------------

    @Override
    public void setObject(PapyrusObject papyrusObject, PapyrusObjectHelper helper) {

        super.setObject(papyrusObject, helper);

        // Lazy-loading objects start with no image, which sends them down the loading path below
        // instead of reading the image property now.
        setImage(papyrusObject.isLazyLoading() ? null : imageForProperty("image", isImageDownloadable()));
        setScaleMode(contentModeForProperty("scale-mode", getScaleMode()));
        setZoomable(boolValueForProperty("zoomable", isZoomable()));
        // The current alignment is the fallback, so an object without gutter-align keeps the
        // previous value, None after initAttributes.
        setGutterAlignment(gutterAlignmentForProperty("gutter-align", mGutterAlignment));
        // Defaults to hidden when the property is absent.
        setGutterHidden(boolValueForProperty("gutter-hidden", true));

        if (getImage() == null) {
            Uri imageURL = URLForProperty("image-url");
            if (imageURL != null) {
                // A cache hit is shown at once; only a miss starts a URL load whose callback hands
                // the result to didLoadImage.
                String cacheName = getImageCacheNameForURL(imageURL);
                UIImage cachedImage = getResourceLoader().cachedImageNamed(cacheName);
                if (cachedImage == null) {
                    loadImageAtURL(imageURL, null, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            UIImage image = (UIImage) param;
                            didLoadImage(image);
                        }
                    });
                } else {
                    didLoadImage(cachedImage);
                }
            } else {
                // Without image-url, the image property itself is resolved through the loader and
                // delivered to the same callback.
                loadImageForProperty("image", new RunBlock() {
                    @Override
                    public void run(Object param) {
                        UIImage image = (UIImage) param;
                        didLoadImage(image);
                    }
                });
            }

            // If no loader callback has set an image by now, the default image fills in; a later
            // callback replaces it through didLoadImage.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }
    }

    /**
     * The scroll view is updated first; then the old image is released and the new one retained,
     * so this view keeps one retained image.
     */
    public void setImage(UIImage image) {
        mImageView.setImage(image);
        releaseImage(mImage);
        mImage = retainImage(image);
    }

    public UIImage getImage() {
        return mImage;
    }

    public BKImageScrollView getImageView() {
        return mImageView;
    }

    //--------------------------------------------------------------------------------
    // Setting Scaling and Zooming Options
    //--------------------------------------------------------------------------------

    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        mImageView.setGravity(gravity);
    }

    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }

    public void setZoomable(boolean zoomable) {
        mImageView.setZoomable(zoomable);
    }

    public boolean isZoomable() {
        return mImageView.isZoomable();
    }

    public void setZoomScale(float zoomScale) {
        mImageView.setZoomScale(zoomScale);
    }

    public float getZoomScale() {
        return mImageView.getZoomScale();
    }

    /**
     * Offsets are handled inside the scroll view, so this override ignores the request and the
     * matching getter always reports the origin.
     */
    @Override
    public void setContentOffset(Point contentOffset) {
        // do nothing
    }

    @Override
    public Point getContentOffset() {
        return new Point(0, 0);
    }

    //--------------------------------------------------------------------------------
    // Aligning Gutters
    //--------------------------------------------------------------------------------

    public void setGutterAlignment(PapyrusObject.PapyrusGutterAlignment gutterAlignment) {
        mGutterAlignment = gutterAlignment;
        layoutGutterView();
    }

    public PapyrusObject.PapyrusGutterAlignment getGutterAlignment() {
        return mGutterAlignment;
    }

    public void setGutterHidden(boolean hidden) {
        mGutterView.setHidden(hidden);
    }

    public boolean isGutterHidden() {
        // Mirrors the gutter view's hidden flag; no separate field stores it.
        return mGutterView.isHidden() ? true : false;
    }

    //--------------------------------------------------------------------------------
    // Other Methods
    //--------------------------------------------------------------------------------

    @Override
    public boolean avoidsImageCaching() {
        String value = valueForProperty("avoids-image-caching");
        // Caching is avoided unless the property is exactly "no"; a missing value or any other
        // text, even "No", returns true.
        return ((value == null) || (!value.equals("no"))) ? true : false;
    }

    public void scrollToBottom() {
        mImageView.scrollToBottom();
    }

    public void didLoadImage(UIImage image) {
        setImage(image);
    }

    //--------------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------------

    private UIImage getGutterImage() {
        return UIImage.getResourceImageNamed("comicview_gutter");
    }

    /**
     * Only Left and Right move the gutter; with None the frame keeps its previous value. In both
     * cases the strip spans this view's full height and takes the gutter image's width.
     */
    private void layoutGutterView() {
        Size imageSize = UIImage.safeImage(mGutterView.getImage()).getSize();
        if (mGutterAlignment == PapyrusObject.PapyrusGutterAlignment.Left) {
            float x = -(mGutterView.getBounds().width / 2.0f);
            float w = imageSize.width;
            float h = getBounds().height;
            mGutterView.setFrame(new Rect(x, 0, w, h));
        } else if (mGutterAlignment == PapyrusObject.PapyrusGutterAlignment.Right) {
            // Centers the strip on the right edge: with a 320-wide view and a 20-wide image, x is
            // 310 and the strip covers 310 to 330, half outside the bounds.
            float x = getBounds().width - (imageSize.width / 2.0f);
            float w = imageSize.width;
            float h = getBounds().height;
            mGutterView.setFrame(new Rect(x, 0, w, h));
        }
    }

    //--------------------------------------------------------------------------------
    // UIGestureRecognizer.Delegate Methods
    //--------------------------------------------------------------------------------

    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        super.didTapWithGestureRecognizer(gestureRecognizer);
    }

    //--------------------------------------------------------------------------------
    // Releasing Resources
    //--------------------------------------------------------------------------------

    @Override
    public void release() {
        super.release();
        
        // The scroll view is released after the superclass, then the retained image; nulling the
        // field means a second release passes null to releaseImage.
        mImageView.release();

        releaseImage(mImage);
        mImage = null;
    }
}
