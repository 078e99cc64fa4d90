/*
 * Creates java.util.Timer objects that fire once after a delay, or repeatedly with that delay
 * between runs. One variant sends an empty message with what 0 to a Handler, handled on that
 * handler's thread; the other runs a Runnable on the timer's own thread. Callers stop a timer with
 * cancel().
 */
package net.jalsavo.papyrus.basekit;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtils {

    public static Timer createScheduledTimer(final long delay, final boolean repeats, final boolean fireImmediately,
                                             final Handler handler) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        if (repeats) {
            // fireImmediately only moves the first run to time zero: delay 500 gives runs at 0,
            // 500 and 1000 ms instead of 500, 1000 and 1500.
            long startDelay = (fireImmediately ? 0 : delay);
            timer.schedule(task, startDelay, delay);
        } else {
            timer.schedule(task, delay);
        }
        return timer;
    }

    public static Timer createScheduledTimer(final long delay, final boolean repeats, final boolean fireImmediately,
                                             final Runnable handler) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.run();
            }
        };
        if (repeats) {
            long startDelay = (fireImmediately ? 0 : delay);
            timer.schedule(task, startDelay, delay);
        } else {
            timer.schedule(task, delay);
        }
        return timer;
    }

}
