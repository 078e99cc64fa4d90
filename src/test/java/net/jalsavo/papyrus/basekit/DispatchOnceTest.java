package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DispatchOnceTest {
    @Test
    public void blockRunsOnceAndLateCallersSeeItsResult() throws Exception {
        final DispatchOnce once = new DispatchOnce();
        final AtomicInteger runs = new AtomicInteger();
        final int[] value = new int[1];
        final CountDownLatch start = new CountDownLatch(1);
        final ArrayList<Integer> seen = new ArrayList<Integer>();
        ArrayList<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < 8; i++) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        start.await();
                    } catch (InterruptedException ignored) {
                    }
                    once.dispatchOnce(new RunBlock() {
                        public void run(Object sender) {
                            runs.incrementAndGet();
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ignored) {
                            }
                            value[0] = 42;
                        }
                    });
                    synchronized (seen) {
                        seen.add(value[0]);
                    }
                }
            });
            thread.start();
            threads.add(thread);
        }
        start.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(1, runs.get());
        for (int v : seen) {
            assertEquals(42, v);
        }
    }

    @Test
    public void blockThatThrowsRunsAgainOnNextCall() {
        DispatchOnce once = new DispatchOnce();
        final AtomicInteger runs = new AtomicInteger();
        try {
            once.dispatchOnce(new RunBlock() {
                public void run(Object sender) {
                    runs.incrementAndGet();
                    throw new IllegalStateException();
                }
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        RunBlock counting = new RunBlock() {
            public void run(Object sender) {
                runs.incrementAndGet();
            }
        };
        once.dispatchOnce(counting);
        once.dispatchOnce(counting);
        assertEquals(2, runs.get());
    }
}
