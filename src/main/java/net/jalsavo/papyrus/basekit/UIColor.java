/*
 * Static color helpers. They parse hex strings that start with a hash into Android ARGB ints,
 * replace the alpha of a color, and turn an image into a tiled drawable.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class UIColor {

    /**
     * Picks the format by string length. Nine or more characters read #RRGGBBAA with alpha last,
     * 7–8 read #RRGGBB, 5–6 read #RGBA, and 4 reads #RGB. Anything else, including a missing '#',
     * gives opaque black. Characters past the chosen format are ignored, and an empty string
     * throws at charAt(0).
     */
    public static int getColorFromString(String colorString) {

        int r;
        int g;
        int b;
        int a;

        char start = colorString.charAt(0);

        if (start == '#' && colorString.length() >= 4) {
            if (colorString.length() >= 9) {
                // #RRGGBBAA
                r = c2h(colorString.charAt(1)) * 16 + c2h(colorString.charAt(2));
                g = c2h(colorString.charAt(3)) * 16 + c2h(colorString.charAt(4));
                b = c2h(colorString.charAt(5)) * 16 + c2h(colorString.charAt(6));
                a = c2h(colorString.charAt(7)) * 16 + c2h(colorString.charAt(8));
            }
            else if (colorString.length() >= 7) {
                // #RRGGBB
                r = c2h(colorString.charAt(1)) * 16 + c2h(colorString.charAt(2));
                g = c2h(colorString.charAt(3)) * 16 + c2h(colorString.charAt(4));
                b = c2h(colorString.charAt(5)) * 16 + c2h(colorString.charAt(6));
                a = 255;
            }
            else if (colorString.length() >= 5) {
                // #RGBA
                r = c2h(colorString.charAt(1)) * 16 + c2h(colorString.charAt(1));
                // In the short forms each digit fills both nibbles, so #F008 gives r = 15*16+15 =
                // 255 and a = 8*16+8 = 136.
                g = c2h(colorString.charAt(2)) * 16 + c2h(colorString.charAt(2));
                b = c2h(colorString.charAt(3)) * 16 + c2h(colorString.charAt(3));
                a = c2h(colorString.charAt(4)) * 16 + c2h(colorString.charAt(4));
            }
            else {
                // #RGB
                r = c2h(colorString.charAt(1)) * 16 + c2h(colorString.charAt(1));
                g = c2h(colorString.charAt(2)) * 16 + c2h(colorString.charAt(2));
                b = c2h(colorString.charAt(3)) * 16 + c2h(colorString.charAt(3));
                a = 255;
            }
        }
        else {
            r = 0;
            g = 0;
            b = 0;
            a = 255;
        }

        return Color.argb(a, r, g, b);
    }

    /**
     * Digits map to 0–9, and letters of either case count up from 10 at 'a' or 'A'. Any other
     * character gives 0.
     */
    private static int c2h(char c) {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'z')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'Z')
            return c - 'A' + 10;
        else
            return 0;
    }

    public static int getColorWithAlphaComponent(int color, int alpha) {
        // Keeps the red, green and blue of color and replaces only its alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Drawable getColorWithPatternImage(UIImage patternImage) {
        Drawable drawable = null;
        // A null image gives a null result. Only a BitmapDrawable gets repeat tiling on both axes;
        // any other drawable is returned unchanged.
        if (patternImage != null) drawable = patternImage.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return drawable;
    }

}
