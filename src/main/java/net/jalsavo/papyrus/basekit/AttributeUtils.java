/*
 * Parses "#AARRGGBB" strings into Android color ints. Any other non-empty value gives opaque
 * black.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Color;

public class AttributeUtils {
    
    public static int getColorForValue(String value) {
        
        int alpha = 255;
        int red = 0;
        int green = 0;
        int blue = 0;
        
        if (value.charAt(0) == '#' && value.length() == 9) {

            // Two hex digits per channel; for example, "#80FF0000" gives alpha 128, red 255, green
            // 0 and blue 0.
            alpha = c2h(value.charAt(1)) * 16 + c2h(value.charAt(2));
            red = c2h(value.charAt(3)) * 16 + c2h(value.charAt(4));
            green = c2h(value.charAt(5)) * 16 + c2h(value.charAt(6));
            blue = c2h(value.charAt(7)) * 16 + c2h(value.charAt(8));
        }
        
        return Color.argb(alpha, red, green, blue);
    }
    
    /**
     * Maps a hex digit of either case to its value. Characters that are not digits or letters map
     * to 0.
     */
    private static int c2h(char c) {
        
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        else if (c >= 'a' && c <= 'z') {
            return c + 10 - 'a';
        }
        else if (c >= 'A' && c <= 'Z') {
            return c + 10 - 'A';
        }
        else {
            return 0;
        }
    }
}
