/*
 * Reports whether the calling thread is the Android main thread.
 */
package net.jalsavo.papyrus.basekit;

import android.os.Build;
import android.os.Looper;

public class NSThread {
    public static boolean isMainThread() {
        // Looper.isCurrentThread exists only from API level 23, so older devices compare the
        // thread objects instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Thread.currentThread().equals(Looper.getMainLooper().getThread());
        }
        else {
            return Looper.getMainLooper().isCurrentThread();
        }
    }
}
