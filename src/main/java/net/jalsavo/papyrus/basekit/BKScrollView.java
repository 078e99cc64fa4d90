/*
 * Subclasses UIScrollView without adding behaviour. Each constructor, including the one taking a
 * content Rect, passes its arguments unchanged to the matching superclass constructor.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class BKScrollView extends UIScrollView
{
    public BKScrollView(Context context) {
        super(context);
    }

    public BKScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKScrollView(Context context, Rect contentRect) {
        super(context, contentRect);
    }
}
