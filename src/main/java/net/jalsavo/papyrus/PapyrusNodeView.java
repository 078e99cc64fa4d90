/*
 * Subclass of PapyrusObjectView whose constructor only passes its context and frame up to the
 * parent.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusNodeView extends PapyrusObjectView {

    public PapyrusNodeView(Context context, Rect frame) {
        super(context, frame);
    }
}
