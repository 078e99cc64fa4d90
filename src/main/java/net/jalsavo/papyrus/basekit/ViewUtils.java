/*
 * Reads a view's geometry in window coordinates.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Rect;
import android.view.View;

public class ViewUtils {

    /**
     * For a view at window position (40, 100) that is 200 by 50, the result is left 40, top 100,
     * right 240, bottom 150.
     */
    public static Rect getRectInWindow(View view) {
        Rect rect = new Rect();
        int[] positions = new int[2];
        view.getLocationInWindow(positions);
        rect.left = positions[0];
        rect.top = positions[1];
        rect.right = positions[0] + view.getWidth();
        rect.bottom = positions[1] + view.getHeight();
        return rect;
    }

    public static Rect getWindowVisibleDisplayFrame(View view) {
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        return rect;
    }

}
