/*
 * Extends the view contract with scroll state: offsets, content size, deceleration, paging,
 * whether the top, bottom or a page is reached, and the zoom scale.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Size;

public interface UIScrollViewBase extends UIViewBase
{
    public int     getScrollX         ();
    public int     getScrollY         ();
    public Point   getContentOffset   ();
    public Size    getContentSize     ();
    public boolean isDecelerating     ();
    public boolean isPagingEnabled    ();
    public boolean reachesToTop       ();
    public boolean reachesToBottom    ();
    public boolean reachesToPage      ();
    public float   getZoomScale       ();
}
