/*
 * Draws the reading highlights of one page as an overlay sized to the page view. On each draw it
 * asks the page's book, once the book is loaded, for the page's highlights and their text
 * rectangles. It then paints every rectangle with three tinted images: a begin cap, a stretched
 * middle and an end cap. The tinted images are built from named resources, blended with the
 * highlight color and kept in the shared image cache.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.TextRect;

public class PapyrusHighlightView extends BKView
{
    private PapyrusPageView mPageView;

    public PapyrusHighlightView(Context context, PapyrusPageView pageView) {
        super(context, pageView.getBounds());
        mPageView = pageView;
    }

    // OVERRIDES - VIEW

    @Override
    public void initAttributes() {
        super.initAttributes();
        setWillNotDraw(false);
        // Flexible width and height
        setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        setBackgroundColor(Color.TRANSPARENT);
    }

    //
    // Instance Methods
    //

    public void setTheme(PapyrusPageView.PapyrusPageViewTheme theme) {
        // The night theme dims the whole overlay to 30% opacity instead of changing the colors.
        if (theme == PapyrusPageView.PapyrusPageViewTheme.NIGHT) {
            setAlpha(0.3f);
        }
        else {
            setAlpha(1.0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        ArrayList<PapyrusHighlight> highlights = null;

        if (mPageView.getBook().isLoaded()) {
            highlights = mPageView.getBook().getHighlightsInPageAtIndex(mPageView.getIndex());
        }
        for (int i = 0; i < NSArray.safeArray(highlights).size(); ++i) {

            PapyrusHighlight highlight = highlights.get(i);

            ArrayList<TextRect> rects = mPageView.getBook().queryTextRectsForRange(highlight.getRange(), mPageView.getIndex());
            if (rects == null || rects.size() == 0) {
                continue;
            }

            for (int j = 0; j < rects.size(); ++j) {

                TextRect rect = rects.get(j);
                // Picks one of four image variants so that neighbouring rectangles differ. For
                // example, page 5, first highlight, third rect gives (5 + 0 + 2) % 4 = 3.
                int index = (mPageView.getIndex() + i + j) % 4;

                // Restored at the end of drawHighlight
                canvas.save();

                drawHighlight(canvas, highlight, index, rect);
            }
        }
    }

    private void drawHighlight(Canvas c, PapyrusHighlight hl, int idx, TextRect rect) {
        int color = hl.getColor();
        UIImage bImage = getImageWithIndex(idx, "b", color);
        UIImage mImage = getImageWithIndex(idx, "m", color);
        UIImage eImage = getImageWithIndex(idx, "e", color);
        // Laid out horizontally, the begin cap sits just left of the rect and the end cap just
        // right of it, both as tall as the text rect.
        Rect bRect = new Rect(rect.getMinX() - bImage.getSize().width, rect.getMinY(), bImage.getSize().width, rect.height);
        Rect eRect = new Rect(rect.getMaxX(), rect.getMaxY() - rect.height, eImage.getSize().width, rect.height);

        // Vertical text turns the images a quarter turn, with the underline style turned the
        // opposite way from the highlight. The caps then move above and below the rect, sized by
        // the rotated image heights.
        if (rect.isVertical) {
            if (isUnderlineColor(color)) {
                bImage = bImage.getRotatedImage(90.0f);
                mImage = mImage.getRotatedImage(90.0f);
                eImage = eImage.getRotatedImage(90.0f);
            } else {
                bImage = bImage.getRotatedImage(-90.0f);
                mImage = mImage.getRotatedImage(-90.0f);
                eImage = eImage.getRotatedImage(-90.0f);
            }
            bRect = new Rect(rect.getMinX(), rect.getMinY() - bImage.getSize().height, rect.width, bImage.getSize().height);
            eRect = new Rect(rect.getMinX(), rect.getMaxY(), rect.width, eImage.getSize().height);
        }

        ImageDrawInRect(c, bImage, bRect);
        ImageDrawInRect(c, mImage, rect);
        ImageDrawInRect(c, eImage, eRect);
        c.restore();
    }

    private void ImageDrawInRect(Canvas c, UIImage image, Rect rect) {
        Drawable d = image.getDrawable();
        d.setBounds((int)rect.x, (int)rect.y, (int)(rect.x + rect.width), (int)(rect.y + rect.height));
        d.draw(c);
    }

    protected UIImage getImageWithIndex(int index, String anchor, int color) {

        String keyString = String.format("bookview_highlight_%d_%s", index, anchor);
        // The cache key is built from the highlight name before the underline swap. The color in
        // the key keeps underline images apart, since only opaque red counts as underline.
        String cacheKey = String.format("%s:%d", keyString, color);

        if (isUnderlineColor(color)) {
            keyString = String.format("bookview_underline_%d_%s", index, anchor);
        }

        PapyrusImageCache cache = PapyrusImageCache.getSharedCache();
        UIImage image = cache.getImageForKey(cacheKey);

        if (image != null) {
            return image;
        }

        image = UIImage.getResourceImageNamed(keyString);

        // A missing resource returns null and is not cached, so the next lookup tries the resource
        // again.
        if (image != null) {
            image = image.getBlendedImage(color, PorterDuff.Mode.MULTIPLY);
            cache.setImageForKey(cacheKey, image);
        }

        return image;
    }

    /**
     * Opaque red is the last entry of the PapyrusHighlight palette and selects the underline
     * images.
     */
    protected boolean isUnderlineColor(int color) {
        return (color == Color.argb(255, 255, 0, 0));
    }

}
