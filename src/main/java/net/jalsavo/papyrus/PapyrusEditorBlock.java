/*
 * Base view for editor blocks. It holds a Delegate that a block can ask to redo layout. By default
 * it does not animate layout and reports a fitting height of zero, and subclasses can override
 * both.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusEditorBlock extends BKView {

    public interface Delegate {

        void blockDidRequestToLayout(PapyrusEditorBlock editorBlock);
    }

    private Delegate mDelegate;

    public PapyrusEditorBlock(Context context, Rect frame) {
        super(context, frame);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean animatesWhenLayout() {
        return false;
    }

    public float getHeightThatFits() {
        return 0;
    }
}
