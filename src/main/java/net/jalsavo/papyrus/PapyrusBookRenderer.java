/*
 * Adapts the generic BookRenderer to Papyrus books by acting as its own delegate. Page markers,
 * colors and the background decision come from the book and the current theme. Each drawing call
 * is forwarded to a PapyrusBookRendererImpl that holds the canvas. Images are looked up by name in
 * the book first and drawn only if found.
 */
package net.jalsavo.papyrus;

import android.graphics.Canvas;

import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookRenderer;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PapyrusBookRenderer extends BookRenderer implements BookRenderer.Delegate {

    private PapyrusBook mBook;
    private PapyrusBookRendererImpl mImpl;

    public PapyrusBookRenderer(PapyrusBook book, String theme) {
        mBook = book;
        mImpl = new PapyrusBookRendererImpl(theme);
        // Registers itself so the base renderer's callbacks land in the methods below.
        setDelegate(this);
    }

    /**
     * Must be set before any drawing, since every draw call goes through mImpl.
     */
    public void setCanvas(Canvas canvas) {
        mImpl.setCanvas(canvas);
    }

    public String getPageMarker(BookRenderer renderer, Book book, int pageIndex) {
        // A cover occupies index 0 and gets no marker, so numbering starts after it: with a cover,
        // index 3 shows "3"; without one, index 3 shows "4".
        if (mBook.hasCover()) {
            if (pageIndex == 0) {
                return "";
            } else {
                return NSString.getStringWithInteger(pageIndex);
            }
        } else {
            return NSString.getStringWithInteger(pageIndex + 1);
        }
    }

    public int getPageTitleColor(BookRenderer renderer, Book book, int pageIndex) {
        if (mImpl.usesNightTheme()) {
            return UIColor.getColorFromString("#606060");
        } else {
            return UIColor.getColorFromString("#606060");
        }
    }

    public int getPageMarkerColor(BookRenderer renderer, Book book, int pageIndex) {
        // The marker color depends on whether the night theme is in use.
        if (mImpl.usesNightTheme()) {
            return UIColor.getColorFromString("#606060");
        } else {
            return UIColor.getColorFromString("#101010");
        }
    }

    public boolean drawPageBackground(BookRenderer renderer, Book book, int pageIndex) {
        return true;
    }

    public void fillRect(PageRenderer renderer, RectDrawable drawable) {
        mImpl.fillRect(drawable);
    }

    public void drawText(PageRenderer renderer, TextDrawable drawable) {
        mImpl.drawText(drawable);
    }

    public void drawImage(PageRenderer renderer, ImageDrawable drawable) {
        UIImage image = mBook.getPageImageNamed(drawable.name);
        // Images the book cannot supply are skipped without drawing anything.
        if (image != null) {
            mImpl.drawImage(drawable, image);
        }
    }

    public void drawBorders(PageRenderer renderer, BorderDrawable drawable) {
        mImpl.drawBorders(drawable);
    }

    public void drawLines(PageRenderer renderer, LinesDrawable drawable) {
        mImpl.drawLines(drawable);
    }
}
