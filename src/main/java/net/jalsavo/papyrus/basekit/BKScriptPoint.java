/*
 * Exposes a Point to scripts as an object with x and y properties, set from the point when the
 * wrapper is built.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Point;

public class BKScriptPoint extends JSObject implements BKScriptPointExport {

    private Point mPoint;

    public BKScriptPoint(BKScriptContext context, Point point) {
        super(context, BKScriptPointExport.class);

        mPoint = point;
        JSObjectUtils.setValueForKey(context, this, "x", mPoint.x);
        JSObjectUtils.setValueForKey(context, this, "y", mPoint.y);
    }

}
