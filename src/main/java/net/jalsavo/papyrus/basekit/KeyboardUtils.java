/*
 * Measures how far the view's height exceeds the height of its window's visible display frame. A
 * gap of more than 100 dp, as converted by DisplayUtils.DP2PX, is reported as a visible keyboard,
 * and that gap less BaseKit.getStatusBarHeight() is reported as its height. For example, a 2000 px
 * view, a 1200 px frame and a 60 px subtraction give 740; at or below the threshold the height is
 * 0.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Rect;
import android.view.View;

public class KeyboardUtils {

    public static boolean isKeyboardVisible(View view) {
        Rect windowVisibleDisplayFrame = ViewUtils.getWindowVisibleDisplayFrame(view);
        float viewHeight = view.getHeight();
        float windowHeight = windowVisibleDisplayFrame.height();
        float diff = viewHeight - windowHeight;
        return diff > DisplayUtils.DP2PX(100);
    }

    public static float getKeyboardHeight(View view) {
        float keyboardHeight = 0;
        Rect windowVisibleDisplayFrame = ViewUtils.getWindowVisibleDisplayFrame(view);
        float viewHeight = view.getHeight();
        float windowHeight = windowVisibleDisplayFrame.height();
        float diff = viewHeight - windowHeight;
        if (diff > DisplayUtils.DP2PX(100)) {
            keyboardHeight = diff - BaseKit.getStatusBarHeight();
        }
        return keyboardHeight;
    }

}
