/*
 * Subclasses the library's webtoon settings view without adding any behavior. Each of its four
 * constructors passes its arguments unchanged to the matching superclass constructor, so it can be
 * built in code, with a frame, or from layout attributes.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusWebtoonSettingsView;
import net.jalsavo.papyrus.sbml.Rect;

public class WebtoonSettingsView extends PapyrusWebtoonSettingsView {

    public WebtoonSettingsView(Context context) {
        super(context);
    }

    public WebtoonSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    public WebtoonSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebtoonSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
