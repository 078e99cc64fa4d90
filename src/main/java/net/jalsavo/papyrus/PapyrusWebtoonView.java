/*
 * Shows a vertical strip of images inside a scroll view and creates image views only near the
 * visible area. The images are named by the properties image-1, image-2 and so on. reloadData
 * rebuilds everything in a fixed order: the names, then empty view and image slots, then stacked
 * frames, then the content size, then loading; each step reads the lists built by the step before
 * it. The first load happens either in setObject or on activation, depending on lazy-loading, and
 * every scroll runs loadVisibleImages again. mImageArray, mImageViews, mImagePool and mImageRects
 * are parallel lists indexed by image position, and a null slot means that image is not loaded.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusWebtoonView extends PapyrusObjectView implements UIScrollView.Delegate {
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        return new Size(0, 0);
    }

    protected BKScrollView mScrollView;
    protected ArrayList<String> mImageArray;
    protected ArrayList<UIImage> mImagePool;
    protected ArrayList<UIImageView> mImageViews;
    protected ArrayList<Rect> mImageRects;
    protected Size mContentSize;
    private float mImageRatio;
    private boolean mEagerLoading;
    private boolean mLoadsImmediately;
    private boolean mKeepsOffscreenImages;

    public PapyrusWebtoonView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The scroll view fills this view's bounds and reports its scrolls back here, and those
        // reports drive loading as the reader moves.
        mScrollView = new BKScrollView(getContext(), getBounds());
        // flexible width | flexible height
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // An image-ratio above zero gives every image the same height-to-width ratio, while zero
        // makes buildImageRects ask the resource loader for each image's size. lazy-loading
        // defaults to true, so by default nothing loads until didActivate.
        mImageRatio = floatValueForProperty("image-ratio", 0);
        mEagerLoading = boolValueForProperty("eager-loading", false);
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mKeepsOffscreenImages = boolValueForProperty("keeps-offscreen-images", true);

        if (mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    public void reloadData() {
        // The order matters: buildImageViews and buildImageRects size their lists from
        // mImageArray, recalcContentSize reads the rects, and loadVisibleImages reads all four
        // lists.
        buildImageArray();
        buildImageViews();
        buildImageRects();
        recalcContentSize();
        updateContentSize();
        loadVisibleImages();
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // With lazy loading on, this is the only place reloadData runs, and it runs again on every
        // activation.
        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    protected void recalcContentSize() {
        // Content height is the bottom edge of the last stacked rect, so with no images the
        // content is zero high; the width follows the current bounds.
        Rect lastImageRect = (Rect) NSArray.getLastObject(mImageRects);
        if (lastImageRect == null) {
            lastImageRect = new Rect(0, 0, 0, 0);
        }
        float width = getBounds().width;
        float height = lastImageRect.y + lastImageRect.height;
        mContentSize = new Size(width, height);
    }

    protected void updateContentSize() {
        mScrollView.setContentSize(mContentSize);
    }

    protected void buildImageArray() {
        mImageArray = new ArrayList<>();
        // Names are read from image-1 upward until the first missing or empty value, so a gap ends
        // the list: if image-1, image-2 and image-4 are set, only two images are shown.
        for (int i = 1; ; i++) {
            String imageName = valueForProperty(String.format("image-%d", i), null);
            if (imageName == null || imageName.length() == 0) {
                break;
            }
            mImageArray.add(imageName);
        }
    }

    protected void buildImageViews() {
        mImageViews = new ArrayList<>();
        mImagePool = new ArrayList<>();

        // Both lists are padded with nulls up to the image count so that set(index) works later; a
        // null marks an image that is not loaded.
        for (int i = 0; i < mImageArray.size(); i++) {
            mImageViews.add(null);
            mImagePool.add(null);
        }
    }

    protected void buildImageRects() {
        mImageRects = new ArrayList<>();

        float y = 0;
        for (int i = 0; i < mImageArray.size(); i++) {
            // Each rect spans the full width and is stacked under the previous one. For a width of
            // 360 px and a ratio of 1.5 the height is 540, so the next image starts at y 540. A
            // ratio of zero, which getImageRatioAtIndex returns when the width is not positive,
            // gives a zero-high rect.
            float imageRatio = mImageRatio > 0 ? mImageRatio : getImageRatioAtIndex(i);
            float width = (float) Math.ceil(getBounds().width);
            float height = (float) Math.ceil(DisplayUtils.PXROUND(getBounds().width * imageRatio));
            mImageRects.add(new Rect(0, y, width, height));
            y += height;
        }
    }

    protected void loadVisibleImages() {
        // With eager loading the window covers every index; otherwise it comes from the scroll
        // offset. Images inside the window get a view if they have none. Images outside it are
        // unloaded only when keeps-offscreen-images is false, and that property defaults to true.
        int minIndexVisible = mEagerLoading ? 0 : getMinIndexVisible();
        int maxIndexVisible = mEagerLoading ? mImageViews.size()-1 : getMaxIndexVisible();

        for (int i = 0; i < mImageArray.size(); i++) {
            UIImageView imageView = mImageViews.get(i);
            if (i >= minIndexVisible && i <= maxIndexVisible) {
                if (imageView == null) {
                    loadImageAtIndex(i);
                }
            } else {
                if (imageView != null && !mKeepsOffscreenImages) {
                    unloadImageAtIndex(i);
                }
            }
        }
    }

    protected void loadImageAtIndex(int index) {
        // The view gets its frame and its slot before the image arrives, so a scroll in the
        // meantime sees the slot as taken and does not start a second load.
        UIImageView imageView = new UIImageView(getContext());
        UIView.setFrame(imageView, mImageRects.get(index));
        mImageViews.set(index, imageView);
        loadImageAtIndex(index, imageView);
        mScrollView.addView(imageView);
    }

    protected void loadImageAtIndex(final int index, final UIImageView imageView) {
        // The image is loaded inside addOperation and applied on the main thread. Before it is
        // applied, the slot is checked to still hold the same view, so a result that arrives after
        // an unload or a rebuild of the lists is dropped instead of being drawn into a stale view.
        addOperation(new Runnable() {
            @Override
            public void run() {
            final String imageName = NSArray.getStringAtIndex(mImageArray, index);
            final UIImage image = getResourceLoader().loadImageNamed(imageName);
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed() && index < mImageViews.size() && mImageViews.get(index) == imageView) {
                            imageView.setImageDrawable(image.getDrawable());
                            // The pool keeps the retained image so that unloadImageAtIndex and
                            // release can release it later.
                            mImagePool.set(index, retainImage(image));
                        }
                    }
                });
            }
        });
    }

    protected void unloadImageAtIndex(int index) {
        UIImageView imageView = mImageViews.get(index);
        UIImage image = mImagePool.get(index);
        // Callers pass only an index whose view slot is set; both slots are cleared so the image
        // can be loaded again later.
        UIView.removeFromSuperview(imageView);
        releaseImage(image);
        mImageViews.set(index, null);
        mImagePool.set(index, null);
    }

    protected int getMinIndexVisible() {
        // Finds the first image whose bottom edge is below the top of the visible area and starts
        // one image earlier as a margin. With 100 px rects at y 0, 100 and 200 and an offset of
        // 150, index 1 matches and 0 is returned.
        for (int i = 0; i < mImageArray.size(); i++) {
            Rect imageRect = mImageRects.get(i);
            if (imageRect.y + imageRect.height > mScrollView.getContentOffset().y) {
                return i > 0 ? i-1 : 0;
            }
        }
        return 0;
    }

    protected int getMaxIndexVisible() {
        // Walks up from the last rect to the first whose top is above the bottom of the visible
        // area, then returns the image after it as a margin, clamped to the last index. With the
        // same rects, an offset of 0 and a height of 150, index 1 matches and 2 is returned; if
        // nothing matches, 0 is returned.
        for (int i = 0; i < mImageArray.size(); i++) {
            int k = mImageRects.size()-i-1;
            Rect imageRect = mImageRects.get(k);
            if (imageRect.y < mScrollView.getContentOffset().y + mScrollView.getBounds().height) {
                i = k+1;
                return i < mImageRects.size() ? i : mImageArray.size()-1;
            }
        }
        return 0;
    }

    protected float getImageRatioAtIndex(int index) {
        String imageName = NSArray.getStringAtIndex(mImageArray, index);
        Size size = getResourceLoader().getSizeForImageNamed(imageName);
        // Height over width: 1200 / 800 gives 1.5, and a width that is not positive gives 0.
        return size.width > 0 ? size.height/size.width : 0;
    }

    // delegate

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        loadVisibleImages();
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    @Override
    public void release() {
        super.release();

        if (mImagePool != null) {
            // Releases each image the pool still retains and then empties the pool; slots for
            // images that were never loaded hold null.
            for (UIImage image : mImagePool) {
                releaseImage(image);
            }
            mImagePool.clear();
        }
    }
}
