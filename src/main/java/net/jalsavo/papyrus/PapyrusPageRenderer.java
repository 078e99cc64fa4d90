/*
 * Page renderer that acts as its own delegate and forwards each drawing callback to a
 * PapyrusPageRendererImpl built for the given theme. setCanvas supplies the canvas the Impl draws
 * on. Images go through loadImageNamed, and a null result skips the image.
 */
package net.jalsavo.papyrus;

import android.graphics.Canvas;

import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PapyrusPageRenderer extends PageRenderer implements PageRenderer.Delegate {

    private PapyrusPageRendererImpl mImpl;

    public PapyrusPageRenderer(String theme) {
        super();
        mImpl = new PapyrusPageRendererImpl(theme);
        // Registering itself as the delegate routes the base renderer's drawing calls to the
        // methods below.
        this.setDelegate(this);
    }

    public void setCanvas(Canvas canvas) {
        // Callers set the canvas before rendering and may pass null once drawing is done, as the
        // content view does.
        mImpl.setCanvas(canvas);
    }

    // Subclasses supply images; the base renderer draws none.
    protected UIImage loadImageNamed(String name) {
        return null;
    }

    @Override
    public void fillRect(PageRenderer renderer, RectDrawable drawable) {
        mImpl.fillRect(drawable);
    }

    @Override
    public void drawText(PageRenderer renderer, TextDrawable drawable) {
        mImpl.drawText(drawable);
    }

    @Override
    public void drawImage(PageRenderer renderer, ImageDrawable drawable) {
        UIImage image = loadImageNamed(drawable.name);
        if (image != null)
            mImpl.drawImage(drawable, image);
    }

    @Override
    public void drawBorders(PageRenderer renderer, BorderDrawable drawable) {
        mImpl.drawBorders(drawable);
    }

    @Override
    public void drawLines(PageRenderer renderer, LinesDrawable drawable) {
        mImpl.drawLines(drawable);
    }

}
