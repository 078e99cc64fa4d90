package net.jalsavo.papyrus.basekit;

import android.content.res.Resources;

/**
 * Converts between density-independent pixels and screen pixels with the display's density
 * (1 on mdpi, 2 on xhdpi, 3 on xxhdpi).
 */
public class DisplayUtils {

    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Example: 16 dp on a density of 2.625 gives 42 px. The result is not rounded.
     */
    public static float DP2PX(float dp) {
        return dp * getDensity();
    }

    public static float PX2DP(float px) {
        return px / getDensity();
    }

    /**
     * Rounds a pixel length to the nearest whole pixel, halves up: 10.5 gives 11.
     */
    public static double PXROUND(float px) {
        return Math.floor(px + 0.5);
    }
}
