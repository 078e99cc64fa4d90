/*
 * Subclasses the audio mark add view without changes. Each of the four constructor forms, context
 * alone, context with a frame Rect, and the two XML attribute forms, passes straight to the
 * parent.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioMarkAddView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioMarkAddView extends PapyrusAudioMarkAddView {

    public AudioMarkAddView(Context context) {
        super(context);
    }

    public AudioMarkAddView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioMarkAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioMarkAddView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
