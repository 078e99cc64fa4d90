/*
 * Subclasses the audio rate view without changes. Each of the four constructors, context, context
 * with frame Rect, and both XML attribute forms, passes its arguments to the parent.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioRateView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioRateView extends PapyrusAudioRateView {

    public AudioRateView(Context context) {
        super(context);
    }

    public AudioRateView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioRateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
