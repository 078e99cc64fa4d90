/*
 * Thin subclass of UILabel adding no behavior; each of its four constructors passes its arguments
 * straight to the matching UILabel constructor, one of them taking a Rect bound.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class BKLabel extends UILabel {
    public BKLabel(Context context) {
        super(context);
    }

    public BKLabel(Context context, Rect bound) {
        super(context, bound);
    }

    public BKLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
