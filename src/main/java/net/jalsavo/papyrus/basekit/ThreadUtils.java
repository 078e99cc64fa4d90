/*
 * Thread helpers: a sleep that keeps the interrupt flag set instead of throwing, and a spin wait
 * until a thread has started.
 */
package net.jalsavo.papyrus.basekit;

public class ThreadUtils {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void waitUntilAlive(Thread thread) {
        while (!thread.isAlive()) {
            ThreadUtils.sleep(0);
        }
    }

}
