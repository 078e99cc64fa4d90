/*
 * Subclasses the book settings view without changes. Each of the four constructors, context,
 * context with frame Rect, and the two XML attribute forms, passes straight to the parent.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.sbml.Rect;

public class BookSettingsView extends PapyrusBookSettingsView {

    public BookSettingsView(Context context) {
        super(context);
    }

    public BookSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    public BookSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
