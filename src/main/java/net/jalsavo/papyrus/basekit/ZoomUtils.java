/*
 * Scales a rectangle about its own center.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class ZoomUtils {

    /**
     * For rect (100, 100, 40, 20) at scale 2, x1 = 100 − 40 × 1 / 2 = 80 and y1 = 90, giving 80 by
     * 40. A negative origin is clamped to 0 while the size still scales.
     */
    public static Rect zoomRect(Rect inputRect, float scale, Point zoomCenter) {
        float x1 = Math.max(inputRect.x - (inputRect.width * (scale - 1)) / 2, 0.0f);
        float y1 = Math.max(inputRect.y - (inputRect.height * (scale - 1)) / 2, 0.0f);
        return new Rect(x1, y1, inputRect.width * scale, inputRect.height * scale);
    }

}
