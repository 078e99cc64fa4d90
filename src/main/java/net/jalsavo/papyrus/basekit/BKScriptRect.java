/*
 * Exposes a Rect to scripts as an object with x, y, width and height properties, each set from the
 * rect when the wrapper is built.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Rect;

public class BKScriptRect extends JSObject implements BKScriptRectExport {

    private Rect mRect;

    public BKScriptRect(BKScriptContext context, Rect rect) {
        super(context, BKScriptRectExport.class);

        mRect = rect;
        JSObjectUtils.setValueForKey(context, this, "x", mRect.x);
        JSObjectUtils.setValueForKey(context, this, "y", mRect.y);
        JSObjectUtils.setValueForKey(context, this, "width", mRect.width);
        JSObjectUtils.setValueForKey(context, this, "height", mRect.height);
    }

}
