/*
 * Subclasses the audio mark table cell without changes. Its three constructors, context alone and
 * the two XML attribute forms, each pass straight to the parent.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioMarkTableViewCell;

public class AudioMarkTableViewCell extends PapyrusAudioMarkTableViewCell {

    public AudioMarkTableViewCell(Context context) {
        super(context);
    }

    public AudioMarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioMarkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
