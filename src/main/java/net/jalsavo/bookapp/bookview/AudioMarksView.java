/*
 * Subclasses the audio marks view without changes. Each of the four constructors, context, context
 * with frame Rect, and the two XML attribute forms, calls the matching parent constructor.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioMarksView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioMarksView extends PapyrusAudioMarksView {

    public AudioMarksView(Context context) {
        super(context);
    }

    public AudioMarksView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioMarksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
