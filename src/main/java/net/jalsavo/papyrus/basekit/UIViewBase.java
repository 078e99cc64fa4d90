/*
 * Declares the geometry, visibility, alpha and transform operations that view classes such as
 * UITextView implement in terms of Rect, Point and Size, plus hooks for back-press handling,
 * zooming and release.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public interface UIViewBase {
	
    boolean handleBackPressed(boolean animated);

    float zoomTo(UIScrollView scrollView, float scale, Point anchorPoint);

    void setFrame(Rect frame);

    Rect getFrame();

    void setBounds(Rect bounds);

    Rect getBounds();

    void setOrigin(Point origin);

    Point getOrigin();

    void setCenter(Point center);

    Point getCenter();

    void sizeToFit();

    Size getSizeThatFits();

    void setHidden(boolean hidden);

    boolean isHidden();

    void setAlpha(float alpha);

    float getAlpha();

    void setTransform(CGAffineTransform transform);

    CGAffineTransform getTransform();

    void release();
}
