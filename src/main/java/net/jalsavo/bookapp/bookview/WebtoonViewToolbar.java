/*
 * Subclasses the library's webtoon toolbar without adding any behavior. Each of its four
 * constructors forwards its arguments unchanged to the matching superclass constructor, for
 * creation in code, with a frame, or from layout attributes.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusWebtoonViewToolbar;
import net.jalsavo.papyrus.sbml.Rect;

public class WebtoonViewToolbar extends PapyrusWebtoonViewToolbar {

    public WebtoonViewToolbar(Context context) {
        super(context);
    }

    public WebtoonViewToolbar(Context context, Rect frame) {
        super(context, frame);
    }

    public WebtoonViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebtoonViewToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
