package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NSOperationQueueTest {
    @Test
    public void countOfOneRunsOperationsOneAtATimeInOrder() throws Exception {
        NSOperationQueue queue = new NSOperationQueue();
        queue.setMaxConcurrentOperationCount(1);
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger maxRunning = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            final int index = i;
            queue.addOperation(new Runnable() {
                public void run() {
                    maxRunning.set(Math.max(maxRunning.get(), running.incrementAndGet()));
                    order.add(index);
                    running.decrementAndGet();
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, maxRunning.get());
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) order.get(i));
        }
    }

    @Test
    public void singleOperationModeKeepsOneThread() throws Exception {
        NSOperationQueue queue = new NSOperationQueue();
        queue.setSingleOperationMode(true);
        final HashSet<Thread> threads = new HashSet<Thread>();
        final CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            queue.addOperation(new Runnable() {
                public void run() {
                    synchronized (threads) {
                        threads.add(Thread.currentThread());
                    }
                    done.countDown();
                }
            });
            Thread.sleep(20);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, threads.size());
    }

    @Test
    public void byDefaultABlockedOperationDoesNotHoldUpTheNext() throws Exception {
        NSOperationQueue queue = new NSOperationQueue();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch second = new CountDownLatch(1);
        queue.addOperation(new Runnable() {
            public void run() {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        queue.addOperation(new Runnable() {
            public void run() {
                second.countDown();
            }
        });
        assertTrue(second.await(5, TimeUnit.SECONDS));
        release.countDown();
    }
}
