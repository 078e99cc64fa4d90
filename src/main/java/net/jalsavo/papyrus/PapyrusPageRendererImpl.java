/*
 * Renders page drawables onto the inherited PapyrusCanvas, converting each drawable's color for
 * the active theme before passing it to the canvas primitives. The theme name given at
 * construction sets two things: the default text color, and whether colors are luminance-inverted
 * for the Night theme. Fill, text and line colors each go through a resolver that treats an
 * all-zero ARGB value as unset. Images are drawn with no color change.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;

import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PapyrusPageRendererImpl extends PapyrusCanvas {

    private int     mDefaultTextColor;
    private boolean mUsesNightTheme;

    /**
     * The theme is fixed here for the renderer's lifetime. themeName must be non-null because
     * equals is called on it, and only the exact string "Night" turns inversion on.
     */
    public PapyrusPageRendererImpl(String themeName) {
        /* attributes */
        mDefaultTextColor = PapyrusThemeData.getSharedData().getTextColorForTheme(themeName);
        mUsesNightTheme = themeName.equals("Night");
    }

    //--------------------------------------------------------------------------------
    // MARK: -

    public int getDefaultTextColor() {
        return mDefaultTextColor;
    }

    public boolean usesNightTheme() {
        return mUsesNightTheme;
    }

    //--------------------------------------------------------------------------------
    // MARK: -

    public void fillRect(RectDrawable data) {
        int fillColor = getActualFillColor(data.color);
        fillRect(data.x, data.y, data.width, data.height, fillColor, data.radius);
    }

    public void drawText(TextDrawable data) {
        int textColor = getActualTextColor(data.color);
        drawText(data.x, data.y, data.width, data.height, data.text, data.font, data.direction, textColor, data.matrix);
    }

    public void drawLines(LinesDrawable data) {
        int lineColor = getActualLineColor(data.color);
        drawLines(data.points, data.width, lineColor);
    }

    public void drawImage(ImageDrawable data, UIImage image) {
        drawImage(data.x, data.y, data.width, data.height, image, data.method);
    }

    public void drawBorders(BorderDrawable data) {
        // Each entry of the line color array is resolved on its own, so unset entries fall back to
        // the default text color individually.
        int[] lineColors = getActualLineColors(data.lineColor);
        drawBorders(data.x, data.y, data.width, data.height, data.lineWidth, lineColors, data.lineStyle, data.radius);
    }

    //--------------------------------------------------------------------------------
    // MARK: -

    protected int getActualFillColor(int fillColor) {
        // An unset fill becomes fully transparent rather than a default color, so nothing visible
        // is painted for it.
        if (!isEmptyColor(fillColor))
            return (mUsesNightTheme) ? invertLuminance(fillColor) : fillColor;
        return (Color.TRANSPARENT);
    }

    protected int getActualTextColor(int textColor) {
        if (!isEmptyColor(textColor))
            return (mUsesNightTheme) ? invertLuminance(textColor) : textColor;
        // The default text color is returned as given; it is not inverted in the Night theme,
        // unlike explicit colors.
        return (mDefaultTextColor);
    }

    protected int getActualLineColor(int lineColor) {
        if (!isEmptyColor(lineColor))
            return (mUsesNightTheme) ? invertLuminance(lineColor) : lineColor;
        // Unset line colors share the text color fallback, so lines and text match by default.
        return (mDefaultTextColor);
    }

    protected int[] getActualLineColors(int lineColors[]) {
        // Builds a new array of the same length, leaving the input unchanged; an empty input gives
        // an empty result.
        int[] result = new int[lineColors.length];
        for (int position=0; position<lineColors.length; position++)
            result[position] = getActualLineColor(lineColors[position]);
        return (result);
    }

    // Inverts the luma in YCbCr space while keeping the chroma.
    protected int invertLuminance(int colorValue) {
        int r = Color.red(colorValue);
        int g = Color.green(colorValue);
        int b = Color.blue(colorValue);
        int a = Color.alpha(colorValue);

        // The +128 and -128 terms cancel, so cr and cb are centered on zero. Example: white
        // (255,255,255) gives y = 0 with both chroma terms 0, so it becomes black. Pure red
        // (255,0,0) gives y ≈ 178.8, cr = 127.5 and cb ≈ -43.0, and comes out as (255,102,102).
        float y = (255F - (0.299F * r + 0F * g + 0.587F * g + 0.114F * b));
        float cr = 128F + r * 0.5F - g * 0.418688F - b * 0.081312F - 128F;
        float cb = 128F - r * 0.168736F - g * 0.331264F + b * 0.5F - 128F;

        // Each channel is truncated to int and clamped to 0..255, because saturated inputs
        // overshoot; red's 357 becomes 255 in the example above. Alpha is carried over unchanged.
        r = Math.min(Math.max((int)(y + cr * 1.402F), 0), 255);
        g = Math.min(Math.max((int)(y + cb * -0.34414F + cr * -0.71414F), 0), 255);
        b = Math.min(Math.max((int)(y + cb * 1.772F), 0), 255);

        return (Color.argb(a, r, g, b));
    }

    /**
     * Only the all-zero ARGB value (fully transparent black) counts as unset; opaque black, or
     * transparent colors with nonzero channels, are used as given.
     */
    protected boolean isEmptyColor(int colorValue) {
        int r = Color.red(colorValue);
        int g = Color.green(colorValue);
        int b = Color.blue(colorValue);
        int a = Color.alpha(colorValue);
        return (r == 0 && g == 0 && b == 0 && a == 0);
    }

}
