// Stand-in for the Unity Ads 3.x SDK (com.unity3d.ads.UnityAds), which no registry here serves.
// No placement ever fills: nothing is ready, and each load or show is answered later on the main
// thread through the listener given to initialize, with onUnityAdsError.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    public enum FinishState {
        COMPLETED
    }

    public enum UnityAdsError {
        INTERNAL_ERROR,
        SHOW_ERROR
    }

    private static IUnityAdsListener sListener;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        sListener = listener;
    }

    public static boolean isReady() {
        return false;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void load(String placementId) {
        answer(UnityAdsError.INTERNAL_ERROR, "No fill for placement " + placementId);
    }

    public static void show(Activity activity) {
        answer(UnityAdsError.SHOW_ERROR, "No ad is ready to show");
    }

    public static void show(Activity activity, String placementId) {
        answer(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
    }

    private static void answer(final UnityAdsError error, final String message) {
        final IUnityAdsListener listener = sListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUnityAdsError(error, message);
            }
        });
    }
}
