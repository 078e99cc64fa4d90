/*
 * Editor block subclass that only forwards its context and frame to the base constructor.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusEditorDropArea extends PapyrusEditorBlock {

    public PapyrusEditorDropArea(Context context, Rect frame) {
        super(context, frame);
    }

}
