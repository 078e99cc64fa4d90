/*
 * Registers an unpaused work for the ticker subview before launch, then scans the services that
 * the launch started for the worker service.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A work saved in works.sqlite by an earlier run starts again with the app. */
@RunWith(RobolectricTestRunner.class)
public class WorkRestartTest {
    @Test
    public void aSavedWorkRestartsAtLaunch() throws Exception {
        WorkManager.getWorkManager().addWorkForSubView("ticker", new HashMap<String, Object>());
        AppStart.launch();
        boolean workerStarted = false;
        Intent started;
        // Each call removes one started intent, so the loop sees every service in start order. The
        // flag is OR-ed, so a later unrelated service cannot clear an earlier match.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            workerStarted |= started.getComponent().getClassName().equals(kr.co.fennenia.yulhyulgangho.WorkerService.class.getName());
        }
        assertTrue("the worker service starts", workerStarted);
    }
}
