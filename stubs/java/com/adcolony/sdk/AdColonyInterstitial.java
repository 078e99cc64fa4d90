// Stand-in for AdColony's interstitial (com.adcolony.sdk), which no registry here serves. This
// stand-in never fills a request, so no instance is ever handed out.
package com.adcolony.sdk;

public final class AdColonyInterstitial {
    private AdColonyInterstitial() {
    }

    public boolean show() {
        return false;
    }
}
