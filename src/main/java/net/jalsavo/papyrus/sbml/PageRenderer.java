/*
 * Turns a page's drawables into calls on a Delegate. drawPage asks the Page for the drawables in a
 * clip rect, and drawDrawables sends each one to the delegate method for its type, then calls
 * recycle on it. Text and lines drawables with color 0 are given the default text color first.
 * setDelegate must be called before drawPage, or nothing is fetched or drawn.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PageRenderer {

    public interface Delegate {
        void drawBorders(PageRenderer renderer, BorderDrawable drawable);
        void drawImage(PageRenderer renderer, ImageDrawable drawable);
        void drawLines(PageRenderer renderer, LinesDrawable drawable);
        void drawText(PageRenderer renderer, TextDrawable drawable);
        void fillRect(PageRenderer renderer, RectDrawable drawable);
    }

    protected Delegate mDelegate;

    /**
     * Substituted into any text or lines drawable whose color is 0; changed through
     * setDefaultTextColor.
     */
    private int mDefaultTextColor = 0xFF000000;

    protected void drawDrawables(Drawable[] drawables) {
        Drawable drawable;
        for (int i = 0; i < drawables.length; i++) {
            drawable = drawables[i];

            if (drawable instanceof TextDrawable) {
                TextDrawable textDrawable = (TextDrawable)drawable;
                // Color 0 is treated as unset, and the default is written into the drawable
                // itself, so the delegate never receives 0 as a text color.
                if (textDrawable.color == 0)
                    textDrawable.color = mDefaultTextColor;

                mDelegate.drawText(this, textDrawable);
            }
            else if (drawable instanceof LinesDrawable) {
                LinesDrawable linesDrawable = (LinesDrawable)drawable;
                if (linesDrawable.color == 0)
                    linesDrawable.color = mDefaultTextColor;

                mDelegate.drawLines(this, linesDrawable);
            }
            else if (drawable instanceof ImageDrawable) {
                mDelegate.drawImage(this, (ImageDrawable)drawable);
            }
            else if (drawable instanceof RectDrawable) {
                mDelegate.fillRect(this, (RectDrawable)drawable);
            }
            else if (drawable instanceof BorderDrawable) {
                mDelegate.drawBorders(this, (BorderDrawable)drawable);
            }

            // The delegate callback has already returned at this point; a delegate that keeps a
            // drawable past its callback sees it after recycle() was called.
            drawable.recycle();
        }
    }

    public void drawPage(Page page, Rect clippedRect, Selection[] selections, String[] includes) {
        // With no delegate, the drawables are not even requested from the page.
        if (this.mDelegate != null)
            drawDrawables(page.getDrawables(clippedRect, selections, includes));
    }

    public void setDefaultTextColor(int color) {
        this.mDefaultTextColor = color;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

}
