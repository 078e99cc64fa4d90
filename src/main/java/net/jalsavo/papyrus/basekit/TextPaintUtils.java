/*
 * Measures the tight pixel box a paint draws a text in, on one line, and returns its width and
 * height as a Size.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Rect;
import android.text.TextPaint;

import net.jalsavo.papyrus.sbml.Size;

public class TextPaintUtils {

    public static Size getTextSize(TextPaint paint, CharSequence text, int maxWidth, int maxHeight) {
        Rect textBounds = new Rect();
        paint.getTextBounds(text.toString(), 0, text.length(), textBounds);
        return new Size(textBounds.width(), textBounds.height());
    }

}
