/*
 * Registers a work for the ticker subview and marks it paused before the app launches. It then
 * checks every service intent that the launch started against the worker service class.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A work that was paused stays paused at the next launch: no worker service starts for it. */
@RunWith(RobolectricTestRunner.class)
public class WorkPausedTest {
    @Test
    public void aPausedWorkIsNotRestartedAtLaunch() throws Exception {
        WorkManager works = WorkManager.getWorkManager();
        works.addWorkForSubView("ticker", new HashMap<String, Object>());
        works.setPausedForSubView("ticker", true);
        AppStart.launch();
        Intent started;
        // Each getNextStartedService call removes the intent it returns, so the loop drains the
        // whole queue. If no service was started at all, the loop ends at once and the test
        // passes.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals(kr.co.fennenia.yulhyulgangho.WorkerService.class.getName(), started.getComponent().getClassName());
        }
    }
}
