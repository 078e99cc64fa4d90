// Stand-in for AdMob's AdRequest (com.google.android.gms.ads, the pre-20 API), which no registry
// here serves. A request only carries its test devices; no ad is ever fetched for it.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    /** The error code the ads of this stand-in report: the request went out and nothing filled it. */
    static final int NO_FILL = 3;

    final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    /** Answers later on the main thread, as a network's reply would arrive. */
    static void answer(Runnable reply) {
        new Handler(Looper.getMainLooper()).post(reply);
    }

    public static final class Builder {
        private final List<String> mTestDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(mTestDevices));
        }
    }
}
