/*
 * Shows a one-row strip of photo thumbnails for a Papyrus object. Tapping a thumbnail zooms it to
 * fill the host view, where the user can page through all photos full-size with captions, and a
 * further tap shrinks it back. setObject reads the photo items and styling properties from the
 * helper while layout is locked, then reloads the tile view once. Selecting a tile runs
 * maximizePhoto, freezeBookView and dimOutBackground, and the zoom animation's completion builds
 * the page scroll view. A later tap runs dismissMaximizedPhoto, restorePhoto, unfreezeBookView and
 * dimUpBackground, with mLastThumbnailIndex, mLastPhotoFrame and the shared tap recognizer
 * carrying state between those steps.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Serves as data source and delegate for both the thumbnail tile view and the full-size page
 * scroll view, so both read their content from mPhotoArray.
 */
public class PapyrusPhotoRollView extends PapyrusObjectView implements
        BKPageScrollView.DataSource, BKPageScrollView.Delegate,
        BKTileView.DataSource, BKTileView.Delegate {

    /**
     * One tile per entry of mPhotoArray; with a single row, a tile's IndexPath.column is the photo
     * index.
     */
    protected BKTileView mThumbnailList;
    /**
     * A single image view that is moved into the host view to animate between a thumbnail's frame
     * and the full host frame; it is hidden whenever no zoom animation runs.
     */
    protected BKImageView mZoomingView;
    /**
     * Full-size pager laid over the host view while maximized; created in presentMaximizedPhoto
     * and set to null in dismissMaximizedPhoto.
     */
    protected BKPageScrollView mMaximumPhotos;
    protected PapyrusCaptionView mCaptionView;
    /**
     * Becomes true as soon as the zoom-in starts, not when it ends, and false when the zoom-out
     * starts; it decides whether a tap dismisses the photo or goes to the superclass.
     */
    protected boolean mPhotoMaximized;
    /**
     * Thumbnail hidden during a zoom animation, kept so the completion block can show it again.
     */
    protected UIView mLastThumbnailCell;
    /**
     * Photo index the zoom animations start from or return to; it holds Integer.MAX_VALUE - 1
     * until a tile is first selected.
     */
    protected int mLastThumbnailIndex;
    protected int mLastThumbnailOffset;
    /**
     * Pager page shown last, whose zoom is reset to 1 when another page comes up;
     * Integer.MAX_VALUE - 1 means no page has been shown yet.
     */
    protected int mLastPhotoIndex;
    /**
     * Host-view frame of the full-size image, captured in dismissMaximizedPhoto and used by
     * restorePhoto as the starting frame of the zoom-out.
     */
    protected Rect mLastPhotoFrame;
    /**
     * Dimming layer in the host view beneath the zooming photo and the pager; null when nothing is
     * dimmed.
     */
    protected BKView mDimView;
    /**
     * Single-tap recognizer moved between this view and the pager, attached to whichever one is in
     * front and enabled only while a photo is maximized.
     */
    protected UITapGestureRecognizer mTapRecognizer;
    /**
     * While true, changes to the items, tile size and spacing skip reloading the tile view;
     * commitLayout does one reload and clears the flag.
     */
    protected boolean mLockLayout;

    protected ArrayList<PapyrusPhotoItem> mPhotoArray;

    private int mDimColor;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    private UIFont mCaptionFont;
    private UIFont mSubcaptionFont;
    private UIView.UIViewContentMode mMaximizeScaleMode;
    private float mCaptionHeight;
    private boolean mInnerCaption;
    private NSText.NSTextAlignment mCaptionAlignment;

    /**
     * Returns content-size when it is non-zero. Otherwise the width comes from the width property
     * and the height from the photo height, and a zero width becomes the photo width times the
     * item count. Example: width 0 and two items whose widest image is 400 give a photo width of
     * 200 and a content width of 400. Unless inner-caption is true, a positive caption height,
     * taken from caption-height or else from getCaptionHeightInWidth, is added beneath with a gap.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect)
    {
        Size contentSize = helper.resolveSizeForProperty("content-size");

        if (contentSize.equals(new Size(0, 0)))
        {
            ArrayList<PapyrusPhotoItem> array = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);

            Size photoSize = getPhotoSizeForItems(array, helper);

            contentSize.width = helper.resolveLengthForProperty("width");
            contentSize.height = photoSize.height;

            if (contentSize.width == 0.f) {
                contentSize.width = photoSize.width * array.size();
            }
        }

        if (helper.boolValueForProperty("inner-caption", false) == false)
        {
            float captionHeight = helper.resolveLengthForProperty("caption-height");

            if (captionHeight == 0)
                captionHeight = getCaptionHeightInWidth(contentSize.width, helper);

            if (captionHeight > 0)
            {
                // 8 dp gap between the photos and the caption, converted to pixels and added only
                // when a caption is present.
                contentSize.height += DisplayUtils.DP2PX(8);
                contentSize.height += captionHeight;
            }
        }

        return contentSize;
    }

    /**
     * Width comes from getPhotoWidthForItems. When the height property is zero, the height becomes
     * the smallest image height scaled to that width, and then both sides are multiplied by
     * content-ratio, which defaults to 1. Example: width 200 with images of 400x300 and 800x400
     * scales them to heights 150 and 100, so the height is 100; a ratio of 1.5 then gives 300x150.
     * An explicit height skips the ratio.
     */
    private static Size getPhotoSizeForItems(ArrayList<PapyrusPhotoItem> itemArray, PapyrusObjectHelper helper) {

        float contentWidth = getPhotoWidthForItems(itemArray, helper);
        float contentHeight = helper.resolveLengthForProperty("height");

        Size photoSize = new Size(contentWidth, contentHeight);

        if (photoSize.height == 0.f) {

            if (itemArray.size() > 0) {
                // Starts at the largest float so the first measurable image sets the minimum;
                // images of zero width are skipped, which avoids dividing by zero.
                photoSize.height = Float.MAX_VALUE;

                for (PapyrusPhotoItem item : itemArray)
                {
                    Size s0 = PapyrusObjectView.getSizeForImageNamed(item.getFilename(), helper);

                    if (s0.width > 0.f)
                    {
                        float h = s0.height * contentWidth / s0.width;
                        photoSize.height = Math.min(photoSize.height, h);
                    }
                }
            }

            float contentRatio = helper.floatValueForProperty("content-ratio", 1.f);

            photoSize.width *= contentRatio;
            photoSize.height *= contentRatio;
        }
        return photoSize;
    }

    /**
     * Per-photo width. A positive photo-width is returned unchanged. Otherwise the width property,
     * or failing that the widest image, is split evenly across the items. Example: width 600 with
     * three items gives 200. With no items, the undivided value is returned.
     */
    private static float getPhotoWidthForItems(ArrayList<PapyrusPhotoItem> itemArray, PapyrusObjectHelper helper) {
        float contentWidth = helper.resolveLengthForProperty("photo-width");

        if (contentWidth > 0.f)
            return contentWidth;

        contentWidth = helper.resolveLengthForProperty("width");

        if (contentWidth == 0.f)
        {
            for (PapyrusPhotoItem item : itemArray) {

                Size imageSize = helper.getSizeForImageNamed(item.getFilename());
                contentWidth = Math.max(contentWidth, imageSize.width);
            }
        }

        if (itemArray.size() > 0)
            contentWidth = contentWidth / itemArray.size();

        return contentWidth;
    }

    public PapyrusPhotoRollView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Sets the defaults that the property lookups in setObject fall back on: white dim color,
     * black caption text, a transparent caption background, FIT when maximizing and left-aligned
     * captions.
     */
    public void initAttributes() {
        super.initAttributes();
        mPhotoArray = new ArrayList<PapyrusPhotoItem>();
        mDimColor = Color.argb(0xff, 0xff, 0xff, 0xff);
        mCaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mSubcaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mCaptionBackgroundColor = Color.argb(0x00, 0x00, 0x00, 0x00);
        mMaximizeScaleMode = UIView.UIViewContentMode.FIT;
        mCaptionAlignment = NSText.NSTextAlignment.Left;
        // Integer.MAX_VALUE - 1 marks "no index yet"; pageScrollViewDidMoveToPageAtIndex compares
        // against exactly this value.
        mLastPhotoIndex = Integer.MAX_VALUE - 1;
        mLastThumbnailIndex = Integer.MAX_VALUE - 1;
        // The recognizer is created disabled and is switched on only once the maximized pager is
        // shown.
        initTapRecognizer();
    }

    public void initSubviews() {
        super.initSubviews();

        // Fills the bounds and resizes with them; having a single row keeps IndexPath.row at 0
        // everywhere this class builds index paths.
        mThumbnailList = new BKTileView(getContext(), getBounds());
        mThumbnailList.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mThumbnailList.setDataSource(this);
        mThumbnailList.setDelegate(this);
        mThumbnailList.setNumberOfRows(1);
        mThumbnailList.setNumberOfColumns(0);
        mThumbnailList.setBackgroundColor(0);
        mThumbnailList.setClipChildren(true);
        addView(mThumbnailList);

        // Zero-sized and hidden until maximizePhoto or restorePhoto moves it into the host view;
        // autoresizing is off, so only the animations set its frame.
        mZoomingView = new BKImageView(getContext(), new Rect(0, 0, 0, 0));
        mZoomingView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mZoomingView.setHidden(true);
        addView(mZoomingView);
    }

    /**
     * Reloads the thumbnails on each layout pass, except while setObject holds the lock or there
     * are no photos.
     */
    protected void layoutSubviews() {
        super.layoutSubviews();
        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    /**
     * The pager and the dim view live in the host view, not inside this view, so they are removed
     * here by hand; otherwise they would remain in the host view after this view moves.
     */
    protected void didMoveToSuperview() {
        if (mPhotoMaximized && mMaximumPhotos != null) {
            mMaximumPhotos.removeFromSuperview();
        }
        if (mDimView != null) {
            mDimView.removeFromSuperview();
            mDimView = null;
        }
    }

    /**
     * Calls didTapWithGestureRecognizer by name on each single tap; this view is the delegate, so
     * gestureRecognizerShouldReceiveTouch can let the recognizer's touches through.
     */
    private void initTapRecognizer() {
        mTapRecognizer = new UITapGestureRecognizer();
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        mTapRecognizer.setEnabled(false);
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Locks layout so that adding each item and applying tile size and spacing do not each reload
     * the tile view; commitLayout reloads once at the end. Items are appended to mPhotoArray.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        lockLayout();

        ArrayList<PapyrusPhotoItem> array =
                PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
        for (PapyrusPhotoItem item : array)
            addPhotoItem(item);

        // Tile size is the computed per-photo size, the same value that getSizeWithHelper uses for
        // the height.
        Size size = getPhotoSizeForItems(array, helper);
        setPhotoSize(size);

        setPhotoSpacing(helper.resolveLengthForProperty("photo-spacing"));

        // Each style lookup falls back to the current field value, so the defaults from
        // initAttributes apply when a property is absent.
        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        setDimColor(colorForProperty("dim-color", mDimColor));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        // A caption-height of 0 lets pageScrollViewDidMoveToPageAtIndex size the caption to its
        // text.
        setCaptionHeight(floatValueForProperty("caption-height", 0.0f));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        commitLayout();
    }

    public void setMaximizeScaleMode(UIView.UIViewContentMode scaleMode) {
        mMaximizeScaleMode = scaleMode;
    }

    public UIView.UIViewContentMode getMaximizeScaleMode() {
        return mMaximizeScaleMode;
    }

    /**
     * Every thumbnail uses this size, and tileViewGetCellForTileAtIndex also renders thumbnail
     * images at it.
     */
    public void setPhotoSize(Size size) {
        mThumbnailList.setTileSize(size);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    public Size getPhotoSize() {
        return mThumbnailList.getTileSize();
    }

    public void setPhotoSpacing(float spacing) {
        mThumbnailList.setTileSpacing(spacing);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    public float getPhotoSpacing() {
        return mThumbnailList.getTileSpacing();
    }

    public void setDimColor(int color) {
        mDimColor = color;
    }

    public int getDimColor() {
        return mDimColor;
    }

    public void setCaptionAlignment(NSText.NSTextAlignment align) {
        mCaptionAlignment = align;
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionAlignment;
    }

    public void setCaptionHeight(float captionHeight) { mCaptionHeight = captionHeight; }

    /**
     * An unset height (0 or less) falls back to getMaximumCaptionHeight, which gives 0.
     */
    public float getCaptionHeight() {
        return mCaptionHeight > 0 ? mCaptionHeight : getMaximumCaptionHeight();
    }

    public void setInnerCaption(boolean innerCaption) { mInnerCaption = innerCaption; }

    public boolean isInnerCaption() { return mInnerCaption; }

    public void setCaptionFont(UIFont font) {
        mCaptionFont = font;
    }

    public UIFont getCaptionFont() {
        return mCaptionFont;
    }

    public void setSubcaptionFont(UIFont font) {
        mSubcaptionFont = font;
    }

    public UIFont getSubcaptionFont() {
        return mSubcaptionFont;
    }

    public void setCaptionColor(int color) { mCaptionColor = color; }

    public int getCaptionColor() { return mCaptionColor; }

    public void setSubcaptionColor(int color) { mSubcaptionColor = color; }

    public int getSubcaptionColor() { return mSubcaptionColor; }

    public void setCaptionBackgroundColor(int color) { mCaptionBackgroundColor = color; }

    public int captionBackgroundColor() { return mCaptionBackgroundColor; }

    /**
     * The caption view follows the new theme only when the caption sits outside the photo and no
     * caption-background-color is set; outside the maximized state there is no caption view, so
     * nothing happens.
     */
    @Override
    public void didChangeTheme(String newTheme) {
        super.didChangeTheme(newTheme);

        String backgroundColor = getObject().valueForProperty("caption-background-color");
        if (mInnerCaption == false && backgroundColor.length() == 0) {
            if (mCaptionView != null) {
                mCaptionView.setTheme(newTheme);
            }
        }
    }

    /**
     * Empties the photo list and, unless layout is locked, reloads so that no tiles remain.
     */
    private void resetPhotoItems() {
        mPhotoArray.clear();

        if (!mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    private void addPhotoItem(PapyrusPhotoItem item) {
        mPhotoArray.add(item);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    private void lockLayout()
    {
        mLockLayout = true;
    }

    /**
     * Ends the batch started by lockLayout with a single reload when photos exist, then unlocks.
     */
    private void commitLayout()
    {
        if (mPhotoArray.size() > 0) {
            mThumbnailList.reloadData();
        }

        mLockLayout = false;
    }

    /**
     * Zooms the selected thumbnail to fill the host view. It needs mLastThumbnailIndex set and
     * that tile's cell loaded. The zooming view starts at the cell's frame converted to host
     * coordinates, in FILL like the thumbnail, and the real cell is hidden so that only the
     * zooming view appears to move. Over 300 ms it grows to the host bounds in mMaximizeScaleMode.
     * On completion it is hidden, the cell is shown, the tap is enabled and the pager is built.
     */
    private  void maximizePhoto()
    {
        final ViewGroup hostView = getHostView();

        BKTileView.IndexPath path = new BKTileView.IndexPath(0, mLastThumbnailIndex);
        final BKImageView cell = (BKImageView) mThumbnailList.getCellForTileAtIndexPath(path);
        PapyrusPhotoItem item = mPhotoArray.get(mLastThumbnailIndex);

        mZoomingView.setFrame(UIView.convertRect(cell.getFrame(), (View) cell.getParent(), hostView));

        // Uses the full image rather than the tile's thumbnail, because this view is enlarged to
        // the host size.
        UIImage image = getImageNamed(item.getFilename(), avoidsImageCaching());;

        mZoomingView.setImage(image);
        mZoomingView.setScaleMode(UIView.UIViewContentMode.FILL);

        mZoomingView.setHidden(false);
        UIView.addView(hostView, mZoomingView);

        mLastThumbnailCell = cell;
        UIView.setHidden(cell, true);

        BKAnimator.animateWithDuration(300,
            new Runnable() {
                public void run() {
                    // The frame change and the scale-mode change are applied between lockLayout
                    // and commitLayout, so they take effect together.
                    mZoomingView.lockLayout();
                    mZoomingView.setFrame(UIView.getBounds(hostView));
                    mZoomingView.setScaleMode(mMaximizeScaleMode);
                    mZoomingView.commitLayout();
                }
            },
            new RunBlock() {
                public void run(Object arg) {
                    mZoomingView.setHidden(true);
                    UIView.setHidden(mLastThumbnailCell, false);
                    mTapRecognizer.setEnabled(true);
                    presentMaximizedPhoto();
                    mLastThumbnailCell = null;
                }
            }
        );

        // Set right away, before the animation ends; the tap stays disabled until the completion
        // block, so no tap can dismiss a pager that does not exist yet.
        mPhotoMaximized = true;

        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    /**
     * Reverses maximizePhoto. It depends on dismissMaximizedPhoto having set mLastPhotoFrame, and
     * on the cell for mLastThumbnailIndex being loaded, which didTapWithGestureRecognizer ensures
     * by scrolling that tile into view first. The zooming view starts at the full image's frame in
     * mMaximizeScaleMode and shrinks over 300 ms to the cell's frame in FILL. On completion the
     * cell reappears and the tap is disabled.
     */
    private void restorePhoto()
    {
        final ViewGroup hostView = getHostView();

        BKTileView.IndexPath path = new BKTileView.IndexPath(0, mLastThumbnailIndex);
        final BKImageView cell = (BKImageView) mThumbnailList.getCellForTileAtIndexPath(path);
        PapyrusPhotoItem item = mPhotoArray.get(mLastThumbnailIndex);

        Rect frame = mLastPhotoFrame;

        mZoomingView.lockLayout();
        mZoomingView.setFrame(frame);

        UIImage image = getImageNamed(item.getFilename(), avoidsImageCaching());;

        mZoomingView.setImage(image);
        mZoomingView.setScaleMode(mMaximizeScaleMode);

        mZoomingView.setHidden(false);
        mZoomingView.commitLayout();

        mLastThumbnailCell = cell;
        UIView.setHidden(cell, true);

        BKAnimator.animateWithDuration(300,
                new Runnable() {
                    public void run() {
                        mZoomingView.lockLayout();
                        mZoomingView.setFrame(UIView.convertRect(cell.getFrame(), (View) cell.getParent(), hostView));
                        mZoomingView.setScaleMode(UIView.UIViewContentMode.FILL);
                        mZoomingView.commitLayout();
                    }
                },
                new RunBlock() {
                    public void run(Object arg) {
                        mZoomingView.setHidden(true);
                        UIView.setHidden(mLastThumbnailCell, false);
                        mTapRecognizer.setEnabled(false);
                        mLastThumbnailCell = null;
                    }
                }
        );

        // Cleared at the start of the zoom-out, and the delegate is told now, not after the
        // animation finishes.
        mPhotoMaximized = false;

        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    /**
     * Builds the full-size pager over the host view; it is called only from the completion of
     * maximizePhoto, once the zooming view has reached full size. The caption view is a child of
     * the pager and starts transparent, and pageScrollViewDidMoveToPageAtIndex fills it in and
     * fades it in.
     */
    private void presentMaximizedPhoto()
    {
        ViewGroup hostView = getHostView();

        mMaximumPhotos = new BKPageScrollView(getContext(), UIView.getBounds(hostView));
        mMaximumPhotos.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mMaximumPhotos.setBackgroundColor(0);
        mMaximumPhotos.setDataSource(this);
        mMaximumPhotos.setDelegate(this);

        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);

        mCaptionView.setTextAlignment(mCaptionAlignment);
        mCaptionView.setCaptionFont(mCaptionFont);
        mCaptionView.setSubcaptionFont(mSubcaptionFont);
        mCaptionView.setCaptionColor(mCaptionColor);
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
        mCaptionView.setAlpha(0.0f);
        mMaximumPhotos.addView(mCaptionView);

        mMaximumPhotos.setPageSpacing(DisplayUtils.DP2PX(5));
        mMaximumPhotos.setTouchResponder(this);
        mMaximumPhotos.reloadData();
        // Opens on the tapped photo without animation, so it lines up with the zooming view that
        // was just hidden.
        mMaximumPhotos.setCurrentPage(mLastThumbnailIndex, false);

        UIView.addView(hostView, mMaximumPhotos);

        // Moves the tap recognizer onto the pager, which now covers this view, so a tap on the
        // full photo reaches didTapWithGestureRecognizer.
        removeGestureRecognizer(mTapRecognizer);
        mMaximumPhotos.addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Takes down the pager. Before removing it, it records where the image of page
     * mLastThumbnailIndex sits in host coordinates, so restorePhoto can start from that frame; the
     * caller must first set that index to the current page. The tap recognizer goes back to this
     * view.
     */
    private void dismissMaximizedPhoto()
    {
        ViewGroup hostView = getHostView();

        BKImageScrollView scrollView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex(mLastThumbnailIndex);

        mLastPhotoFrame = scrollView.convertRect(scrollView.getImageFrame(), hostView);

        mMaximumPhotos.setTouchResponder(null);
        mMaximumPhotos.removeFromSuperview();
        mMaximumPhotos.removeGestureRecognizer(mTapRecognizer);
        addGestureRecognizer(mTapRecognizer);

        mCaptionView = null;
        mMaximumPhotos = null;
    }

    /**
     * Freezes the enclosing book view while a photo is maximized; if this view is not inside a
     * book view, nothing happens.
     */
    private void freezeBookView()
    {
        PapyrusBookView bookView =
                PapyrusBookView.getBookViewForDescendant(this);

        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    private void unfreezeBookView()
    {
        PapyrusBookView bookView =
                PapyrusBookView.getBookViewForDescendant(this);

        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    /**
     * Adds a dim layer in mDimColor over the whole host and fades it in over 500 ms. When the
     * zooming view is already in the host view, the layer is re-added at that view's index so it
     * is drawn beneath the zooming photo; this is why tileViewDidSelectCellAtIndexPath calls
     * maximizePhoto first.
     */
    private void dimOutBackground()
    {
        ViewGroup hostView = getHostView();

        mDimView = new BKView(getContext(), UIView.getBounds(hostView));
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0.0f);
        UIView.addView(hostView, mDimView);

        if (mZoomingView.getParent() == hostView) {
            int index = hostView.indexOfChild(mZoomingView);
            UIView.addView(hostView, mDimView, index);
        }

        BKAnimator.animateWithDuration(500,
                new Runnable() {
                    public void run() {
                        mDimView.setAlpha(1.0f);
                    }
                });
    }

    /**
     * Fades the dim layer out over 500 ms, then removes it and clears the field.
     */
    private void dimUpBackground()
    {
        BKAnimator.animateWithDuration(500,
                new Runnable() {
                    public void run() {
                        mDimView.setAlpha(0.0f);
                    }
                },
                new RunBlock() {
                    public void run(Object arg) {
                        mDimView.removeFromSuperview();
                        mDimView = null;
                    }
                }
        );
    }

    /**
     * The pager has one page per photo, in mPhotoArray order.
     */
    public int getNumberOfPagesInPageScrollView(BKPageScrollView thiz) {
        return mPhotoArray.size();
    }

    /**
     * Builds a full-size page that can zoom from scale 1 to 6, in mMaximizeScaleMode. When the
     * image is not available at once, an asynchronous load is started whose callback sets the
     * image later.
     */
    public UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView thiz, int index) {

        final BKImageScrollView photoView = new BKImageScrollView(getContext(), thiz.getBounds());

        final PapyrusPhotoItem item = mPhotoArray.get(index);
        photoView.setImage(getImageNamed(item.getFilename(), avoidsImageCaching()));
        photoView.setScaleMode(mMaximizeScaleMode);
        photoView.setMinimumImageScale(1.f);
        photoView.setMaximumImageScale(6.f);
        photoView.setBackgroundColor(0);
        photoView.setClipChildren(true);

        if (photoView.getImage() == null) {
            loadImageForName(item.getFilename(), new RunBlock() {
                public void run(Object arg) {
                    UIImage image = (UIImage) arg;

                    photoView.setImage(image);
                }
            });

            // If the loader has not delivered the image by the time it returns, the default image
            // is shown until the callback replaces it.
            if (photoView.getImage() == null) {
                photoView.setImage(getDefaultImage());
            }
        }

        return photoView;
    }

    /**
     * These page callbacks do nothing; only page moves and the start of a drag change anything
     * here.
     */
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView thiz, int index) {

    }

    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView thiz, int index) {

    }

    /**
     * Updates and places the caption for the new page and resets the zoom of the page left behind.
     * With a caption height of 0, the caption is sized to its text within the pager and pinned to
     * the bottom; otherwise it is a full-width band of height mCaptionHeight. Example: a pager
     * height of 1000 and a caption height of 120 give the frame (0, 880, width, 120).
     */
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView thiz, final int index, boolean animated) {

        PapyrusPhotoItem item = mPhotoArray.get(index);

        mCaptionView.setCaption(item.getCaption());
        mCaptionView.setSubcaption(item.getSubcaption());

        float y, w, h;
        if (mCaptionHeight == 0) {
            mCaptionView.setFrame(mMaximumPhotos.getBounds());
            mCaptionView.sizeToFit();
            y = mMaximumPhotos.getBounds().height - mCaptionView.getBounds().height;
            w = mCaptionView.getBounds().width;
            h = mCaptionView.getBounds().height;
        }
        else {
            y = mMaximumPhotos.getBounds().height - mCaptionHeight;
            w = mMaximumPhotos.getBounds().width;
            h = mCaptionHeight;
        }
        mCaptionView.setFrame(new Rect(0, y, w, h));

        // Fades the caption back in after pageScrollViewWillBeginDragging faded it out; without
        // animation it appears at once.
        if (animated) {
            BKAnimator.animateWithDuration(200,
                    new Runnable() {
                        public void run() {
                            mCaptionView.setAlpha(1.0f);
                        }
                    });
        }
        else {
            mCaptionView.setAlpha(1.0f);
        }

        // Raised each time because pages are added to the same pager as the caption view and could
        // cover it.
        mMaximumPhotos.bringChildToFront(mCaptionView);

        if (mLastPhotoIndex != index) {
            // reset the zoom of the page that was shown before
            if (mLastPhotoIndex != Integer.MAX_VALUE - 1) {
                // The previous page can already be unloaded, in which case there is no view to
                // reset.
                BKImageScrollView scrollView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);
                if (scrollView != null) {
                    scrollView.setZoomScale(1);
                }
            }
            mLastPhotoIndex = index;
        }
    }

    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView thiz) {

    }

    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView thiz) {

    }

    /**
     * Hides the caption while the user drags between pages.
     */
    public void pageScrollViewWillBeginDragging(BKPageScrollView thiz) {

        BKAnimator.animateWithDuration(200,
                new Runnable() {
                    public void run() {
                        mCaptionView.setAlpha(0.0f);
                    }
                });
    }

    public void pageScrollViewDidEndDragging(BKPageScrollView thiz) {

    }

    public void pageScrollViewWillBeginAnimation(BKPageScrollView thiz) {

    }

    public void pageScrollViewDidEndAnimation(BKPageScrollView thiz) {

    }

    /**
     * Scroll and zoom callbacks do nothing; getViewForZoomingInScrollView returns null, so no zoom
     * view is offered from here.
     */
    public void scrollViewWillBeginDragging(UIScrollViewBase thiz) {

    }

    public void scrollViewDidEndDragging(UIScrollViewBase thiz, boolean decelerate) {

    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase thiz) {

    }

    public void scrollViewDidEndDecelerating(UIScrollViewBase thiz) {

    }

    public void scrollViewDidScroll(UIScrollViewBase thiz) {

    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase thiz) {

    }

    public View getViewForZoomingInScrollView(UIScrollViewBase thiz) {
        return null;
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase thiz, View view) {

    }

    public void scrollViewDidZoom(UIScrollViewBase thiz) {

    }

    public void scrollViewDidEndZooming(UIScrollViewBase thiz, View view, float scale) {

    }

    public void scrollViewWillBeginPulling(UIScrollViewBase thiz) {

    }

    public void scrollViewDidEndPulling(UIScrollViewBase thiz, boolean refresh) {

    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase thiz) {

    }

    /**
     * One tile per photo.
     */
    public int getNumberOfTilesInTileView(BKTileView thiz) {
        return mPhotoArray.size();
    }

    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView thiz, BKTileView.IndexPath indexPath) {
        return true;
    }

    /**
     * Builds a thumbnail cell rendered at the tile size in FILL. If no thumbnail is available yet,
     * it starts loading the image and asks for the thumbnail again once the load finishes; until
     * then the default-image property, also at tile size, is shown. The setup sits between
     * lockLayout and commitLayout.
     */
    public UIView tileViewGetCellForTileAtIndex(BKTileView thiz, int index) {
        final BKImageView imageView = new BKImageView(getContext());

        final PapyrusPhotoItem item = mPhotoArray.get(index);

        imageView.lockLayout();
        imageView.setImage(getThumbnailImageNamed(item.getFilename(), mThumbnailList.getTileSize()));
        imageView.setScaleMode(UIView.UIViewContentMode.FILL);

        if (imageView.getImage() == null) {
            loadImageForName(item.getFilename(), new RunBlock() {
                public void run(Object arg) {
                    UIImage image = getThumbnailImageNamed(
                            item.getFilename(), mThumbnailList.getTileSize());
                            imageView.setImage(image);
                }
            });

            if (imageView.getImage() == null) {
                imageView.setImage(thumbnailImageForProperty("default-image", mThumbnailList.getTileSize()));
            }
        }
        imageView.commitLayout();

        return imageView;
    }

    public UIView getViewForHeaderInTileView(BKTileView thiz) {
        return null;
    }

    public UIView getHiddenViewForHeaderInTileView(BKTileView thiz) {
        return null;
    }

    public UIView getViewForFooterInTileView(BKTileView thiz) {
        return null;
    }

    public UIView getHiddenViewForFooterInTileView(BKTileView thiz) {
        return null;
    }

    public void tileViewWillDisplayCellAtIndexPath(BKTileView thiz, BKTileView.IndexPath indexPath) {

    }

    public void tileViewDidLoadCellAtIndexPath(BKTileView thiz, BKTileView.IndexPath indexPath) {

    }

    public void tileViewWillUnloadCellAtIndexPath(BKTileView thiz, BKTileView.IndexPath indexPath) {

    }

    public void tileViewDidRequestToRefresh(BKTileView thiz) {

    }

    /**
     * Starts maximizing only when no photo is maximized and the superclass allows it. With one
     * row, the column is the photo index. The order matters: maximizePhoto puts the zooming view
     * into the host view before dimOutBackground places the dim layer beneath it.
     */
    public void tileViewDidSelectCellAtIndexPath(BKTileView thiz, BKTileView.IndexPath indexPath) {

        if (!mPhotoMaximized && canMaximizeContent()) {

            mThumbnailList.getIndexPathForTileAtPoint(new Point(0, 0));
            mLastThumbnailIndex = indexPath.column;
            mLastThumbnailOffset = indexPath.column;

            maximizePhoto();
            freezeBookView();
            dimOutBackground();
        }
    }

    public void tileViewDidLongPressCellAtIndexPath(BKTileView thiz, BKTileView.IndexPath indexPath) {

    }

    /**
     * The recognizer's own touches are always accepted, both while it sits on this view and while
     * it sits on the pager; other recognizers defer to the superclass.
     */
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent touch) {
        if (gestureRecognizer == mTapRecognizer) {
            return true;
        }
        return super.gestureRecognizerShouldReceiveTouch(gestureRecognizer, touch);
    }

    /**
     * While maximized, a tap shrinks the current page back. The matching tile is scrolled into
     * view without animation so that its cell exists and supplies the target frame, and the index
     * is updated. Then dismiss, restore, unfreeze and undim run in that order, since restorePhoto
     * needs the frame that dismissMaximizedPhoto records. Other taps go to the superclass.
     */
    public void didTapWithGestureRecognizer(UIGestureRecognizer sender) {

        if (mPhotoMaximized) {
            int currentIndex = mMaximumPhotos.getCurrentPage();

            BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, currentIndex);
            mThumbnailList.scrollTileAtIndexPathToVisible(indexPath, false);

            mLastThumbnailIndex = mMaximumPhotos.getCurrentPage();

            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
        }
        else {
            super.didTapWithGestureRecognizer(sender);
        }
    }

    /**
     * If the view is released while maximized, the delegate still gets
     * objectViewDidRestoreContent, pairing it with the earlier objectViewWillMaximizeContent call.
     */
    public void release() {
        super.release();

        if (mPhotoMaximized) {
            if (getDelegate() != null) {
                getDelegate().objectViewDidRestoreContent(this);
            }
        }
    }

    /**
     * Always 0, so getCaptionHeight returns 0 unless a positive height has been set.
     */
    private float getMaximumCaptionHeight() {
        return 0.0f;
    }
}
