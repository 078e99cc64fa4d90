/*
 * Shows a row of photos, one per page, with captions and a page indicator, and on tap enlarges the
 * current photo into a full-screen pager laid over the host view. The photo item list feeds both
 * the inline pager and the full-screen pager through the same data source callbacks, which tell
 * the two apart by comparing the scroll view argument. Style setters store a value and push it to
 * already loaded inline pages, while pages created later read the stored fields. Enlarging and
 * restoring animate a hidden image view between the inline frame and the host bounds, freeze the
 * surrounding book view and fade a dim layer in or out.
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

public class PapyrusMultiPhotoView extends PapyrusObjectView implements BKPageScrollView.Delegate, BKPageScrollView.DataSource {
    /**
     * Height of the page indicator strip at the bottom of the view. The size estimate and the
     * layout both reserve it, plus an 8dp gap.
     */
    private static float PAGECONTROL_HEIGHT = DisplayUtils.DP2PX(20.f);
    protected ArrayList<PapyrusPhotoItem> mPhotoArray;
    protected BKPageScrollView mPhotoList;
    /**
     * Full-screen pager, created only when an enlarge animation finishes and set back to null by
     * dismissMaximizedPhoto. It is therefore null while the enlarge animation is still running.
     */
    protected BKPageScrollView mMaximumPhotos;
    protected PapyrusPageControl mPageControl;
    protected PapyrusCaptionView mCaptionView;
    protected BKView mDimView;
    /**
     * Image view that is moved into the host view to carry the photo between its inline frame and
     * the full host bounds during both transitions. It stays hidden at other times.
     */
    protected BKImageView mZoomingView;
    protected UITapGestureRecognizer mTapRecognizer;
    /**
     * Set as soon as an enlarge starts and cleared as soon as a restore starts, not when the
     * animations finish. Taps and back presses branch on it.
     */
    protected boolean mPhotoMaximized;
    /**
     * Page index of the photo being shown full screen. Integer.MAX_VALUE - 1 serves as the
     * "nothing recorded" sentinel, checked before resetting the zoom of a previous page.
     */
    protected int mLastPhotoIndex;
    /**
     * While true, adding photo items only appends them. The single reload happens in commitLayout.
     */
    protected boolean mLockLayout;
    protected float mPhotoSpacing;
    private UIView.UIViewContentMode mScaleMode;
    private int mDimColor;
    private UIFont mCaptionFont;
    private UIFont mSubcaptionFont;
    private NSText.NSTextAlignment mCaptionAlignment;
    private float mCaptionHeight;
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;

    /**
     * Estimates the view size before it exists. A zero "content-size" falls back to the largest
     * width and the largest height across all photo images, taken separately. For example, photos
     * of 300x200 and 400x150 give 400x200. With outer captions, the height then grows by the
     * caption height plus an 8dp gap when that caption height is positive, and always by another
     * 8dp plus the indicator height.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        ArrayList<PapyrusPhotoItem> photoArray = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
        Size size = helper.resolveSizeForProperty("content-size");
        // Zero means the property was not given, so the size is derived from the images instead.
        if (size.equals(new Size(0, 0))) {
            for (PapyrusPhotoItem item : photoArray) {
                Size size_ = getSizeForImageNamed(item.getFilename(), helper);
                size.width = Math.max(size.width, size_.width);
                size.height = Math.max(size.height, size_.height);
            }
        }
        if (!helper.boolValueForProperty("inner-caption", false)) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            // No explicit caption height, so it is measured from the captions at the resolved
            // content width.
            if (captionHeight == 0) {
                captionHeight = PapyrusPhotoView.getCaptionHeightForPhotoItems(photoArray, size.width, helper);
            }
            if (captionHeight > 0) {
                size.height += DisplayUtils.DP2PX(8.f);
                size.height += captionHeight;
            }
            size.height += DisplayUtils.DP2PX(8.f) + PAGECONTROL_HEIGHT;
        }
        return size;
    }

    public PapyrusMultiPhotoView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Sets defaults that setObject later passes as fallbacks to its property lookups. The tap
     * recognizer is attached here, before any subview exists.
     */
    public void initAttributes() {
        super.initAttributes();
        mPhotoArray = new ArrayList<>();
        mDimColor = Color.argb(0xff, 0xff, 0xff, 0xff);
        mCaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mSubcaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mCaptionBackgroundColor = Color.argb(0x00, 0x00, 0x00, 0x00);
        mPhotoSpacing = DisplayUtils.DP2PX(20.f);
        mScaleMode = UIView.UIViewContentMode.FIT;
        mCaptionAlignment = NSText.NSTextAlignment.Left;
        // Sentinel meaning no page index has been recorded yet.
        mLastPhotoIndex = Integer.MAX_VALUE - 1;
        initTapRecognizer();
    }

    /**
     * Creates the inline pager, the page indicator and the hidden zoom view with empty frames,
     * since layoutSubviews sizes them. This view is both data source and delegate of the inline
     * pager.
     */
    public void initSubviews() {
        super.initSubviews();
        mPhotoList = new BKPageScrollView(getContext(), new Rect(0, 0, 0, 0));
        mPhotoList.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mPhotoList.setBackgroundColor(Color.TRANSPARENT);
        mPhotoList.setPageSpacing(mPhotoSpacing);
        mPhotoList.setDataSource(this);
        mPhotoList.setDelegate(this);
        addView(mPhotoList);
        mPageControl = new PapyrusPageControl(getContext(), new Rect(0, 0, 0, 0));
        mPageControl.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        addView(mPageControl);
        mZoomingView = new BKImageView(getContext(), new Rect(0, 0, 0, 0));
        mZoomingView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mZoomingView.setHidden(true);
        addView(mZoomingView);
    }

    /**
     * Gives the inline pager everything above the indicator strip and its 8dp gap, and puts the
     * indicator strip at the bottom. For example, a 300 high view with a 20dp indicator gives
     * pages of 300 - 20dp - 8dp.
     */
    protected void layoutSubviews() {
        super.layoutSubviews();
        float pageWidth = getBounds().width;
        float pageHeight = getBounds().height - PAGECONTROL_HEIGHT - DisplayUtils.DP2PX(8.f);
        // The inline pager is left alone while a photo is enlarged. Resizing is also skipped when
        // the size already matches, which avoids resetting the page size on every layout pass.
        if (!mPhotoList.getBounds().size().equals(new Size(pageWidth, pageHeight)) && !mPhotoMaximized) {
            mPhotoList.setFrame(new Rect(0, 0, pageWidth, pageHeight));
            mPhotoList.setPageSize(new Size(pageWidth, pageHeight));
        }
        float ctrlX = 0;
        float ctrlY = getBounds().height - PAGECONTROL_HEIGHT;
        float ctrlWidth = getBounds().width;
        float ctrlHeight = PAGECONTROL_HEIGHT;
        if (!mPageControl.getBounds().equals(new Size(ctrlWidth, ctrlHeight))) {
            mPageControl.setFrame(new Rect(ctrlX, ctrlY, ctrlWidth, ctrlHeight));
        }
    }

    /**
     * When this view is moved or detached, the full-screen pager and the dim layer are taken out
     * of the host view so they are not left covering it.
     */
    @Override
    protected void didMoveToSuperview() {
        if (mPhotoMaximized && mMaximumPhotos != null)
            mMaximumPhotos.removeFromSuperview();
        if (mDimView != null) {
            mDimView.removeFromSuperview();
            mDimView = null;
        }
    }

    /**
     * The action is passed as a method name string, so it has to keep matching
     * didTapWithGestureRecognizer. The same recognizer is later moved onto the full-screen pager
     * and back again.
     */
    private void initTapRecognizer() {
        mTapRecognizer = new UITapGestureRecognizer();
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Loads the photo items and the style properties from the helper. The layout is locked around
     * the loading, so the pager reloads once in commitLayout instead of once per item. The style
     * fields are set before commitLayout, so the pages it creates pick them up.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        lockLayout();
        ArrayList<PapyrusPhotoItem> photoArray = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
        for (PapyrusPhotoItem item : photoArray) {
            addPhotoItem(item);
        }
        setScaleMode(contentModeForProperty("scale-mode", mScaleMode));
        setDimColor(colorForProperty("dim-color", mDimColor));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        setCaptionHeight(floatValueForProperty("caption-height", 0));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mCaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));
        // A zero caption height falls back to the height measured from the captions at the current
        // width.
        if (getCaptionHeight() == 0) {
            setCaptionHeight(PapyrusPhotoView.getCaptionHeightForPhotoItems(photoArray, getBounds().width, helper));
        }
        commitLayout();
    }

    /**
     * Like the other style setters below, this stores the value and then applies it to inline
     * pages that are already loaded.
     */
    public void setScaleMode(UIView.UIViewContentMode scaleMode) {
        mScaleMode = scaleMode;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setScaleMode(mScaleMode);
            }
        });
    }

    public UIView.UIViewContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setDimColor(int dimColor) {
        mDimColor = dimColor;
    }

    @Override
    public int getDimColor() {
        return mDimColor;
    }

    public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment) {
        mCaptionAlignment = captionAlignment;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setCaptionAlignment(mCaptionAlignment);
            }
        });
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionAlignment;
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setCaptionHeight(mCaptionHeight);
            }
        });
    }

    public float getCaptionHeight() {
        return mCaptionHeight;
    }

    /**
     * The value is pushed only to loaded pages. pageScrollViewGetViewForPageAtIndex does not set
     * it on newly created pages.
     */
    public void setInnerCaption(final boolean innerCaption) {
        mInnerCaption = innerCaption;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setInnerCaption(mInnerCaption);
            }
        });
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setCaptionFont(UIFont captionFont) {
        mCaptionFont = captionFont;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setCaptionFont(mCaptionFont);
            }
        });
    }

    public UIFont getCaptionFont() {
        return mCaptionFont;
    }

    public void setSubcaptionFont(UIFont subcaptionFont) {
        mSubcaptionFont = subcaptionFont;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setSubcaptionFont(mSubcaptionFont);
            }
        });
    }

    public UIFont getSubcaptionFont() {
        return mSubcaptionFont;
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setCaptionColor(mCaptionColor);
            }
        });
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setSubcaptionColor(mSubcaptionColor);
            }
        });
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setCaptionBackgroundColor(mCaptionBackgroundColor);
            }
        });
    }

    /**
     * Passes the new theme to each loaded inline page. New pages get it through mTheme when they
     * are created.
     */
    public void didChangeTheme(final String theme) {
        super.didChangeTheme(theme);
        performBlockOnPhotoViews(new RunBlock() {
            @Override
            public void run(Object param) {
                ((PapyrusPhotoView) param).setTheme(theme);
            }
        });
    }

    private void resetPhotoItems() {
        mPhotoArray.clear();
        if (!mLockLayout) {
            mPageControl.setNumberOfPages(mPhotoArray.size());
            mPhotoList.reloadData();
        }
    }

    /**
     * Without the lock, the indicator count and the pager are refreshed after each item, and the
     * pager returns to the indicator's current page so the reload does not move the visible photo.
     */
    private void addPhotoItem(PapyrusPhotoItem photoItem) {
        mPhotoArray.add(photoItem);
        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mPageControl.setNumberOfPages(mPhotoArray.size());
            mPhotoList.reloadData();
            mPhotoList.setCurrentPage(mPageControl.getCurrentPage(), false);
        }
    }

    private void lockLayout() {
        mLockLayout = true;
    }

    /**
     * Ends a lockLayout batch. It reloads only when there are photos, but it always clears the
     * lock.
     */
    private void commitLayout() {
        if (mPhotoArray.size() > 0) {
            mPageControl.setNumberOfPages(mPhotoArray.size());
            mPhotoList.reloadData();
            mPhotoList.setCurrentPage(mPageControl.getCurrentPage(), false);
        }
        mLockLayout = false;
    }

    /**
     * Starts the enlarge transition. The zoom view is placed in the host view exactly over the
     * current inline photo, with the photo's frame converted from its parent's coordinates to the
     * host's. The inline pager is hidden, and the zoom view grows to the full host bounds over 300
     * ms. Only when that finishes is the full-screen pager built. The flag and the delegate notice
     * happen right away.
     */
    private void maximizePhoto() {
        final PapyrusPhotoView photoView = (PapyrusPhotoView) mPhotoList.getViewForPageAtIndex(mPhotoList.getCurrentPage());
        ViewGroup hostView = getHostView();
        // Clone a photo view.
        UIView.addView(hostView, mZoomingView);
        // lockLayout and commitLayout bracket the frame, image and scale changes so the zoom view
        // lays out once for all of them.
        mZoomingView.lockLayout();
        mZoomingView.setFrame(UIView.convertRect(photoView.getFrame(), (View) photoView.getParent(), hostView));
        mZoomingView.setImage(photoView.getImage());
        mZoomingView.setScaleMode(mScaleMode);
        mZoomingView.commitLayout();
        mZoomingView.setHidden(false);
        mPhotoList.setHidden(true);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(UIView.getBounds(getHostView()));
                mZoomingView.setScaleMode(mScaleMode);
                mZoomingView.commitLayout();
            }
        }, new RunBlock() {
            @Override
            public void run(Object param) {
                mZoomingView.setHidden(true);
                presentMaximizedPhoto();
            }
        });
        mPhotoMaximized = true;
        if (getDelegate() != null)
            getDelegate().objectViewWillMaximizeContent(this);
    }

    /**
     * Reverses the enlarge. The zoom view starts at the on-screen image frame inside the
     * full-screen page at mLastPhotoIndex, so the zoom level in use is kept. The full-screen pager
     * is removed right away, and the zoom view shrinks back onto the inline photo at the same
     * index.
     */
    private void restorePhoto() {
        // mMaximumPhotos must be non-null here. handleBackPressed checks this, but the tap path
        // does not.
        final BKImageScrollView photoView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);
        mZoomingView.lockLayout();
        mZoomingView.setFrame(UIView.convertRect(photoView.getImageFrame(), photoView, getHostView()));
        mZoomingView.setImage(photoView.getImage());
        mZoomingView.setScaleMode(mScaleMode);
        mZoomingView.commitLayout();
        mZoomingView.setHidden(false);
        // The inline pager is moved to the page last shown full screen before the animation, so
        // the view for that page can be looked up inside it.
        mPhotoList.setCurrentPage(mLastPhotoIndex, false);
        dismissMaximizedPhoto();
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mZoomingView.lockLayout();
                PapyrusPhotoView listPhotoView = (PapyrusPhotoView) mPhotoList.getViewForPageAtIndex(mLastPhotoIndex);
                mZoomingView.setFrame(UIView.convertRect(listPhotoView.getFrame(), (View) listPhotoView.getParent(), getHostView()));
                mZoomingView.setScaleMode(mScaleMode);
                mZoomingView.commitLayout();
            }
        }, new RunBlock() {
            @Override
            public void run(Object param) {
                mZoomingView.setHidden(true);
                // The inline pager comes back only after the zoom view has finished shrinking, so
                // the photo is not shown twice.
                mPhotoList.setHidden(false);
            }
        });
        mPhotoMaximized = false;
        if (getDelegate() != null)
            getDelegate().objectViewDidRestoreContent(this);
    }

    /**
     * Builds the full-screen pager over the whole host view, using the same data source and the
     * same starting page as the inline pager. The caption view is a child of the pager and starts
     * fully transparent; it fades in when the pager reports its page.
     */
    private void presentMaximizedPhoto() {
        ViewGroup hostView = getHostView();
        mMaximumPhotos = new BKPageScrollView(getContext(), UIView.getBounds(hostView));
        mMaximumPhotos.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mMaximumPhotos.setBackgroundColor(Color.TRANSPARENT);
        mMaximumPhotos.setDataSource(this);
        mMaximumPhotos.setDelegate(this);
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setTextAlignment(mCaptionAlignment);
        mCaptionView.setCaptionFont(mCaptionFont);
        mCaptionView.setSubcaptionFont(mSubcaptionFont);
        mCaptionView.setCaptionColor(mCaptionColor);
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
        mCaptionView.setAlpha(0);
        mMaximumPhotos.addView(mCaptionView);
        mMaximumPhotos.setPageSize(mMaximumPhotos.getBounds().size());
        mMaximumPhotos.setPageSpacing(DisplayUtils.DP2PX(5.f));
        mMaximumPhotos.setTouchResponder(this);
        mMaximumPhotos.reloadData();
        mMaximumPhotos.setCurrentPage(mPhotoList.getCurrentPage(), false);
        hostView.addView(mMaximumPhotos);
        // Moves the tap recognizer from this view to the pager, so a tap anywhere on the
        // full-screen photo reaches didTapWithGestureRecognizer and restores it.
        removeGestureRecognizer(mTapRecognizer);
        mMaximumPhotos.addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Undoes presentMaximizedPhoto and hands the tap recognizer back to this view. Both references
     * are cleared, which later callbacks depend on through their null checks.
     */
    private void dismissMaximizedPhoto() {
        mMaximumPhotos.removeFromSuperview();
        mCaptionView.removeFromSuperview();
        mMaximumPhotos.removeGestureRecognizer(mTapRecognizer);
        addGestureRecognizer(mTapRecognizer);
        mCaptionView = null;
        mMaximumPhotos = null;
    }

    /**
     * Does nothing when this view is not inside a book view. unfreezeBookView below has the same
     * rule.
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
     * Covers the host view with a layer of the dim color and fades it in over 300 ms. It also
     * receives touches for this view.
     */
    private void dimOutBackground() {
        ViewGroup hostView = getHostView();
        mDimView = new BKView(getContext(), UIView.getBounds(hostView));
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0);
        // Inserting at the zoom view's index puts the dim layer just below the zoom view, so the
        // enlarging photo stays visible above it.
        if (mZoomingView.getParent() == hostView) {
            hostView.addView(mDimView, hostView.indexOfChild(mZoomingView));
        } else {
            hostView.addView(mDimView);
        }
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                mDimView.setAlpha(1);
            }
        });
    }

    /**
     * Fades the dim layer out over 300 ms, then removes it and clears the reference. Calling it
     * when mDimView is null would fail.
     */
    private void dimUpBackground() {
        BKAnimator.animateWithDuration(300, new Runnable() {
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
     * Visits only the inline pager's pages. A page that is not loaded comes back as null and is
     * skipped, so it takes the stored field values when it is created later.
     */
    private void performBlockOnPhotoViews(RunBlock block) {
        for (int i = 0; i < mPhotoList.getNumberOfPages(); i++) {
            PapyrusPhotoView photoView = (PapyrusPhotoView) mPhotoList.getViewForPageAtIndex(i);
            if (photoView != null)
                block.run(photoView);
        }
    }

    /* BKPageScrollView.DataSource */

    public int getNumberOfPagesInPageScrollView(BKPageScrollView scrollView) {
        // Both pagers show the same number of pages, one per photo item.
        return mPhotoArray.size();
    }

    /**
     * Builds a page view for whichever pager is asking. Inline pages get the image, the captions
     * and all stored style fields. Full-screen pages get a zoomable image only, since their
     * caption comes from the shared caption view. Any other scroll view gets null.
     */
    public UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView scrollView, int index) {
        if (scrollView == mPhotoList) {
            // list view
            final PapyrusPhotoView photoView = new PapyrusPhotoView(getContext(), mPhotoList.getBounds());
            PapyrusPhotoItem photoItem = mPhotoArray.get(index);
            photoView.setDelegate(getDelegate());
            // loads the resource synchronously.
            photoView.setImage(getImageNamed(photoItem.getFilename(), isImageDownloadable()));
            photoView.setScaleMode(mScaleMode);
            photoView.setCaptionAlignment(mCaptionAlignment);
            if (photoView.getImage() == null) {
                // loads the resource asynchronously.
                loadImageForName(photoItem.getFilename(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        UIImage image = (UIImage) param;
                        photoView.setImage(image);
                    }
                });
                // Shows the default image if the asynchronous load has not produced an image by
                // the time loadImageForName returns. The callback replaces it when the image
                // arrives.
                if (photoView.getImage() == null)
                    photoView.setImage(getDefaultImage());
            }
            photoView.setCaption(photoItem.getCaption());
            photoView.setSubcaption(photoItem.getSubcaption());
            photoView.setCaptionHeight(mCaptionHeight);
            photoView.setCaptionColor(mCaptionColor);
            photoView.setSubcaptionColor(mSubcaptionColor);
            photoView.setCaptionBackgroundColor(mCaptionBackgroundColor);
            photoView.setCaptionFont(mCaptionFont);
            photoView.setSubcaptionFont(mSubcaptionFont);
            if (mTheme != null)
                photoView.setTheme(mTheme);
            return photoView;
        }
        if (scrollView == mMaximumPhotos) {
            // maximized view
            final BKImageScrollView photoView = new BKImageScrollView(getContext(), scrollView.getBounds());
            PapyrusPhotoItem photoItem = mPhotoArray.get(index);
            // loads the resource synchronously.
            photoView.setImage(getImageNamed(photoItem.getFilename(), avoidsImageCaching()));
            photoView.setScaleMode(mScaleMode);
            // Zoom is limited to between 1x and 6x of the fitted image.
            photoView.setMinimumImageScale(1.0f);
            photoView.setMaximumImageScale(6.0f);
            photoView.setBackgroundColor(0x00000000);
            photoView.setClipChildren(true);
            if (photoView.getImage() == null) {
                // loads the resource asynchronously.
                loadImageForName(photoItem.getFilename(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        UIImage image = (UIImage) param;
                        photoView.setImage(image);
                    }
                });
                if (photoView.getImage() == null)
                    photoView.setImage(getDefaultImage());
            }
            return photoView;
        }
        return null;
    }

    /* BKPageScrollView.Delegate */

    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView scrollView, int index) {
    }

    /**
     * Fades the caption out over 200 ms while the user drags. On the inline pager mCaptionView is
     * null, so nothing changes.
     */
    public void pageScrollViewWillBeginDragging(BKPageScrollView scrollView) {
        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                if (mCaptionView != null) {
                    mCaptionView.setAlpha(0);
                }
            }
        });
    }

    public void pageScrollViewDidEndDragging(BKPageScrollView scrollView) {
    }

    public void pageScrollViewWillBeginAnimation(BKPageScrollView scrollView) {
    }

    public void pageScrollViewDidEndAnimation(BKPageScrollView scrollView) {
    }

    /**
     * For the inline pager, this only moves the page indicator. For the full-screen pager, it
     * shows the new photo's caption, places it along the bottom, fades it in and resets the zoom
     * of the page that was left.
     */
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView scrollView, int index, boolean animated) {
        if (scrollView == mPhotoList) {
            // list view (sroolling page)
            mPageControl.setCurrentPage(index);
        }
        if (scrollView == mMaximumPhotos) {
            // maximized view (moving to the given page)
            PapyrusPhotoItem photoItem = mPhotoArray.get(index);
            mCaptionView.setCaption(photoItem.getCaption());
            mCaptionView.setSubcaption(photoItem.getSubcaption());
            float captionX = 0;
            float captionY, captionWidth, captionHeight;
            // Without a fixed height, the caption is sized to fit inside the pager bounds and then
            // bottom-aligned at its fitted width. With a fixed height, it spans the full width.
            // For example, an 800 high pager with a caption height of 60 puts the caption at y =
            // 740.
            if (mCaptionHeight == 0) {
                mCaptionView.setFrame(mMaximumPhotos.getBounds());
                mCaptionView.sizeToFit();
                captionY = mMaximumPhotos.getBounds().height - mCaptionView.getBounds().height;
                captionWidth = mCaptionView.getBounds().width;
                captionHeight = mCaptionView.getBounds().height;
            } else {
                captionY = mMaximumPhotos.getBounds().height - mCaptionHeight;
                captionWidth = mMaximumPhotos.getBounds().width;
                captionHeight = mCaptionHeight;
            }
            mCaptionView.setFrame(new Rect(captionX, captionY, captionWidth, captionHeight));
            if (animated) {
                BKAnimator.animateWithDuration(200, new Runnable() {
                    @Override
                    public void run() {
                        mCaptionView.setAlpha(1);
                    }
                });
            } else {
                mCaptionView.setAlpha(1);
            }
            // Brings the caption in front of the page views, which share the pager as their
            // parent.
            mMaximumPhotos.bringChildToFront(mCaptionView);
            // restores image zoom factor.
            if (mLastPhotoIndex != index && mLastPhotoIndex != Integer.MAX_VALUE - 1) {
                BKImageScrollView imageScrollView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);
                if (imageScrollView != null) {
                    imageScrollView.setZoomScale(1.0f);
                }
                mLastPhotoIndex = index;
            }
        }
    }

    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView scrollView, int index) {
    }

    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView scrollView) {
    }

    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView scrollView) {
    }

    /**
     * Only tap recognizers may receive touches. Any other recognizer type is refused.
     */
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event) {
        if (gestureRecognizer instanceof UITapGestureRecognizer) {
            return true;
        }
        return false;
    }

    /* Action(s) */

    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        // Not enlarged: a tap inside the inline pager enlarges the current photo when
        // canMaximizeContent allows it. A tap anywhere else, such as the indicator strip, goes to
        // the superclass.
        if (!mPhotoMaximized) {
            Point touchPoint = gestureRecognizer.getLocationInView(mPhotoList);
            Rect targetRect = mPhotoList.getBounds();
            if (targetRect.contains(touchPoint)) {
                if (canMaximizeContent()) {
                    // The index is recorded before enlarging, because restorePhoto and the zoom
                    // reset both read it.
                    mLastPhotoIndex = mPhotoList.getCurrentPage();
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                }
            } else {
                super.didTapWithGestureRecognizer(gestureRecognizer);
            }
        } else {
            // While enlarged, any tap restores, because the recognizer then sits on the
            // full-screen pager.
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
        }
    }

    /**
     * Consumes back presses while enlarged.
     */
    public boolean handleBackPressed(boolean animated) {
        if (mPhotoMaximized) {
            // A null pager means the enlarge animation is still running. The press is swallowed
            // instead of restoring a pager that does not exist yet.
            if (mMaximumPhotos == null)
                return true;
            // restorePhoto() dismisses the maximized photos itself.
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            return true;
        }
        return super.handleBackPressed(animated);
    }

    @Override
    public void release() {
        super.release();
        if (mPhotoMaximized && getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }
}
