/*
 * Drives the work lifecycle through app URLs. work-start registers the ticker work and starts the
 * worker service. The test then builds that service from the started intent to read its foreground
 * notification. work-stop unregisters the work and must produce a stop request for the same
 * service class.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A work started by the work-start action is saved in works.sqlite and runs its
 * page hidden under the worker service, whose ongoing notification shows what the work set;
 * work-stop removes it and stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkServiceTest {
    @Test
    public void workStartRunsTheWorkUnderTheServiceAndWorkStopEndsIt() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=work-start&subview=ticker");
        assertTrue(WorkManager.getWorkManager().containsWorkForSubView("ticker"));
        // Takes only the oldest intent still queued, so any service started earlier and not yet
        // drained would be checked here instead of the worker.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(kr.co.fennenia.yulhyulgangho.WorkerService.class.getName(), started.getComponent().getClassName());
        // The system creates the started service.
        Service service = Robolectric.buildService(kr.co.fennenia.yulhyulgangho.WorkerService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ticker", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Counting in the background", notification.extras.getString(Notification.EXTRA_TEXT));

        app.open("yulhyulgangho://app?action=work-stop&subview=ticker");
        assertFalse(WorkManager.getWorkManager().containsWorkForSubView("ticker"));
        Intent stopped;
        boolean workerStopped = false;
        // The stopped-service queue is drained the same way, and any stop of the worker class sets
        // the flag.
        while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            workerStopped |= stopped.getComponent().getClassName().equals(kr.co.fennenia.yulhyulgangho.WorkerService.class.getName());
        }
        assertTrue(workerStopped);
    }
}
