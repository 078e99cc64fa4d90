package net.jalsavo.papyrus;

import android.graphics.Color;

/**
 * Theme helpers for the caption views of media objects.
 */
public class PapyrusUtil {

    /**
     * Maps a color given for the page onto the named theme, the way the page renderer does: the
     * Night theme inverts the luma in YCbCr space and keeps chroma and alpha, any other theme
     * keeps the color. 0 stays 0, an unset color.
     */
    public static int getColorForTheme(String theme, int color) {
        if (color == 0 || !"Night".equals(theme))
            return color;

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        float y = 255F - (0.299F * r + 0.587F * g + 0.114F * b);
        float cr = r * 0.5F - g * 0.418688F - b * 0.081312F;
        float cb = -r * 0.168736F - g * 0.331264F + b * 0.5F;

        r = Math.min(Math.max((int)(y + cr * 1.402F), 0), 255);
        g = Math.min(Math.max((int)(y + cb * -0.34414F + cr * -0.71414F), 0), 255);
        b = Math.min(Math.max((int)(y + cb * 1.772F), 0), 255);

        return Color.argb(Color.alpha(color), r, g, b);
    }
}
