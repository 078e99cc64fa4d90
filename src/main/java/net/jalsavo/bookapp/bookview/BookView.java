/*
 * Subclasses the book view without changes. Each of the four constructors, context, context with
 * frame Rect, and both XML attribute forms, calls the matching parent constructor.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.sbml.Rect;

public class BookView extends PapyrusBookView {

    public BookView(Context context) {
        super(context);
    }

    public BookView(Context context, Rect frame) {
        super(context, frame);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
