/*
 * Subclasses the audio recorder view without changes. Each of the four constructors, context
 * alone, context with frame Rect, and the two XML attribute forms, calls the matching parent
 * constructor.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioRecorderView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioRecorderView extends PapyrusAudioRecorderView {

    public AudioRecorderView(Context context) {
        super(context);
    }

    public AudioRecorderView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
