/*
 * A UIProgressView whose setup runs in the constructor when built from code, and from
 * onInflateView when built from XML attributes.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class BKProgressView extends UIProgressView {

    public BKProgressView(Context context) {
        super(context);
        initAttributes();
        initSubviews();
    }

    public BKProgressView(Context context, Rect frame) {
        super(context, frame);
        initAttributes();
        initSubviews();
    }

    public BKProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflated instances run initAttributes and initSubviews here, after the superclass's
     * inflation step, because their constructors skip those calls.
     */
    protected void onInflateView() {
        super.onInflateView();
        initAttributes();
        initSubviews();
    }

    public void release() {
    }

}
