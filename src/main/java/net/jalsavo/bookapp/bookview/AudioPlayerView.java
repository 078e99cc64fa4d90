/*
 * Subclasses the audio player view without changes. Each of the four constructors, context,
 * context with frame Rect, and the two XML attribute forms, passes its arguments to the parent.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioPlayerView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioPlayerView extends PapyrusAudioPlayerView {

    public AudioPlayerView(Context context) {
        super(context);
    }

    public AudioPlayerView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
