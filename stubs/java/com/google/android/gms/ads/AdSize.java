// Stand-in for AdMob's AdSize (com.google.android.gms.ads, the pre-20 API), which no registry here
// serves. Only the size the code asks for: the full-width banner.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
